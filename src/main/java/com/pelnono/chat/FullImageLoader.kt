package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/* Load the full-resolution picture. */
private class FullImageLoader(private val ctx: Context, private val uri: Uri) {
    /**
     * No dispatcher switch happens here; the load runs wherever the caller runs, and a null stays
     * null.
     */
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? =
        Gallery.full(ctx, uri)?.asImageBitmap()
}

/** The picture for the viewer; null when it can't be read. */
suspend fun decodeFull(ctx: Context, uri: Uri): ImageBitmap? = coroutineScope { FullImageLoader(ctx, uri)(this) }

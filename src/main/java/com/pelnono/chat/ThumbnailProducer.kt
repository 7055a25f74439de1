package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Decode a small, downsampled thumbnail off the main thread, straight into a
   Compose ImageBitmap. */
private class ThumbnailProducer(private val ctx: Context, private val uri: Uri) {
    suspend operator fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        // Only the decode runs on the IO dispatcher; the result is assigned to the producer's
        // state back in the calling context.
        scope.value = withContext(Dispatchers.IO) {
            // A null from Gallery.thumbnail stays null rather than being converted.
            Gallery.thumbnail(ctx, uri, 360)?.asImageBitmap()
        }
    }
}

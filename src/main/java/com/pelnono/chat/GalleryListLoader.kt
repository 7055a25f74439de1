package com.pelnono.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/* Lists the album's pictures; this is file I/O, run as a background block. */
private class GalleryListLoader(private val ctx: Context, private val album: String) {
    /**
     * No dispatcher switch happens here, so the caller's dispatcher decides where Gallery.list
     * runs.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Uri> =
        Gallery.list(ctx, album)
}

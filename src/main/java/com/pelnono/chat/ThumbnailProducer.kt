/*
 * Draws one gallery cell: a square with rounded corners and a cropped picture that loads in the
 * background. Thumbnail starts produceState, keyed on the picture, and ThumbnailProducer fills it
 * with a downsampled bitmap decoded on the IO dispatcher. Until a bitmap arrives, or when decoding
 * yields null, the cell shows only its surfaceVariant background. A tap passes the uri to onOpen.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Decode a small, downsampled thumbnail off the main thread, straight into a
   Compose ImageBitmap. */
private class ThumbnailProducer(private val ctx: Context, private val uri: Uri) {
    suspend operator fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        // Decoding happens off the main thread, and the result is assigned once the coroutine has
        // switched back to produceState's context.
        scope.value = withContext(Dispatchers.IO) {
            Gallery.thumbnail(ctx, uri, 360)?.asImageBitmap()
        }
    }
}

/** One square cell of the gallery grid; the picture open in the viewer is outlined. */
@Composable
fun Thumbnail(picture: Uri, viewing: Uri?, onOpen: (Uri) -> Unit) {
    val ctx = LocalContext.current
    // A different picture relaunches the producer and cancels any decode still running for the old
    // one.
    val thumb by produceState<ImageBitmap?>(null, picture) { ThumbnailProducer(ctx, picture)(this) }
    val shape = RoundedCornerShape(8.dp)
    // The modifiers run clip, then background, then the optional border, so the fill and the
    // outline share the rounded shape. The outline is drawn only when picture equals viewing.
    Box(
        Modifier.aspectRatio(1f).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (picture == viewing) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
            .clickable { onOpen(picture) },
    ) { thumb?.let { Image(it, tr("Picture"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } }
}

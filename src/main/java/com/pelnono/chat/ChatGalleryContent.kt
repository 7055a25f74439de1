package com.pelnono.chat

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api

/** A grid of every image in the thread: tap a cell to open it in the viewer, from
 * there you can step to the neighbouring pictures, share, save or forward it. */
internal class ChatGalleryContent(
    private val picture: suspend (Int) -> ImageBitmap?,
    private val count: Int,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val vm: ChatViewModel,
    atState: MutableIntState,
    openedState: MutableState<ImageBitmap?>,
    private val cell: @Composable (Int, Modifier, (ImageBitmap?) -> Unit) -> Unit,
) : @Composable () -> Unit {
    /** Index of the picture currently open in the viewer, or -1 for the grid. */
    private var at by atState

    /** Bitmap handed over by the tapped cell, shown until the picture is loaded. */
    private var opened by openedState

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable override fun invoke() {
        if (at >= 0) {
            // Keyed on at, so stepping to another index starts again from the handed-over bitmap and
            // restarts the load; the result replaces that bitmap even when picture returns null.
            val shown = key(at) { produceState(opened, at) { value = picture(at) } }.value
            // Step to the neighbouring picture; null (no arrow) at either end of the thread.
            val next = if (at < count - 1) {
                {
                    // Cleared so the bitmap handed over by a tapped cell is not kept once the
                    // viewer moves to another index.
                    opened = null
                    at += 1
                }
            } else {
                null
            }
            val prev = if (at > 0) {
                {
                    opened = null
                    at -= 1
                }
            } else {
                null
            }
            // Share, save and forward act on the picture currently shown; nothing happens while it is loading.
            ImageViewer(
                shown,
                onShare = { shown?.let { b -> runCatching { Images.share(ctx, Images.toBase64(b)) } } },
                onSave = { shown?.let { b -> Images.saveToDownloads(ctx, Images.toBase64(b)) } ?: false },
                bytes = { shown?.let { b -> runCatching { Base64.decode(Images.toBase64(b), Base64.DEFAULT) }.getOrNull() } },
                onForward = {
                    shown?.let { b ->
                        at = -1
                        // at is reset before closing, so the gallery opens on the grid next time
                        // rather than on this picture.
                        onClose()
                        // The forward is built with empty text and this one picture as its only
                        // attachment.
                        vm.forwardPick = Forward("", listOf(Attachment(Images.toBase64(b), b)))
                    }
                },
                onNext = next,
                onPrevious = prev,
                onClose = { at = -1 },
            )
            // Returning here keeps the grid out of the composition while the viewer is open.
            return
        }

        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = ChatGalleryTitle(count),
                navigationIcon = ChatGalleryNavIcon(onClose),
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
            // With no pictures the grid is still composed, empty, below this message.
            if (count == 0) Text(
                tr("No pictures in this chat yet."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                modifier = Modifier.padding(20.dp),
            )
            val grid = rememberLazyGridState()
            Box(Modifier.fillMaxSize()) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(220.dp),
                    state = grid,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The cell hands its own bitmap back on tap; it is stored before at so the
                    // viewer shows it while the full picture loads.
                    items(count) { i ->
                        cell(i, Modifier, { b -> opened = b; at = i })
                    }
                }
                GridScrollbar(grid)
            }
        }
    }
}

/** The gallery's title: how many pictures the chat holds. */
private fun ChatGalleryTitle(count: Int): @Composable () -> Unit = { Text(tr("Gallery") + " · $count") }

/** Back from the gallery to the chat. */
private fun ChatGalleryNavIcon(onClose: () -> Unit): @Composable () -> Unit =
    { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back to chat")) } }

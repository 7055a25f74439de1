package com.pelnono.chat

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Forward
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** A full-screen pinch/pan/double-tap zoom viewer for a picture, with optional swipe to the previous/next one. */
@Composable
fun ImageViewer(
    image: ImageBitmap?,
    onShare: () -> Unit,
    onSave: () -> Boolean,
    onDelete: (() -> Unit)? = null,
    bytes: (() -> ByteArray?)? = null,
    onForward: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // "Save as" via the Files picker, when bytes are available.
    val saveAs = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/jpeg"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Bytes are read when the picker returns, not when it was launched.
        val data = bytes?.invoke()
        // Null bytes, a null stream (the !! throws) or a write error all report failure.
        val ok = data != null && runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(data) }
        }.isSuccess
        android.widget.Toast.makeText(ctx, tr(if (ok) "Saved" else "Couldn't save"), android.widget.Toast.LENGTH_SHORT).show()
    }
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Horizontal swipe accumulator for the at-1x prev/next navigation. It is added to translationX and reset to 0 as soon
    // as a gesture zooms or pans, so a pan while zoomed only drives `offset`.
    var swipe by remember { mutableFloatStateOf(0f) }
    // Updated on recomposition, so the gesture loop always reads the latest prev/next callbacks.
    val navNext by androidx.compose.runtime.rememberUpdatedState(onNext)
    val navPrev by androidx.compose.runtime.rememberUpdatedState(onPrevious)
    // A new picture starts at 1x, centred, with no leftover swipe.
    LaunchedEffect(image) { scale = 1f; offset = Offset.Zero; swipe = 0f }
    // Short-lived confirmation after a copy or save, cleared after two seconds.
    var note by remember { mutableStateOf("") }
    // Keyed on the text, so a new message restarts the two-second timer. Setting the same text
    // again does not.
    LaunchedEffect(note) { if (note.isNotEmpty()) { kotlinx.coroutines.delay(2000); note = "" } }

    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of using the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Full-screen gesture handling on the Initial pass: pinch-zoom and zoomed pan, or at 1x a one-finger
                // horizontal swipe to the previous/next picture.
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // Initial pass with requireUnconsumed = false, so this loop sees every
                        // down even when the children would consume it.
                        awaitFirstDown(requireUnconsumed = false, pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                        // Swipe velocity, so a quick flick also navigates.
                        val vt = androidx.compose.ui.input.pointer.util.VelocityTracker()
                        var ev = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                        while (true) {
                            val zoom = ev.calculateZoom(); val pan = ev.calculatePan()
                            // The swipe path needs exactly 1x, no pinch in this event, one pointer
                            // and at least one navigation callback; anything else zooms or pans
                            // and drops the swipe.
                            if (scale == 1f && zoom == 1f && ev.changes.size == 1 && (navNext != null || navPrev != null)) {
                                swipe += pan.x; val c = ev.changes[0]; vt.addPosition(c.uptimeMillis, c.position)   // at-1x 1-finger → horizontal swipe offset + velocity
                            } else {
                                swipe = 0f
                                // Pinching below 1x clamps to 1, which also snaps the offset back
                                // to centre.
                                scale = (scale * zoom).coerceIn(1f, 6f)
                                offset = if (scale == 1f) Offset.Zero else {
                                    // Pan bound is half the overhang of the scaled layer: width
                                    // 1000 at scale 2 is drawn 2000 wide, so x may move ±500
                                    // before an edge enters the view.
                                    val mx = (size.width * (scale - 1f)) / 2f; val my = (size.height * (scale - 1f)) / 2f
                                    Offset((offset.x + pan.x).coerceIn(-mx, mx), (offset.y + pan.y).coerceIn(-my, my))
                                }
                            }
                            // Moved pointers are consumed on the Initial pass, before the children
                            // see them, so a drag is not taken as a tap by the Image's double-tap
                            // or the tap-to-close.
                            ev.changes.forEach { if (it.positionChanged()) it.consume() }
                            // The gesture ends only when every pointer is up; a second finger
                            // lifting keeps the loop going.
                            if (!ev.changes.any { it.pressed }) break
                            ev = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                        }
                        // Released: navigate if swiped past a fifth of the width, or past 24dp with a fast flick.
                        // Velocity is in px/s (negative = leftward = next).
                        val w = size.width.toFloat(); val thresh = w / 5f; val vth = 500.dp.toPx()
                        // If no velocity can be computed, it counts as 0 and only the distance
                        // rule can navigate.
                        val vx = runCatching { vt.calculateVelocity().x }.getOrDefault(0f)
                        val next = navNext; val prev = navPrev
                        when {
                            // Width 1080 gives a 216 px threshold. With no next callback this
                            // falls through and the swipe is still reset below.
                            swipe < -thresh || (swipe < -24.dp.toPx() && vx < -vth) -> if (next != null) { next(); swipe = 0f; return@awaitEachGesture }
                            swipe >  thresh || (swipe >  24.dp.toPx() && vx >  vth) -> prev?.invoke()
                        }
                        swipe = 0f
                    }
                }
                // A tap anywhere closes the viewer.
                .pointerInput(onClose) { detectTapGestures(onTap = { onClose() }) },
            contentAlignment = Alignment.TopStart,
        ) {
            // While the picture is loading, a spinner shows and the buttons that need the image
            // are disabled.
            if (image == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                // Double-tap offset uses 1.5 = 2.5 − 1. Width 1000, tap at x=300: (500 − 300) ×
                // 1.5 = 300. A tap on the very edge gives 750, which equals the pan bound at 2.5×,
                // so the result is always in range.
                Image(
                    image,
                    contentDescription = "Picture",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Double-tap toggles 2.5× zoom about the touched point; pinch, pan and the 1x swipe
                            // are handled on the Box above.
                            detectTapGestures(
                                onDoubleTap = {
                                    // Zoom about the exact touched point: offset = (center − tap) keeps that pixel under the finger.
                                    if (scale > 1f) { scale = 1f; offset = Offset.Zero }
                                    else { scale = 2.5f; offset = (Offset(size.width / 2f, size.height / 2f) - it) * 1.5f }
                                },
                            )
                        }
                        .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x + swipe, translationY = offset.y),
                )
            }

            // Quiet header actions pinned to the top-right.
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopCenter).safeDrawingPadding().padding(8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Order: Forward · Copy · Share · Save · Delete · Close.
                onForward?.let { IconButton(onClick = it, enabled = image != null) { Icon(Icons.Outlined.Forward, tr("Forward"), tint = Color.White) } }
                val copyCtx = LocalContext.current
                IconButton(onClick = { if (image != null) note = if (copyPicture(copyCtx, image)) tr("Copied") else tr("Couldn't copy") }, enabled = image != null) { Icon(Icons.Outlined.ContentCopy, tr("Copy"), tint = Color.White) }
                IconButton(onClick = onShare, enabled = image != null) { Icon(Icons.Outlined.Share, tr("Share"), tint = Color.White) }
                // With bytes, the Files picker is used and the extension follows the first byte
                // (0x89 gives .png). Without bytes, the result of onSave sets the note.
                IconButton(onClick = {
                    // A decoded bitmap can't tell PNG from JPEG, so sniff the original bytes' magic instead.
                    if (bytes != null) saveAs.launch("ember-${System.currentTimeMillis()}" +
                        if (bytes.invoke()?.let { it.size > 4 && it[0] == 0x89.toByte() } == true) ".png" else ".jpg")
                    else note = if (onSave()) "Saved to Downloads/Ember" else "Couldn't save"
                }, enabled = image != null) { Icon(Icons.Outlined.Download, tr("Save"), tint = Color.White) }
                // Delete is shown only when a handler is given.
                onDelete?.let { IconButton(onClick = it) { Icon(Icons.Outlined.DeleteOutline, tr("Delete"), tint = Color.White) } }
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, tr("Close"), tint = Color.White) }
            }

            // Transient "Saved…" / "Couldn't save" confirmation, just above the bottom edge.
            if (note.isNotEmpty()) {
                Text(note, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
    }
}

/** Copies the picture to the system clipboard as a content:// URI; returns whether it worked. */
fun copyPicture(ctx: Context, image: androidx.compose.ui.graphics.ImageBitmap): Boolean = runCatching {
    // mkdirs is harmless when the folder already exists.
    val dir = java.io.File(ctx.cacheDir, "share").apply { mkdirs() }
    // A timestamped name gives each copy its own file.
    val file = java.io.File(dir, "copied-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality value of 100 has no effect.
    file.outputStream().use { image.asAndroidBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a FileProvider declared for the app, or this throws and the copy
    // reports false.
    val uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    val clip = android.content.ClipData.newUri(ctx.contentResolver, "Picture", uri)
    ctx.getSystemService(android.content.ClipboardManager::class.java)!!.setPrimaryClip(clip)
    // Any exception above makes the result false.
    true
}.getOrDefault(false)

package com.pelnono.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Part of the chat screen's top-level functions. This section draws one message bubble,
// with its pictures, text, status line and action row. It uses these members declared elsewhere:
// @Composable fun ClaudeAction(icon: Int, label: String, onClick: () -> Unit)
// @Composable fun ClaudeStep(m: RemoteMsg)
// @Composable fun ClaudePicture(vm: ChatViewModel, name: String, chat: String, onOpen: (ImageBitmap) -> Unit)
@Composable
fun ClaudeTurn(
    vm: ChatViewModel, m: RemoteMsg, chat: String,
    onRetry: (String) -> Unit = {}, onOpen: (ImageBitmap) -> Unit = {},
    onForward: (RemoteMsg) -> Unit = {}, onReply: (RemoteMsg) -> Unit = {},
) {
    // Step and thinking entries are drawn by ClaudeStep alone and return early, so they never get
    // a bubble, status line or action row.
    if (m.role == "step" || m.role == "thinking") { ClaudeStep(m); return }
    val mine = m.role == "user"
    // When set, the send time is shown next to the message's actions.
    val showTime = remember(m.text, m.at) { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Own bubbles are capped at 85% of the row, so on a 400dp-wide screen they are at most
        // 340dp wide.
        val bubbleMax = maxWidth * 0.85f
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Own messages are capped and outlined. Other messages span the full width with no
            // border. While a send is pending, the outline is drawn at 45% opacity.
            Box(
                modifier = (if (mine) Modifier.widthIn(max = bubbleMax) else Modifier.fillMaxWidth())
                    .background(Color.Transparent, RoundedCornerShape(16.dp))
                    .then(if (mine) Modifier.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = if (m.pending) .45f else 1f),
                        RoundedCornerShape(16.dp)) else Modifier)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    // Local preview bitmaps come before named images, and tapping one opens that
                    // same bitmap.
                    m.previews.forEach { bmp ->
                        Image(bmp, "Picture you sent — tap to see it full screen", Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpen(bmp) })
                    }
                    m.images.forEach { img -> ClaudePicture(vm, img, chat, onOpen) }
                    // An image-only message draws no text block.
                    if (m.text.isNotEmpty()) SelectionContainer { ClaudeTurnSelectable(m, showTime) }
                }
            }
            // Own messages carry their actions and a status line below the bubble.
            // A failed send shows a retry button.
            if (mine) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A failed send offers only a retry of the same text. Copy, the menu and
                    // read-aloud stay hidden until the message is no longer pending or failed.
                    if (m.error) {
                        TextButton(onClick = { onRetry(m.text) }) { androidx.compose.material3.Icon(painterResource(R.drawable.ic_update), "Send again", Modifier.size(18.dp)) }
                    } else if (!m.pending && m.text.isNotBlank()) {
                        val ctx = LocalContext.current
                        // Keyed on the text, so the menu closes if the message text changes.
                        val more = remember(m.text) { mutableStateOf(false) }
                        ClaudeAction(R.drawable.ic_update, "Say it again") { onRetry(m.text) }
                        ClaudeAction(R.drawable.ic_copy, "Copy") { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Message", m.text)) }
                        Box(contentAlignment = Alignment.TopStart) {
                            ClaudeAction(R.drawable.ic_more, "More") { more.value = true }
                            DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
                                ClaudeTurnMenuMine(more, vm, m, chat, onForward)
                            }
                        }
                        // The user's own message can be read aloud too
                        val readingMine = isReading("mine" + m.text.hashCode())
                        ClaudeAction(if (readingMine) R.drawable.ic_stop else R.drawable.ic_volume, if (readingMine) "Stop reading" else "Read aloud") {
                            readAloud(ctx, "mine" + m.text.hashCode(), m.text)
                        }
                    }
                    // The time is added only when the message has a positive timestamp, did not
                    // fail, and showTime is set.
                    val sent = when {
                        m.at > 0 && !m.error && showTime.value ->
                            saidWhen(m.at) + " · "
                        else -> ""
                    }
                    // Order matters: an error wins over pending, and a slow link changes the
                    // pending wording. Anything neither failed nor pending is reported as seen.
                    val body = when {
                        m.error -> "Not sent"
                        m.pending && PcLink.slow -> "Bad connection — please be patient"
                        m.pending -> "Sending…"
                        else -> "✓✓ Seen on your PC"
                    }
                    Text(
                        sent + body,
                        Modifier.padding(end = 4.dp, top = 2.dp),
                        color = if (m.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp)
                }
            } else if ((m.text.isNotBlank() || m.images.isNotEmpty())) {
                val ctx = LocalContext.current
                // Must match the key passed to readAloud below, or the icon will not toggle to
                // stop.
                val reading = isReading(m.text.hashCode().toString())
                // Keyed on the text, so the menu closes if the reply text changes.
                val more = remember(m.text) { mutableStateOf(false) }
                // Action row: share · copy · ⋮ menu · (time) · read aloud.
                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ClaudeAction(R.drawable.ic_share, "Share") {
                        // Only the text goes into the share intent, and pictures are not attached.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, m.text)
                        ctx.startActivity(Intent.createChooser(send, "Share reply"))
                    }
                    ClaudeAction(R.drawable.ic_copy, "Copy") { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Reply", m.text)) }
                    // ⋮ opens the message menu
                    Box(contentAlignment = Alignment.TopStart) {
                        ClaudeAction(R.drawable.ic_more, "More") { more.value = true }
                        DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
                            ClaudeTurnMenuOther(more, onReply, m, onForward)
                        }
                    }
                    // Takes up the leftover width, pushing the time and the read-aloud button to
                    // the far end of the row.
                    Spacer(Modifier.weight(1f))
                    if (m.at > 0 && showTime.value) Text(
                        saidWhen(m.at),
                        Modifier.padding(end = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    ClaudeAction(if (reading) R.drawable.ic_stop else R.drawable.ic_volume, if (reading) "Stop reading" else "Read aloud") {
                        readAloud(ctx, m.text.hashCode().toString(), m.text)
                    }
                }
            }
        }
    }
}

// Selectable message text.
@androidx.compose.runtime.Composable
private fun ClaudeTurnSelectable(m: RemoteMsg, showTime: MutableState<Boolean>) {
    com.pelnono.chat.ClaudeBlock(m.text, showTime = showTime.value)
}

package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Auto-continue panel for the current chat: after the assistant finishes a turn, the app sends the
 * chat's stored prompt automatically, N times. Shown as a panel, not a modal dialog. All timed in the
 * UI via LaunchedEffect; [PhoneAuto] keeps the progress and the prompt per chat.
 */
@Composable
fun PhoneAutoContinue(vm: ChatViewModel) {
    val ctx = LocalContext.current
    val store = remember { PhoneAuto(ctx) }
    val chat = vm.currentChatId

    // Keyed on the chat, so switching chats reloads that chat's progress from the store; a nonzero
    // stored count restarts the engine on re-entry.
    var left by remember(chat) { mutableIntStateOf(store.left(chat)) }
    var sent by remember(chat) { mutableIntStateOf(store.sent(chat)) }
    // Not persisted: the chosen count resets to 5 whenever the chat changes.
    var counts by remember(chat) { mutableIntStateOf(5) }
    val running = left > 0
    if (!running && !vm.autoPanelOpen) return        // closed and not running -> render nothing

    // The engine: wait 2s, then send the prompt once per NEW assistant reply, counting down to 0.
    LaunchedEffect(chat, running) {
        if (!running) return@LaunchedEffect
        delay(2000)
        while (left > 0) {
            // Nothing is sent while a reply is still being generated; the loop just polls again
            // after 2s.
            if (!vm.busy) {
                val last = vm.messages.lastOrNull { !it.isMarker }
                // Comparing against the stored id makes each assistant reply trigger at most one
                // send, even if this effect restarts while the reply is still the latest message.
                if (last != null && last.role == "assistant" && !last.error && last.text.isNotBlank() && store.last(chat) != last.id) {
                    store.setLast(chat, last.id)    // mark consumed before sending
                    vm.send(store.text(chat))
                    sent += 1; left -= 1
                    // Persisting after every send keeps the countdown across leaving and reopening
                    // the chat.
                    store.set(chat, left, sent)
                }
            }
            delay(2000)
        }
    }

    val accent = MaterialTheme.colorScheme.primary
    val grayish = MaterialTheme.colorScheme.onSurfaceVariant
    val line = Appearance.edge

    Column(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp).clip(RoundedCornerShape(18.dp)).background(Appearance.card).border(1.dp, line, RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Header: indicator, title, and the close X (only when not running). While running there's no X - STOP is the explicit cancel.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (running) Box(Modifier.size(12.dp).clip(CircleShape).background(accent))
            else Icon(painterResource(R.drawable.ic_repeat), null, modifier = Modifier.size(24.dp), tint = accent)
            Spacer(Modifier.width(12.dp))
            Text(tr("Auto-continue"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (running) {
                Text(tr("Running"), color = accent, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(accent.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 5.dp))
            } else {
                Icon(Icons.Default.Close, tr("Close"), modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.autoPanelOpen = false }.padding(2.dp).size(22.dp))
            }
        }

        if (!running) {
            // Idle - the prompt is the chat's composer text, so the count is the only input; Start commandeers that text.
            Text(tr("Continue automatically for"), color = grayish, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp)).padding(3.dp), verticalAlignment = Alignment.Top) {
                for (v in listOf(1, 5, 10, 20, 50)) {
                    val selected = counts == v
                    // Tapping a cell only changes the pending count; nothing is stored until
                    // Start.
                    Box(Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(11.dp)).background(if (selected) accent else Color.Transparent).clickable { counts = v }, contentAlignment = Alignment.Center) {
                        Text(v.toString(), color = if (selected) Color.Black else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else null)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$counts ${tr("continuations")}",
                    color = grayish, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Row(Modifier.clip(RoundedCornerShape(14.dp)).background(accent).clickable {
                    var draft = vm.chatDraft.trim()    // Start takes the typed prompt: it becomes the chat's stored prompt and the composer clears
                    // An empty composer falls back to the prompt already stored for this chat.
                    if (draft.isBlank()) draft = store.text(chat)
                    store.setText(chat, draft); vm.chatDraft = ""
                    // Clears the consumed-reply marker and writes the new progress before the
                    // engine starts reading it.
                    store.setLast(chat, ""); sent = 0; left = counts; store.set(chat, left, sent)
                }.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(20.dp), tint = Color.Black)
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Start"), color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Running - progress with STOP, a progress bar, and the next prompt; STOP is the only way out.
            val total = sent + left
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$sent ${tr("of")} $total ${tr("continuations")}", color = grayish, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Reopening the panel keeps it visible after stopping; otherwise the early return
                // would hide it as soon as running becomes false.
                Row(Modifier.clip(RoundedCornerShape(14.dp)).border(1.5.dp, accent, RoundedCornerShape(14.dp)).clickable { left = 0; store.set(chat, left, sent); vm.autoPanelOpen = true }.padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(12.dp).background(accent)); Spacer(Modifier.width(8.dp))
                    Text(tr("Stop"), color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Guarded for zero total; for example, 3 sent with 7 left gives 3 / 10 = 0.3 of the
            // bar filled.
            val frac = if (total > 0) sent.toFloat() / total else 0f
            Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(line)) {
                Box(Modifier.fillMaxWidth(frac).height(4.dp).background(accent))
            }
            Text("${tr("Next prompt")}: “${store.text(chat)}”", color = grayish, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickable { vm.chatDraft = store.text(chat) })   // tap to copy this chat's prompt back into the composer
        }
    }
}

/**
 * Auto mode on a chat on the PC, a panel like [PhoneAutoContinue]: each time Claude finishes there,
 * the chat's text ("continue" unless changed) is sent to it, as many times as asked. The count and
 * the text are kept in [store] by title; [left] is what is still to send, which stopping the chat
 * ends. [finished] names Claude's last finished reply (null while it works), so each reply is
 * answered once; [send] sends the words to the chat.
 */
@Composable
fun PcAutoMode(store: CookieStore, title: String, left: MutableIntState, open: MutableState<Boolean>, finished: () -> String?, send: (String) -> Unit) {
    var count by remember(title) { mutableStateOf("5") }
    var text by remember(title) { mutableStateOf(store.autoText(title)) }
    val running = left.intValue > 0

    LaunchedEffect(title, running) {
        while (left.intValue > 0) {
            val reply = finished()
            if (reply != null && reply != store.autoLast(title)) {
                store.setAutoLast(title, reply)    // marked before sending, as on the phone
                send(store.autoText(title))
                left.intValue -= 1
                store.setAuto(title, left.intValue, store.autoSent(title) + 1)
            }
            delay(2000)
        }
    }
    if (!running && !open.value) return

    val accent = MaterialTheme.colorScheme.primary
    val grayish = MaterialTheme.colorScheme.onSurfaceVariant
    val line = Appearance.edge
    Column(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp).clip(RoundedCornerShape(18.dp)).background(Appearance.card).border(1.dp, line, RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_repeat), null, modifier = Modifier.size(24.dp), tint = accent)
            Spacer(Modifier.width(12.dp))
            Text(tr("Auto mode"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (!running) Icon(Icons.Default.Close, tr("Close"), modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { open.value = false }.padding(2.dp).size(22.dp))
        }
        if (!running) {
            Text(tr("How many times should Ember send \"continue\" when Claude finishes?"), color = grayish, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            OutlinedTextField(count, { count = it.filter(Char::isDigit).take(3) }, label = { Text(tr("How many times")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(text, { text = it }, label = { Text(tr("Message to send each time Claude finishes")) }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            val times = count.toIntOrNull() ?: 0
            // Start keeps the text and the count; the reply already finished is answered first.
            Row(Modifier.padding(top = 12.dp).clip(RoundedCornerShape(14.dp)).background(if (times > 0) accent else line).clickable(enabled = times > 0) {
                store.setAutoText(title, text.trim()); store.setAutoLast(title, ""); store.setAuto(title, times, 0); left.intValue = times
            }.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(20.dp), tint = Color.Black)
                Spacer(Modifier.width(6.dp))
                Text(tr("Start"), color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        } else {
            val sent = store.autoSent(title)
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$sent ${tr("of")} ${sent + left.intValue} · “${store.autoText(title)}”", color = grayish, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Row(Modifier.clip(RoundedCornerShape(14.dp)).border(1.5.dp, accent, RoundedCornerShape(14.dp)).clickable { store.setAuto(title, 0, sent); left.intValue = 0; open.value = true }.padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(12.dp).background(accent)); Spacer(Modifier.width(8.dp))
                    Text(tr("Stop"), color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

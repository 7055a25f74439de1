package com.pelnono.chat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Held messages per chat title.
private val heldMsgs  = java.util.concurrent.ConcurrentHashMap<String, SnapshotStateList<HeldMsg>>()
// Held message ids already shown, per chat title.
private val heldShown = java.util.concurrent.ConcurrentHashMap<String, SnapshotStateList<String>>()

// msgIds in transit to the PC.
val sendingNow = java.util.Collections.newSetFromMap(
    java.util.concurrent.ConcurrentHashMap<String, Boolean>())

// Chats waiting on the PC; these are never given up on.
val waitingForPc  = androidx.compose.runtime.mutableStateListOf<String>()

// ids that came down from the PC's inbox.
val landedIds     = java.util.Collections.synchronizedSet(mutableSetOf<String>())

// Marks overdue user messages as failed, unless the PC has queued or taken them.
suspend fun giveUpOnLost(
    vm: ChatViewModel,
    title: String,
    pcId: String,
    msgs: MutableList<RemoteMsg>,
    busy: Boolean,
    held: List<String>
) {
    val now = System.currentTimeMillis()
    // Nothing is given up while the chat is busy, waiting on the PC, or running there.
    if (busy || title in waitingForPc || pcRunning(vm, title)) return
    if (msgs.none { overdue(it, now, held) }) return
    // With a blank pcId the PC is not asked, and the local queue list is used instead.
    val onPc = withContext(Dispatchers.IO) {
        if (pcId.isBlank()) null else queuedOnPc(vm.settings, pcId)
    }
    val queued = onPc ?: vm.queuedOnPc.toSet()
    for (i in msgs.indices) {
        val m = msgs[i]
        // A message counts as delivered if the PC has it queued or has taken it.
        if (overdue(m, now, held) && m.msgId !in queued && m.msgId !in vm.takenByPc) {
            msgs[i] = RemoteMsg("user", m.text, true, images = m.images, previews = m.previews,
                sentAt = m.sentAt, at = m.at)
        }
    }
}

// A failed user message followed by a real guest answer was delivered after all; clear its error.
fun sentIfAnswered(msgs: MutableList<RemoteMsg>): Boolean {
    var changed = false
    // Stops one short so that each message has a next one; an empty list runs no steps.
    for (i in 0 until msgs.size - 1) {
        val m = msgs[i]
        val next = msgs[i + 1]
        if (m.role == "user" && m.error && next.role == "assistant" && !next.error &&
            next.guest.isNotBlank() && next.text.isNotBlank()) {
            msgs[i] = RemoteMsg("user", m.text, images = m.images, previews = m.previews,
                sentAt = m.sentAt, at = m.at, guest = m.guest, msgId = m.msgId)
                .also { it.files = m.files }
            changed = true
        }
    }
    return changed
}

fun heldMsgs(title: String): SnapshotStateList<HeldMsg> =
    heldMsgs.getOrPut(title) { mutableStateListOf() }

fun heldShown(title: String): SnapshotStateList<String> =
    heldShown.getOrPut(title) { mutableStateListOf() }

// The text the user typed: empty when the text is only the attached file list.
fun RemoteMsg.typed(): String =
    if (files.isNotEmpty() && text == files.joinToString(", ") { "📄 " + it.substringAfter('|') }) "" else text

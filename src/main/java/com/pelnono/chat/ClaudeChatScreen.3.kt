package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Offer this message, with its pictures, to be forwarded. */
private fun forward(
    scope: kotlinx.coroutines.CoroutineScope, vm: ChatViewModel, ctx: Context, title: String, m: RemoteMsg,
) {
    scope.launch {
        // Gather the message's pictures off the main thread.
        val pics = withContext(Dispatchers.IO) { picturesToForward(m, ctx, vm, title) }
        vm.forwardPick = Forward(m.text, pics)
    }
}

/** Carry this conversation on elsewhere: its words only, without its pictures. */
private fun continueElsewhere(msgs: SnapshotStateList<RemoteMsg>, vm: ChatViewModel, title: String) {
    // Only user and assistant turns with words are carried; any other role is left out.
    val said = msgs
        .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() }
        .joinToString("\n\n") { (if (it.role == "user") "Me: " else "Claude: ") + it.text }
    // With no words to carry, nothing is offered.
    if (said.isNotBlank()) vm.forwardPick =
        Forward("Carrying on from “$title”:\n\n$said", emptyList(), fresh = true)
}

/** Send the message plus anything picked, then watch for the reply. */
private fun send(
    attached: SnapshotStateList<Attachment>,
    store: ClaudeStore,
    title: String,
    vm: ChatViewModel,
    msgs: SnapshotStateList<RemoteMsg>,
    scope: kotlinx.coroutines.CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    ctx: Context,
    pcId: String,
    note: MutableState<String>,
    watching: MutableState<Job?>,
    working: MutableState<Boolean>,
    catching: Mutex,
    loading: MutableState<Boolean>,
    lastPcModel: MutableState<String>,
    model: MutableState<String>,
) {
    val text = input.value.trim()
    // Blank words with pictures still send; nothing goes only when both are empty.
    if (text.isEmpty() && attached.isEmpty()) return
    // While a send is in flight, further sends are ignored.
    if (busy.value) return
    // Copy the pictures before clearing the picked list, or the list sent on would be empty.
    val pictures = attached.toList()
    attached.clear(); input.value = ""; store.setDraft(title, "")

    // Keep the full picture so it can be seen again and forwarded on.
    val kept = pictures.mapIndexedNotNull { i, a -> keepSentPicture(ctx, a.base64, i) }
    vm.touchRemote(title)
    // Previews are kept only when some picture could not be kept, and then for every picture, so
    // none goes unshown.
    msgs.add(RemoteMsg(
        role = "user",
        text = text,
        pending = true,
        pictures = kept,
        previews = if (kept.size == pictures.size) emptyList() else pictures.map { it.preview },
        at = System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
    ))
    saveChat(msgs, scope, store, title)
    busy.value = true
    scope.launch {
        // A failure comes back as a result here instead of ending the coroutine.
        val sent = withContext(Dispatchers.IO) { runCatching { sendMessage(vm, title, text, pictures, pcId) } }
        sent.onFailure { err ->
            // Mark it failed and give its words back to the box.
            val idx = msgs.indexOfLast { it.pending && it.text == text }
            // The failed entry keeps only its words; its pictures and times are dropped.
            if (idx >= 0) msgs[idx] = RemoteMsg(role = "user", text = text, failed = true)
            note.value = err.plainly()
            // The words go back only if the box is still blank, so anything typed since is not
            // overwritten.
            if (input.value.isBlank()) { input.value = text; store.setDraft(title, text) }
        }
        // Cleared after both success and failure, so sending is never left blocked.
        busy.value = false
        saveChat(msgs, scope, store, title)
        // Watch for the reply.
        if (sent.isSuccess) {
            // Only one watcher runs at a time; a new send replaces the old one.
            watching.value?.cancel()
            watching.value = scope.launch {
                watchReply(msgs, working, catching, vm, store, title, loading, pcId, note,
                    lastPcModel, model, scope)
            }
        }
    }
}

private fun readFindAt(findAt: MutableIntState): Int = findAt.intValue
private fun writeFindAt(findAt: MutableIntState, i: Int) { findAt.intValue = i }
private fun readPlaced(placed: MutableState<Boolean>): Boolean = placed.value
private fun writePlaced(placed: MutableState<Boolean>, on: Boolean) { placed.value = on }

private fun shareImage(ctx: Context, picture: ImageBitmap) = runCatching { Images.share(ctx, Images.toBase64(picture)) }.let {}
private fun forwardPicture(vm: ChatViewModel, picture: ImageBitmap, viewing: MutableState<ImageBitmap?>) {
    // Close the viewer before offering the picture on.
    viewing.value = null
    vm.forwardPick = Forward("", listOf(Attachment(Images.toBase64(picture), picture)))
}
private fun saveImage(ctx: Context, picture: ImageBitmap): Boolean = Images.saveToDownloads(ctx, Images.toBase64(picture))

private fun chooseOption(
    option: String, asking: MutableState<List<String>>, vm: ChatViewModel, title: String,
    note: MutableState<String>, scope: kotlinx.coroutines.CoroutineScope,
) {
    // The choices are cleared first, so they leave the screen before the answer goes out.
    asking.value = emptyList()
    scope.launch { answerChoice(vm, title, option, note) }
}

private fun pullPc(
    scope: kotlinx.coroutines.CoroutineScope, pulled: MutableState<Boolean>,
    catching: Mutex, vm: ChatViewModel, store: ClaudeStore, title: String,
    msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>, pcId: String,
    note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>,
) {
    // Set before the launch, so the flag is already on when this returns.
    pulled.value = true
    scope.launch { pullModels(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, model, scope, pulled) }
}

private fun editDraft(store: ClaudeStore, title: String, input: MutableState<String>, new: String) {
    input.value = new
    store.setDraft(title, new)
}

private fun stopRun(
    stopping: Boolean, catching: Mutex, scope: kotlinx.coroutines.CoroutineScope,
    vm: ChatViewModel, title: String, watching: MutableState<Job?>, working: MutableState<Boolean>,
    stoppedAt: MutableLongState,
    store: ClaudeStore, msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>,
    pcId: String, note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>, attached: SnapshotStateList<Attachment>,
    input: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
) {
    // When a run is going this stops it; otherwise it sends.
    if (stopping) {
        scope.launch { stopWatching(vm, title, watching, working, stoppedAt, catching, store, msgs, loading, pcId, note, lastPcModel, model, scope) }
    } else {
        send(attached, store, title, vm, msgs, scope, input, busy, ctx, pcId, note, watching, working, catching, loading, lastPcModel, model)
    }
}

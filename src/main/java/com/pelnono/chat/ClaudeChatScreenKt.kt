package com.pelnono.chat

import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Pull only what this chat has not seen yet and append it, or the whole
 *  history when [fresh] is set. Serialised through [mutex] so that concurrent
 *  catch-ups do not interleave their writes. */
suspend fun catchUp(
    mutex: Mutex, vm: ChatViewModel, store: ClaudeStore, title: String,
    msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>, pcId: String?,
    note: MutableState<String>, lastPcModel: MutableState<String>,
    modelHint: MutableState<String>,
    scope: CoroutineScope, fresh: Boolean
): Unit = mutex.withLock {
    val show = vm.settings.remoteShowSteps
    // The synced count is kept per title and per steps setting, so each view resumes from its own
    // offset. A negative stored count starts from zero.
    val after = if (fresh) 0 else store.synced(title, show).coerceAtLeast(0)
    loading.value = true
    val res = withContext(Dispatchers.IO) {
        runCatching { fetchHistory(vm.settings, title, after, pcId) }
    }
    // Cleared before the result is checked, so a failed fetch also stops the spinner.
    loading.value = false
    res.exceptionOrNull()?.let { e -> note.value = e.plainly() }
    res.getOrNull()?.let { (list, total) ->
        note.value = ""
        if (fresh) {
            msgs.clear()
        }
        for (m in list) {
            if (m.role == "user") {
                // The history may carry the line we echoed on send - the same
                // words, matched as words - in which case the history's copy
                // replaces ours, but the attached images are carried over when
                // the history's copy has none.
                val mine = msgs.indexOfLast {
                    (it.pending || it.error) && sameWords(it.text, m.text)
                }
                if (mine >= 0) {
                    val ours = msgs[mine]
                    msgs[mine] = if (m.images.isEmpty() && ours.images.isNotEmpty())
                        RemoteMsg(
                            m.role, m.text, m.error, m.pending, ours.images,
                            sentAt = m.sentAt, sent = m.sent, details = m.details,
                            sizes = m.sizes, at = m.at
                        )
                    else m
                    // The replaced echo stands for this history entry, so it is not added again.
                    continue
                }
            }
            msgs.add(m)
        }
        // A send still pending after two minutes is no longer in flight: it
        // stops spinning and is shown as failed.
        val now = System.currentTimeMillis()
        for (i in msgs.indices) {
            val m = msgs[i]
            // A zero sentAt never times out.
            if (m.role == "user" && m.pending && m.sentAt > 0 && now - m.sentAt > 120_000)
                msgs[i] = RemoteMsg("user", m.text, true, images = m.images, sentAt = m.sentAt, at = m.at)
        }
        // Only an incremental pull that brought something marks the chat as touched.
        if (!fresh && list.isNotEmpty()) vm.touchRemote(title)
        // Storing the reported total makes the next catch-up fetch only what comes after it.
        store.setSynced(title, show, total)
        // What the session runs now. With nothing reported, the last shown
        // model is kept.
        val seen = pcModels[title]
        if (seen != null && seen != lastPcModel.value) {
            lastPcModel.value = seen
            modelHint.value = seen
        }
        save(msgs, scope, store, title)
    }
}

private fun speechResultHandler(
    store: ClaudeStore, title: String, inputDelegate: MutableState<String>,
    r: ActivityResult
) {
    // Only the first recognition alternative is used, and blank speech is ignored.
    val said = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()?.takeIf { it.isNotBlank() }
    if (said != null) {
        // Speech is appended after a space to any existing text, and the draft is saved.
        inputDelegate.value = if (inputDelegate.value.isBlank()) said else "${inputDelegate.value} $said"
        store.setDraft(title, inputDelegate.value)
    }
}

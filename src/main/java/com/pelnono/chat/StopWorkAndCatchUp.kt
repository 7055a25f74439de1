package com.pelnono.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Stop: tell the PC, cancel our watching, then catch up so what it already wrote stays. */
suspend fun stopWorkAndCatchUp(
    vm: ChatViewModel, title: String, watching: MutableState<Job?>, working: MutableState<Boolean>,
    stoppedAt: MutableLongState, catching: Mutex, store: CookieStore, msgs: SnapshotStateList<RemoteMsg>,
    loading: MutableState<Boolean>, pcId: String, note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>, scope: CoroutineScope
) {
    // If the stop call fails, only the note is set; watching and working stay untouched.
    runCatching {
        withContext(Dispatchers.IO) { stopClaudeOnPc(vm.settings, pcChatRef(title, pcId)) }
    }.onSuccess {
        // Watching is cancelled only after the PC accepted the stop.
        watching.value?.cancel()
        working.value = false
        stoppedAt.longValue = System.currentTimeMillis()
        // Then catch up, so stop leaves the chat current.
        catchUp(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, model, scope, false)
    }.onFailure { note.value = plainly(it) }
}

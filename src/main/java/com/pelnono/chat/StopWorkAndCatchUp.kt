package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stop: tell the PC, cancel our watching, then catch up so what it already wrote stays. */
private suspend fun stopWorkAndCatchUp(
    vm: ChatViewModel, title: String, pcId: String, work: ChatWork,
    store: CookieStore, msgs: SnapshotStateList<RemoteMsg>, ctx: Context,
    scope: CoroutineScope
) {
    // If the stop call fails, only the note is set; watching and working stay untouched.
    runCatching {
        withContext(Dispatchers.IO) { stopClaudeOnPc(vm.settings, pcChatRef(title, pcId)) }
    }.onSuccess {
        // Watching is cancelled only after the PC accepted the stop.
        work.watching?.cancel()
        work.working = false
        work.stoppedAt = System.currentTimeMillis()
        // Then catch up, so stop leaves the chat current.
        catchUp(work, vm, store, title, pcId, msgs, ctx, scope, false)
    }.onFailure { work.note = plainly(it) }
}

package com.pelnono.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rename the session on the PC, then mirror the new name locally. Progress and
 * errors are shown in the note.
 */
suspend fun renameRemote(
    note: MutableState<String>,
    vm: ChatViewModel,
    title: String,
    name: String,
    store: CookieStore,
    pcId: String,
) {
    note.value = "Renaming on your PC…"
    // The PC call does blocking work, so it runs on the IO dispatcher rather than the caller's
    // thread.
    val result = withContext(Dispatchers.IO) { runCatching { renameClaudeOnPc(vm.settings, pcChatRef(title, pcId), name) } }
    if (result.isSuccess) {
        note.value = ""
        // Local copies change only after the PC accepts, and they use the trimmed name, while
        // the PC got the name as typed.
        store.move(title, name.trim())
        vm.renamedRemote(title, name.trim(), pcId)
    }
    // A failure replaces the progress text with the error.
    result.exceptionOrNull()?.let { note.value = it.plainly() }
}

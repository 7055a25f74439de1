package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a desktop chat (nothing to load when [existing] is blank), then
 * opens it on the main thread.
 */
suspend fun ChatViewModel.openPcChatLoad(existing: String, title: String, pcId: String) {
    val loaded = if (existing.isBlank()) null
        else ChatStore.load(getApplication(), existing)
    // Only opening the chat switches to the main thread. The load runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        openPcChat(loaded, this@openPcChatLoad, existing, title, pcId)
    }
}

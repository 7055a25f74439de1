package com.pelnono.chat

import kotlin.jvm.internal.Ref

/**
 * Fetches the PC's open chats, handing each list seen to [shown]. The id is only passed
 * on for Codex desktop and Cursor chats; any failure gives an empty result.
 */
internal fun fetchOpenChats(
    vm: ChatViewModel,
    pcId: String,
    shown: Ref.ObjectRef<List<String>>,
): Pair<String, List<String>> {
    // Any Throwable gives an empty title and list, so callers never see an exception.
    return try {
        vm.onOpenChatsPc {
            val forDev = if (isCodexDesktop(pcId) || pcId.startsWith("cursor:")) pcId else ""
            // Each list is handed to shown as it arrives, before the call returns.
            fetchAsking(vm.settings, forDev) { shown.element = it }
        }
    } catch (_: Throwable) {
        "" to emptyList()
    }
}

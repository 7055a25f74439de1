package com.pelnono.chat

import kotlinx.coroutines.CompletableDeferred

/**
 * Asks each model in [queue] in turn, waiting for one reply to finish before the next
 * starts. Stops early once the chat has been cleared.
 */
internal suspend fun ChatViewModel.askTheOthers(queue: List<ModelChoice>) {
    for (who in queue) {
        if (messages.isEmpty()) return
        // messages.size - 2 is the index of the last message before the empty reply just added.
        val reply = UiMsg("assistant", "", initialModel = who.model)
        messages.add(reply)
        val finished = CompletableDeferred<Unit>()
        respond(
            reply,
            apiHistoryAs(messages.size - 2, who.model),
            who.provider,
            who.model,
            false,
            imageProvider,
            false,
            onFinished = { finished.complete(Unit) },
        )
        // Waiting here keeps the next model from starting until this reply finishes.
        finished.await()
    }
}

package com.pelnono.chat

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val sendingNow = mutableSetOf<String>()   // messages actually in flight to the PC
private val landedIds = mutableSetOf<String>()   // ids that already REACHED the PC, even if our response was lost

/** Keeps trying to deliver a message to the PC until it lands. Transient IO failures are retried with a growing pause, and each failed attempt is reported through onWait so you know it's still trying. It stops when the send succeeds, when calledBack() says to stop, when the failure isn't an IOException, or when the PC asks for an update ("Update Ember"); the last result is returned, not thrown. If the id already landed on the PC, it returns success(false) instead of re-sending. Takes the thread title, so the waiting state is tracked per thread. */
suspend fun deliverUntilTaken(s: ProviderSettings, title: String, text: String, images: List<String>, id: String, docs: List<PickedDoc>, msgId: String, queue: Boolean, calledBack: () -> Boolean, onWait: (String) -> Unit): Result<Boolean> {
    // The model is picked once, so every retry of this message uses the same model.
    val selectedModel = claudeModelForRequest(s, title, id)
    // A blank msgId is never tracked, so the landed checks below never apply to it.
    if (msgId.isNotBlank()) sendingNow.add(msgId)
    var attempt = 0
    try {
        while (true) {
            // The PC already has this, don't re-send it.
            if (msgId.isNotBlank() && msgId in landedIds) { landedIds.remove(msgId); return Result.success(false) }
            val r = runCatching { deliver(s, title, text, images, id, docs, msgId, queue, selectedModel) }
            // A failure after the id already landed on the PC counts as delivered; don't re-send it.
            if (r.isFailure && msgId.isNotBlank() && msgId in landedIds) { landedIds.remove(msgId); return Result.success(false) }
            val ex = r.exceptionOrNull()
            // Only an IOException is retried. Success, a stop request from calledBack() or any
            // other failure returns this attempt's result as is.
            if (r.isSuccess || calledBack() || ex !is IOException) return r
            // "Update Ember" is permanent, NOT a transient outage,
            // so don't keep retrying against it, surface it once instead.
            if ((ex.message ?: "").startsWith("Update Ember")) return r
            withContext(Dispatchers.Main) {
                if (title !in waitingForPc) waitingForPc.add(title)
                // The first five failures show a count (1/5 to 5/5). After that the text no longer
                // counts.
                val say = if (attempt < 5) tr("Couldn't send, trying again") + " (${attempt + 1}/5)…"
                          else tr("Waiting for a connection, it will send by itself") + "…"
                onWait(say)
            }
            // Back off between retries: 3s, 5s, 8s, 12s, 15s, then 20s from then on.
            val waits = listOf(3000L, 5000L, 8000L, 12000L, 15000L)
            // For example, attempt 2 waits 8s, and attempt 5 and every later one wait 20s.
            delay(waits.getOrElse(attempt) { 20000L })
            attempt += 1
            if (calledBack()) return r   // caller cancelled, stop quietly
        }
    } finally {
        // Always release, on a normal exit, an exception or cancellation.
        sendingNow.remove(msgId)
        landedIds.remove(msgId)
        // NonCancellable lets this switch to Main still run after cancellation, so the thread
        // never stays marked as waiting.
        withContext(NonCancellable + Dispatchers.Main) { waitingForPc.remove(title) }
    }
}

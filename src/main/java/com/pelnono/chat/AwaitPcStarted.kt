package com.pelnono.chat

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Wait for the PC to report the app running, then mark the message taken. */
internal suspend fun ChatViewModel.awaitPcStarted(msgId: String, title: String) {
    // Suspends until openPcRunning(title) reads true, re-checking whenever the state it reads
    // changes.
    snapshotFlow { openPcRunning(title) }.first { it }
    // Mark taken only if it isn't already queued or taken.
    if (msgId !in queuedOnPc && msgId !in takenByPc) takenByPc.add(msgId)
}

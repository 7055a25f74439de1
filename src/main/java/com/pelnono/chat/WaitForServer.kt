/*
 * Asks ComfyGx to start on the chosen port, then checks every three seconds, up to 60 times,
 * whether any port is running, reporting through the Compose states passed in.
 */
package com.pelnono.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun waitForServer(portState: MutableState<String>, vm: ChatViewModel, problemState: MutableState<String>, startingState: MutableState<Boolean>, triesState: MutableState<Int>) {
    // Blank or non-numeric port text falls back to 8188.
    val portN = portState.value.toIntOrNull() ?: 8188

    // A start failure becomes the problem text, or an empty string when it has no message, but
    // polling still runs.
    val startError = try { withContext(Dispatchers.IO) { ComfyGx.start(vm.settings, portN) }; null } catch (e: Throwable) { e }
    if (startError != null) problemState.value = startError.message ?: ""

    for (i in 0 until 60) {                                            // ~3 min
        delay(3000L)
        val up = withContext(Dispatchers.IO) { ComfyGx.runningPorts(vm.settings).isNotEmpty() }
        if (up) { startingState.value = false; triesState.value = triesState.value + 1; return }
    }
    // A timeout ends the same way as success, clearing the starting flag and counting a try.
    startingState.value = false
    triesState.value = triesState.value + 1
}

package com.pelnono.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Send the pressed answer off the main thread; a failure is shown in the note.
 */
suspend fun pressRemote(
    vm: ChatViewModel,
    title: String,
    pressed: String,
    note: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) { answerRemote(vm, title, pressed) }
    // A failure with no message still shows a fallback, and success leaves the note as it was.
    result.exceptionOrNull()?.let { note.value = it.message ?: "Couldn't press that" }
}

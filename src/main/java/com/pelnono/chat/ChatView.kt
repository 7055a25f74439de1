package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Per-open-chat view state (find bar + scroll). */
private class ChatView {
    var findOpen by mutableStateOf(false)
    var find by mutableStateOf("")
    var findAt by mutableIntStateOf(0)   // index of the current find match
    var placed by mutableStateOf(false)
    /** Whether the view is scrolled to the latest message. */
    var atEnd = true
}

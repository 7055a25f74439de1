package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable state of a voice install, for the UI. */
object VoiceInstall {
    var label by mutableStateOf("")
    var fraction by mutableStateOf(0f)
    var error by mutableStateOf("")
    var changed by mutableStateOf(0)
}

package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Global online flag, observable from Compose. */
object Net {
    /**
     * Backed by Compose state, so composables that read it recompose when it changes.
     */
    var online by mutableStateOf(true)
}

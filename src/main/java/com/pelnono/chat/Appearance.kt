package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** The greys of the current light or dark look. [dark] is Compose state, so what reads it redraws. */
object Appearance {
    var dark by mutableStateOf(false)

    val sheet get() = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val card get() = if (dark) Color(0xFF2C2C2E) else Color(0xFFFFFFFF)
    val edge get() = if (dark) Color(0xFF3A3A3C) else Color(0xFFDADADF)
    val line get() = if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA)
    /** Text in the user's own bubble. */
    val bubbleInk get() = if (dark) Color(0xFFECECEC) else Color(0xFF1F1F1F)
}

package com.pelnono.chat

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** The greys of the current light or dark look. [dark] is Compose state, so what reads it redraws. */
object Appearance {
    var dark by mutableStateOf(false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    /** The look picked in Settings: "system", "light" or "dark". */
    fun mode(ctx: Context): String = prefs(ctx).getString("mode", "system") ?: "system"
    /** Keeps [m] and sets [dark] to match it ("system": the phone's night setting). */
    fun setMode(ctx: Context, m: String) {
        prefs(ctx).edit().putString("mode", m).apply()
        dark = m == "dark" || m == "system" &&
            ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    val sheet get() = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val card get() = if (dark) Color(0xFF2C2C2E) else Color(0xFFFFFFFF)
    val edge get() = if (dark) Color(0xFF3A3A3C) else Color(0xFFDADADF)
    val line get() = if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA)
    /** Text in the user's own bubble. */
    val bubbleInk get() = if (dark) Color(0xFFECECEC) else Color(0xFF1F1F1F)
}

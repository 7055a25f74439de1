package com.pelnono.chat

import android.content.Context

/** The language the user picked for the app; blank follows the phone. */
object AppLanguage {
    var active = ""
        private set

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("language", Context.MODE_PRIVATE)

    /** Takes the stored pick; run at start. */
    fun apply(ctx: Context) { active = prefs(ctx).getString("code", "") ?: "" }

    fun choose(ctx: Context, code: String) {
        prefs(ctx).edit().putString("code", code).apply()
        active = code
    }
}

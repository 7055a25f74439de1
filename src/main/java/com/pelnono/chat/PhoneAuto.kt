package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences

/** Per-chat "keep going" watch: how many more replies to send on your behalf
 *  (0 = off), how many were sent so far, the text to send, and the last key recorded. */
internal class PhoneAuto(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("phone_auto", Context.MODE_PRIVATE)
    fun left(id: String) = prefs.getInt("left_$id", 0)
    fun sent(id: String) = prefs.getInt("sent_$id", 0)
    /**
     * A missing or blank stored text falls back to "continue".
     */
    fun text(id: String) = prefs.getString("text_$id", "continue")!!.ifBlank { "continue" }
    fun last(id: String) = prefs.getString("last_$id", "")!!
    /**
     * left and sent go into one edit so they change together; apply() saves in the background.
     */
    fun set(id: String, left: Int, sent: Int) = prefs.edit().putInt("left_$id", left).putInt("sent_$id", sent).apply()
    fun setText(id: String, t: String) = prefs.edit().putString("text_$id", t).apply()
    fun setLast(id: String, k: String) = prefs.edit().putString("last_$id", k).apply()
}

package com.pelnono.chat

/** Ember's own "ModAI" models. They are kept out of the lists unless [modai] is on; nothing in
 *  the app turns it on. */
object PrivateModels {
    @Volatile var modai = false

    fun isModai(model: String): Boolean = "modai" in model.lowercase()
}

package com.pelnono.chat

/**
 * Russian translations of the app's English interface strings, keyed by the English text. None are
 * written yet, so every string falls back to English (Words.of).
 */
object Russian {
    val words: Map<String, String> = emptyMap()
}

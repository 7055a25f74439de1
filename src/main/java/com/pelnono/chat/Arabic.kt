package com.pelnono.chat

/**
 * Arabic translations of the app's English interface strings, keyed by the English text. None are
 * written yet, so every string falls back to English (Words.of).
 */
object Arabic {
    val words: Map<String, String> = emptyMap()
}

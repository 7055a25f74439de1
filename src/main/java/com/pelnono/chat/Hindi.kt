package com.pelnono.chat

/**
 * Hindi translations of the app's English interface strings, keyed by the English text. None are
 * written yet, so every string falls back to English (Words.of).
 */
object Hindi {
    val words: Map<String, String> = emptyMap()
}

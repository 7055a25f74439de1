package com.pelnono.chat

/** The WhatsApp chat-list ranks in prefs "ember_chats" are stored under `rank_<key(name)>`. */
object WhatsAppWatcher {
    /** Case, spaces and marks differ between the chat list and the contact book; letters and digits do not. */
    fun key(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }
}

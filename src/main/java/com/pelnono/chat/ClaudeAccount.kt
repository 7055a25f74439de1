package com.pelnono.chat

/**
 * Plain read-only values, so any change means building a new instance.
 */
class ClaudeAccount(
    val id: String,          // the name it was saved under
    val name: String,        // what to show
    val signedIn: Boolean,   // a real sign-in behind the name
    val chats: Int,          // chats on it
)

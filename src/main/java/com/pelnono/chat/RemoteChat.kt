package com.pelnono.chat

/** A chat that lives on a PC (Claude, Codex, Cursor...), as its chat list shows it. */
data class RemoteChat(
    val title: String,
    val status: String,
    val lastActivity: Long,
    val id: String,
    val model: String = "",
    val brand: String = "",
)

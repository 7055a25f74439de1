package com.pelnono.chat

/**
 * All fields are read-only, so an update builds a new instance. picked may be omitted.
 */
class ClaudeAccounts(
    val list: List<ClaudeAccount>,
    // The account new chats start from.
    val chosen: String,
    // Account names, in pick order.
    val picked: List<String> = emptyList(),
)

/*
 * Immutable; mixed, withCursor and emptied default to false and accounts to an empty list, so
 * callers may omit them.
 */
package com.pelnono.chat

class ChatSummary(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val model: String,
    val preview: String,
    val count: Int,
    val mixed: Boolean = false,
    val withCursor: Boolean = false,
    val emptied: Boolean = false,
    val accounts: List<String> = emptyList(),
)

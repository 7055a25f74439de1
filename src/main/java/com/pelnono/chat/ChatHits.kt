/*
 * Immutable record; pc, pcId and url default to false and empty strings.
 */
package com.pelnono.chat

class ChatHits(
    val id: String,
    val title: String,
    val count: Int,
    val time: Long,
    val pc: Boolean = false,
    val pcId: String = "",
    val url: String = "",
)

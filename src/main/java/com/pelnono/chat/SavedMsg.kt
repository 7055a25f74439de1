/*
 * Holds one stored chat message: identity, content, time, model and error state, plus optional
 * sources, search and display flags, and details.
 */
package com.pelnono.chat

class SavedMsg(
    val id: String, val role: String, val text: String, val time: Long,
    val model: String, val error: Boolean, val images: List<String>,
    val sources: List<Source> = emptyList(),
    val searched: Boolean = false,
    val notice: Boolean = false,
    val step: Boolean = false,
    val details: List<String> = emptyList(),
    val sizes: List<String> = emptyList()
)

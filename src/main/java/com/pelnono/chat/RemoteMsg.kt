/*
 * Carries one remote chat message: its role, text, status flags, media and detail lists,
 * timestamps and sender fields.
 */
package com.pelnono.chat

import androidx.compose.ui.graphics.ImageBitmap

class RemoteMsg(
    val role: String, val text: String, val error: Boolean = false,
    val pending: Boolean = false, val images: List<String> = emptyList(),
    val audio: List<String> = emptyList(),
    val previews: List<ImageBitmap> = emptyList(),
    val sentAt: Long = 0L,
    val sent: Boolean = false,
    val details: List<String> = emptyList(),
    val sizes: List<String> = emptyList(),
    val at: Long = 0L,
    val guest: String = "",
    val msgId: String = "",
    val model: String = ""
) {
    /**
     * These two lists are the only mutable fields; both start empty and can be filled in after
     * construction.
     */
    var files: List<String> = emptyList()
    var choices: List<String> = emptyList()
}

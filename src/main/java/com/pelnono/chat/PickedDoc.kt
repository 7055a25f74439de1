/*
 * Holds one picked document as its name, MIME type and base64 content.
 */
package com.pelnono.chat

import android.net.Uri

/**
 * Uri and size are optional; size stays 0 unless given.
 */
class PickedDoc(
    val name: String,
    val mime: String,
    val base64: String,
    val uri: Uri? = null,
    val size: Long = 0,
)

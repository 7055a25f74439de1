package com.pelnono.chat

import androidx.compose.ui.graphics.ImageBitmap

/** A picture in a message: the encoded file as base64 and the decoded picture shown for it. */
class Attachment(val base64: String, val preview: ImageBitmap)

/** A web page a reply drew on. */
class Source(val title: String, val url: String)

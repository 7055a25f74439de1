package com.pelnono.chat

/**
 * What is being forwarded: the text, the pictures, and where it goes.
 */
class Forward(
    val text: String,
    val pictures: List<Attachment>,
    /** True when the whole chat is forwarded rather than one message. */
    val wholeChat: Boolean = false,
) {
    /** Which chat receives it. */
    var toChat: String = ""
    /** Which PC receives it. */
    var toPc: String = ""
}

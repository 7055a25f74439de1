package com.pelnono.chat

// A message held back to be sent later: the text, the pictures and files,
// the line that was shown for it, and an optional retry id.
class HeldMsg(
    val text: String,
    val pictures: List<Attachment>,
    val files: List<PickedDoc>,
    val shown: String,
    val retryId: String?,
)

package com.pelnono.chat

import android.content.Context

/**
 * Makes the requested picture(s), keeps each one beside the chat, and returns an
 * assistant message carrying them, with the prompt as its text.
 */
internal suspend fun pictureRequestReply(
    vm: ChatViewModel,
    req: PictureRequest,
    at: Long,
    ctx: Context,
): RemoteMsg {
    // The index is the position in makePictures' output, so a dropped picture leaves a gap in the
    // indices passed on.
    val pictures = makePictures(vm, req).mapIndexedNotNull { i, b64 ->
        keepSentPicture(ctx, b64, i)
    }
    return RemoteMsg(
        role = "assistant",
        text = req.prompt,
        at = at,
        images = pictures,
        model = req.label,
    )
}

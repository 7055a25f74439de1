package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes the pictures [req] asks for, as Base64: a ComfyUI workflow runs on the linked computer,
 * anything else is drawn by the image source picked in Settings. None at all is a failure, as in
 * the chat's own picture mode.
 */
suspend fun makePictures(vm: ChatViewModel, req: PictureRequest): List<String> = withContext(Dispatchers.IO) {
    (req.api?.let { ComfyGx.run(vm.settings, it) } ?: buildList { vm.drawPicture(req.prompt) { add(it) } })
        .ifEmpty { throw Exception(tr("no picture came back")) }
}

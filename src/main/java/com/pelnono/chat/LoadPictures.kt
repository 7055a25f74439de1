package com.pelnono.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The picture-making worker: fills [reply] with the made pictures (or an
 * error), then saves and refreshes.
 */
suspend fun ChatViewModel.loadPictures(scope: CoroutineScope, reply: UiMsg, request: PictureRequest) {
    runCatching { makePictures(this, request) }.onSuccess { pictures ->
        for (b64 in pictures) {
            // A picture that fails to decode is left out of the reply but still saved.
            runCatching { Images.fromBase64(b64) }
                .onSuccess { reply.attachments.add(it) }
            scope.launch(Dispatchers.IO) { savePictureToGallery(b64) }
        }
    }.onFailure {
        reply.text = it.message ?: "Couldn't make the picture."
        reply.error = true
    }
    // The status is cleared after both success and failure.
    reply.status = ""
    persist()
    refreshChats()
}


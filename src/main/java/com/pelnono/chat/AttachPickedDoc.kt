package com.pelnono.chat

import android.content.Context
import android.net.Uri

/** Add one picked doc to the composer, or record why it couldn't be read. */
internal suspend fun Context.attachPickedDoc(uri: Uri, work: ChatWork) {
    // On success the doc is added; on failure only attachError is set.
    readPickedDoc(uri).onSuccess { work.docs.add(it) }.onFailure {
        // A fallback text covers exceptions that carry no message.
        work.attachError = it.message ?: "Couldn't read that document"
    }
}

package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the newest release for the update-available check, off the main thread.
suspend fun rememberUpdateAvailableLatest(): Update? {
    return withContext(Dispatchers.IO) { latest() }
}

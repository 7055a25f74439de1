package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the newest release for the update button, off the main thread.
suspend fun updateEmberButtonLatest(): Update? {
    return withContext(Dispatchers.IO) { 
        latest()
     }
}

package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The update's size in megabytes, looked up off the main thread.
suspend fun sizeMbForUpdate(u: Update): Double? {
    return withContext(Dispatchers.IO) { 
        sizeMb(u)
     }
}

/*
 * Runs the newest-release lookup on the IO dispatcher, off the caller's thread.
 */
package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateEmberButtonCheckLatest(): Update? {
    return withContext(Dispatchers.IO) { 
        latest()
     }
}

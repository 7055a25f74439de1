/*
 * Looks up the release's size in megabytes on the IO dispatcher.
 */
package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sizeMbForFound(u: Update): Double? {
    return withContext(Dispatchers.IO) { sizeMb(u) }
}

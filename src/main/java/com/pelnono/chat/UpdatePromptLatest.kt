/*
 * Runs the newest-release lookup on the IO dispatcher and returns its result unchanged.
 */
package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updatePromptLatest(): Update? {
    return withContext(Dispatchers.IO) { latest() }
}

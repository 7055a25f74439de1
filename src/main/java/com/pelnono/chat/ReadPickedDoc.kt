/*
 * Reads a picked document on the IO dispatcher, turning anything readDoc throws into a failed
 * Result instead of an exception.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.readPickedDoc(uri: Uri): Result<PickedDoc> =
    withContext(Dispatchers.IO) { runCatching { readDoc(this@readPickedDoc, uri) } }

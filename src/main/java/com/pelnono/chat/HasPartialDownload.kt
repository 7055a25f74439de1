package com.pelnono.chat

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Whether a non-empty partial download is still sitting in the update cache.
suspend fun hasPartialDownload(ctx: Context): Boolean =
    withContext(Dispatchers.IO) {
        // A missing updates folder makes listFiles null, which counts as no partial download.
        File(ctx.cacheDir, "updates").listFiles()
            ?.any { it.name.endsWith(".apk.part") && it.length() > 0 } ?: false
    }

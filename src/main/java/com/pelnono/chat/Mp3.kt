package com.pelnono.chat

import java.io.File

/** JNI bridge to the native "forgemp3" encoder: 16-bit PCM → MP3. Falls back gracefully if the
 *  native lib is missing; callers must handle a null MP3. */
object Mp3 {
    /**
     * A missing library leaves this false instead of throwing, so encode returns null.
     */
    val available: Boolean = runCatching { System.loadLibrary("forgemp3") }.isSuccess

    @JvmStatic private external fun nativeEncode(pcmPath: String, mp3Path: String, sampleRate: Int, channels: Int): Int

    /** Encode 16-bit PCM [pcm] to [mp3]. Returns [mp3] on success, or null if unavailable/failed. */
    fun encode(pcm: File, mp3: File, sampleRate: Int, channels: Int = 1): File? {
        if (!available || !pcm.exists()) return null
        val rc = runCatching { nativeEncode(pcm.absolutePath, mp3.absolutePath, sampleRate, channels) }.getOrDefault(-1)
        // A nonzero code or an empty output counts as failure, and the partial file is removed.
        return if (rc == 0 && mp3.length() > 0) mp3 else { mp3.delete(); null }
    }
}

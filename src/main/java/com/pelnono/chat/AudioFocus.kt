package com.pelnono.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * One audio focus for everything that talks (the reading voice, the voice track): taken when the
 * first holder takes it, given back when the last one lets go. Other apps duck meanwhile.
 */
object AudioFocus {
    private val holders = mutableSetOf<String>()
    private var am: AudioManager? = null
    private var request: AudioFocusRequest? = null

    @Synchronized fun take(ctx: Context?, tag: String) {
        if (!holders.add(tag) || holders.size > 1) return
        val m = am ?: ctx?.getSystemService(AudioManager::class.java)?.also { am = it } ?: return
        val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .build()
        request = r
        m.requestAudioFocus(r)
    }

    @Synchronized fun give(tag: String) {
        if (!holders.remove(tag) || holders.isNotEmpty()) return
        request?.let { am?.abandonAudioFocusRequest(it) }
        request = null
    }
}

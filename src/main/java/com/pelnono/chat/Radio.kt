package com.pelnono.chat

import android.media.AudioManager

/** The phone's voice line. */
object Radio {
    /** Free unless a call, on the phone or in an app, holds it. */
    val busFree: Boolean
        get() = EmberApp.context.getSystemService(AudioManager::class.java)?.mode
            .let { it != AudioManager.MODE_IN_CALL && it != AudioManager.MODE_IN_COMMUNICATION }
}

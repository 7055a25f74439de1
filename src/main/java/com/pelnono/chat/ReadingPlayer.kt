package com.pelnono.chat

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * The reading as a player the phone knows about: headset buttons and the system's media controls
 * pause, resume and stop the [VoiceTrack] reading. Made on the main thread when a reading starts.
 */
object ReadingPlayer {
    private var session: MediaSession? = null

    fun start(ctx: Context) {
        val s = session ?: MediaSession(ctx.applicationContext, "ember-reading").also { session = it }
        s.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { if (!VoiceTrack.playing) VoiceTrack.toggle(); show(s, PlaybackState.STATE_PLAYING) }
            override fun onPause() { if (VoiceTrack.playing) VoiceTrack.toggle(); show(s, PlaybackState.STATE_PAUSED) }
            override fun onStop() { VoiceTrack.close(); s.isActive = false }
        })
        show(s, PlaybackState.STATE_PLAYING)
        s.isActive = true
    }

    private fun show(s: MediaSession, state: Int) {
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP)
            .setState(state, 0, 1f)
            .build())
    }
}

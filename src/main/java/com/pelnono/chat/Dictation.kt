package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Speech to text with the phone's recognizer, one phrase at a time. Words go to [Conversation]:
 * partials onto the screen, the final phrase into the box (sent at once in a live conversation).
 * With voice ID on, the audio comes through [MicTap], so the phrase can be judged before it counts.
 */
object Dictation {
    var on by mutableStateOf(false)
        private set
    /** How loud the voice is, 0..1, for the live screen. */
    var loudness by mutableFloatStateOf(0f)
        private set

    private var recognizer: SpeechRecognizer? = null
    private var tap: MicTap? = null
    private var muted = false
    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /** Listen for one phrase. */
    fun start(ctx: Context) {
        stop()
        val app = ctx.applicationContext
        this.app = app
        // The recognizer's start and end beeps play on the media stream: it is muted until
        // something speaks again (soundBack).
        if (!muted) { audio(app)?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0); muted = true }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (VoiceId.wantsAudio(app)) MicTap.open()?.let { t ->
            val pipe = t.newSession() ?: return@let t.close()
            tap = t
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
        }
        val r = SpeechRecognizer.createSpeechRecognizer(app)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            // The recognizer reports about -2 dB for silence and 10 dB for a loud voice.
            override fun onRmsChanged(rmsdB: Float) { loudness = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) { if (recognizer === r) { tap?.close(); tap = null; finish(); Conversation.dropPartial() } }
            override fun onPartialResults(partialResults: Bundle?) { words(partialResults)?.let { Conversation.partial(it) } }
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onResults(results: Bundle?) {
                if (recognizer !== r) return
                val said = words(results)
                val t = tap
                tap = null
                val phrase = t?.takePhrase()
                t?.close()
                finish()
                when {
                    said == null -> Conversation.dropPartial()
                    phrase == null -> take(app, said)
                    else -> VoiceId.judge(app, phrase) { keep -> if (keep) take(app, said) else Conversation.dropPartial() }
                }
            }
        })
        r.startListening(intent)
        on = true
    }

    private fun words(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    /** A call request is answered, not written; other words go into the box. */
    private fun take(ctx: Context, said: String) {
        if (Conversation.on && Conversation.command(ctx, said)) { Conversation.dropPartial(); return }
        Conversation.heard(said)
        if (Conversation.on) Conversation.sendNow()
    }

    private fun finish() {
        recognizer?.destroy()
        recognizer = null
        on = false
        loudness = 0f
        // The end beep has played by then.
        app?.let { a -> main.postDelayed({ if (!on) soundBack(a) }, 600) }
    }

    fun stop() {
        recognizer?.let { runCatching { it.cancel() } }
        tap?.close()
        tap = null
        if (recognizer != null) finish()
    }

    /** Undo the mute of the beeps, before anything is spoken or played. */
    fun soundBack(ctx: Context) {
        if (!muted) return
        muted = false
        audio(ctx)?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
    }

    private fun audio(ctx: Context) = ctx.getSystemService(AudioManager::class.java)
}

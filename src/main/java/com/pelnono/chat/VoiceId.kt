package com.pelnono.chat

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.sqrt

/**
 * VoiceId — who is speaking. Built on sherpa-onnx's speaker embedding: it turns
 * a voice into a small "fingerprint" and compares two fingerprints on the phone.
 *
 * When "only mine" is on, a voice is kept only if it sounds like the stored
 * sample. Off by default.
 */
object VoiceId {

    /** A recorded attempt: how alike, how long, kept or dropped. */
    class Check(val score: Float, val seconds: Float, val kept: Boolean)

    /** The last few judgements, newest first — so the test screen can show them live. */
    val recent: SnapshotStateList<Check> = mutableStateListOf()

    /** The sentence to read aloud when recording the sample. */
    const val READ_THIS = "The quick brown fox jumps over the lazy dog, and my voice is the one Ember listens to."

    /** Shown once a sample has been taken from heard speech. */
    const val RECORDED = "Your voice has been recorded so you can be identified. Check that the recording is good in Settings."

    private const val MODEL = "3dspeaker_speech_campplus_sv_en_voxceleb_16k.onnx"
    private const val MODEL_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/" +
            "speaker-recongition-models/$MODEL"

    /** The score a voice has to reach to be yours. Below it, it is kept out. */
    private const val SAME_VOICE = 0.30f

    /** The least speech, in seconds, worth keeping as the stored sample. */
    private const val SAMPLE_SECONDS = 1.5f

    /** Anything shorter is not enough speech to judge a voice by; let it through. */
    private const val TOO_SHORT_TO_JUDGE = 1.5f

    const val RATE = 16000

    /** True where the model can run — it needs Android 13. */
    val supported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    private val work = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Bumped when anything changes, so the screen redraws. */
    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    private fun setVersion(n: Int) { versionState.intValue = n }

    @Volatile private var downloading = false

    /** When set, no audio is asked for. */
    @Volatile var injectionOff = false

    // ---- files ----

    private fun dir(ctx: Context) = File(ctx.filesDir, "voice").apply { mkdirs() }
    fun sampleFile(ctx: Context) = File(dir(ctx), "my-voice.wav")
    private fun printFile(ctx: Context) = File(dir(ctx), "my-voice.print")
    private fun modelFile(ctx: Context) = File(dir(ctx), MODEL)
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("voice_id", Context.MODE_PRIVATE)

    fun hasSample(ctx: Context) = sampleFile(ctx).exists()
    fun onlyMine(ctx: Context) = prefs(ctx).getBoolean("only_mine", false)

    fun setOnlyMine(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("only_mine", on).apply()
        setVersion(version + 1)
    }

    /** Fetch the model the first time it is needed. */
    fun prepare(ctx: Context) {
        if (!supported || downloading || modelFile(ctx).exists()) return
        downloading = true
        val app = ctx.applicationContext
        Thread {
            val dest = File(dir(app), "$MODEL.part")
            val err = runCatching {
                val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000; readTimeout = 60_000
                }
                if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
                conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it, 64 * 1024) } }
                if (!dest.renameTo(modelFile(app))) throw Exception("rename")
            }
            if (err.isFailure) dest.delete()
            downloading = false
            main.post { setVersion(version + 1) }
        }.start()
    }

    /** Whether heard audio should be handed to [judge]. */
    fun wantsAudio(ctx: Context): Boolean {
        if (!supported || injectionOff) return false
        if (!modelFile(ctx).exists()) { prepare(ctx); return false }
        return !hasSample(ctx) || onlyMine(ctx)
    }

    /**
     * Decide, on the worker thread, whether a heard window should be kept.
     * Calls back on the main thread.
     */
    fun judge(ctx: Context, audio: ShortArray, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext
        work.execute {
            val keep = runCatching { decide(app, audio) }.getOrDefault(true)
            main.post { done(keep) }
        }
    }

    private fun decide(ctx: Context, audio: ShortArray): Boolean {
        // The same speech-only cut as enrolment, so the length measured is speech.
        val speech = speechOnly(audio)
        val seconds = speech.size / RATE.toFloat()

        // Heard speech turns into the sample, without it being asked for — but
        // only when there is enough of it.
        if (!hasSample(ctx)) {
            if (seconds >= SAMPLE_SECONDS) {
                saveSample(ctx, speech)
                main.post { Toast.makeText(ctx, tr(RECORDED), Toast.LENGTH_LONG).show() }
            }
            // No sample yet to tell yours from anyone's: let the voice through.
            return true
        }
        if (!onlyMine(ctx)) return true

        // A word is not enough of a voice to judge by: keep it.
        if (seconds < TOO_SHORT_TO_JUDGE) return true

        val mine = samplePrint(ctx) ?: return true
        val heard = SpeakerEngine.embed(modelFile(ctx).path, floats(speech), RATE) ?: return true
        val score = cosine(mine, heard)

        // Shows the decision in the device log.
        Log.i("VoiceId", "voice match $score (needs $SAME_VOICE)")

        val keep = score >= SAME_VOICE
        main.post {
            recent.add(0, Check(score, seconds, keep))
            while (recent.size > 8) recent.removeAt(recent.lastIndex)
        }
        return keep
    }

    /** Make [speech] the stored sample, dropping the print made from the old one. */
    fun saveSample(ctx: Context, speech: ShortArray) {
        writeWav(sampleFile(ctx), speech)
        printFile(ctx).delete()
        samplePrint(ctx)            // reduce it now, rather than on the next window
        main.post { setVersion(version + 1) }
    }

    fun deleteSample(ctx: Context) {
        sampleFile(ctx).delete(); printFile(ctx).delete()
        setVersion(version + 1)
    }

    // ---- the print of the stored voice, kept so it is computed only once ----

    private fun samplePrint(ctx: Context): FloatArray? {
        val f = printFile(ctx)
        if (f.exists()) runCatching {
            val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            return FloatArray(b.remaining() / 4) { b.float }
        }
        if (!modelFile(ctx).exists()) return null
        val pcm = readWav(sampleFile(ctx)) ?: return null
        val e = SpeakerEngine.embed(modelFile(ctx).path, floats(pcm), RATE) ?: return null
        val b = ByteBuffer.allocate(e.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        e.forEach { b.putFloat(it) }
        runCatching { f.writeBytes(b.array()) }
        return e
    }

    // ---- maths ----

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size) return 1f   // not the same model: can't compare, so let it through
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return if (na == 0.0 || nb == 0.0) 0f else (dot / sqrt(na * nb)).toFloat()
    }

    private fun floats(pcm: ShortArray) = FloatArray(pcm.size) { pcm[it] / 32768f }

    /**
     * Drop the quiet frames so a recording is speech rather than silence.
     *
     * A frame counts as speech when its level reaches 8% of the loudest frame,
     * but never less than an absolute floor of 250 in 16-bit counts, so a
     * recording's own noise floor cannot pass the gate.
     */
    fun speechOnly(pcm: ShortArray): ShortArray {
        val frame = 480                      // 30 ms at 16 kHz
        val n = pcm.size / frame
        if (n == 0) return ShortArray(0)
        val rms = FloatArray(n)
        for (f in 0 until n) {
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) sum += pcm[i].toDouble() * pcm[i]
            rms[f] = sqrt(sum / frame).toFloat()
        }
        // Relative to the loudest, but never below an absolute floor — see the KDoc.
        val gate = maxOf(250f, rms.max() * 0.08f)
        // Keep a frame if it is speech, and the neighbour on either side: cutting
        // at the instant speech stops would shave the tail off every word.
        val keep = BooleanArray(n) { rms[it] >= gate }
        val fringe = BooleanArray(n) { keep[it] || (it > 0 && keep[it - 1]) || (it < n - 1 && keep[it + 1]) }
        val out = ShortArray(fringe.count { it } * frame)
        var at = 0
        for (f in 0 until n) if (fringe[f]) {
            System.arraycopy(pcm, f * frame, out, at, frame); at += frame
        }
        return out
    }

    // ---- the stored sample, as a WAV ----

    private fun writeWav(f: File, pcm: ShortArray) {
        val data = pcm.size * 2
        val h = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        pcm.forEach { h.putShort(it) }
        f.writeBytes(h.array())
    }

    private fun readWav(f: File): ShortArray? = runCatching {
        val b = f.readBytes()
        if (b.size <= 44) return null
        val s = ByteBuffer.wrap(b, 44, b.size - 44).order(ByteOrder.LITTLE_ENDIAN)
        ShortArray(s.remaining() / 2) { s.short }
    }.getOrNull()

    // ---- the in-app recording from the settings screen ----

    /**
     * Record for [seconds] and store the result as the sample — which must hold
     * enough actual speech, not just a quiet room.
     */
    fun recordAgain(ctx: Context, seconds: Int, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext
        prepare(app)
        Thread {
            val ok = runCatching {
                val pcm = MicTap.recordFor(seconds) ?: return@runCatching false
                // Trim to the speech: what gets stored must be VOICE, or its print
                // is mostly the room and the sample matches nothing afterwards.
                val kept = speechOnly(pcm)
                if (kept.size < SAMPLE_SECONDS * RATE) return@runCatching false
                saveSample(app, kept)
                true
            }.getOrDefault(false)
            main.post { done(ok) }
        }.start()
    }
}

package com.pelnono.chat

import android.content.ContentValues
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Listen to a reply while it is still being made.
 *
 * Speaker writes the reply to disk one sentence at a time - one part per
 * sentence - and each part's PCM is appended to a growing buffer, which a
 * second AudioTrack drains as it grows. What has arrived can also be written
 * out as a WAV and saved as an MP3.
 */
object VoiceTrack {

    // ---- ONE reading at a time.

    // The message being read, or null.
    var id by mutableStateOf<String?>(null)
        private set

    var title by mutableStateOf("")
        private set

    // The start of the first sentence, for the reading strip.
    var words by mutableStateOf("")
        private set

    // The reading's amplitude envelope, rebuilt from the accumulated PCM as
    // each part arrives - cheap at this scale, and the shape only has to read at a glance.
    var wave by mutableStateOf<FloatArray?>(null)
        private set

    private var playingNow by mutableStateOf(false)

    var playing: Boolean
        get() = playingNow
        private set(v) {
            playingNow = v
            // Audio focus follows every change of playing, so each set must pair a take with a
            // give.
            if (v) AudioFocus.take(Speaker.context(), "player") else AudioFocus.give("player")
        }

    // True until the first sentence is ready to play.
    var making by mutableStateOf(false)
        private set

    // True while more sentences may still arrive.
    var growing by mutableStateOf(false)
        private set

    // Milliseconds written to the track so far.
    var position by mutableIntStateOf(0)
        private set

    var duration by mutableIntStateOf(0)
        private set

    // Why we are not playing, when we are not.
    var note by mutableStateOf("")
        private set

    // ---- the reading.

    // The whole reading as ONE PCM stream, grown as parts arrive.
    private var pcm = ByteArray(0)
    private var filled = 0          // bytes of pcm[] that hold audio
    private var rate = 22050
    private const val BARS = 96

    @Volatile
    private var session = 0        // bumped on every open and close; stale threads and posts check it

    @Volatile
    private var finished = false   // every sentence is down; filled is the real end

    @Volatile
    private var alive = false      // the playback loop is still running

    @Volatile
    private var at = 0             // byte offset in pcm[] of the next write to the track

    private var track: AudioTrack? = null
    private val render = Executors.newSingleThreadExecutor()
    private val play = Executors.newSingleThreadExecutor()

    private val main = Handler(Looper.getMainLooper())

    fun holds(messageId: String): Boolean = id == messageId

    // ---- opening one.
    //
    /** Start making and playing a reading. Returns false if there is nothing to
     *  read - the caller keeps its ordinary button in that case.
     *  voice is passed on to Speaker; null speaks with the default one. */
    fun open(ctx: Context, messageId: String, text: String, name: String = "", voice: String? = null): Boolean {
        // Ends any earlier reading first, so its render work and playback loop stop before this
        // one begins.
        close()
        Dictation.soundBack(ctx)

        val parts = Speaker.chunk(Speaker.clean(text), 380).filter { it.isNotBlank() }
        // Text that cleans to nothing, or only blank parts, yields false and changes no state.
        if (parts.isEmpty()) return false

        id = messageId
        title = name
        words = parts.first().take(80)
        making = true
        growing = true
        // Every post and loop from this reading compares against mySession, so a newer open or a
        // close silences them.
        val mySession = ++session
        // The directory is shared across readings, so leftover part files are removed first.
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs(); listFiles()?.forEach { if (it.name.startsWith("part-")) it.delete() } }

        render.execute {
            parts.forEachIndexed { i, sentence ->
                if (session != mySession) return@execute
                val wav = File(dir, "part-$i.wav")
                val latch = CountDownLatch(1)
                var ok = false
                val started = Speaker.toFile(sentence, wav, raw = true, voice = voice) { good ->
                    ok = good; latch.countDown()
                }
                // Waits for THIS sentence, then starts the next.
                if (!started) latch.countDown()
                else try { latch.await(60, TimeUnit.SECONDS) } catch (_: Throwable) {}
                // A timed-out wait leaves ok false, so that sentence counts as failed.
                if (session != mySession) return@execute
                if (!ok || !wav.exists()) {
                    // Nothing got as far as disk. Only a FAILURE of the FIRST sentence
                    // is final. A later one missing costs only that stretch; what
                    // already arrived plays on.
                    if (i == 0) {
                        main.post { if (session == mySession) { making = false; growing = false; note = "Couldn't make the audio."; id = null } }
                        return@execute
                    }
                    // A failed later sentence is skipped. Its neighbours join without a gap.
                    return@forEachIndexed
                }
                synchronized(this) { if (session != mySession) return@execute; append(wav) }
                wav.delete()   // the bytes are in the buffer now; do not hold the reading twice
                // Only the first part starts playback. Later parts only extend pcm[], and the
                // running loop picks them up.
                if (i == 0) main.post {
                    if (session != mySession) return@post
                    making = false
                    start()
                    ReadingPlayer.start(ctx)
                }
            }
            // From here on, filled is the true end, and the loop may stop once it reaches it.
            synchronized(this) { if (session == mySession) finished = true }
            main.post { if (session == mySession) growing = false }
        }
        return true
    }

    // ---- the growing buffer.

    // Append one part's audio to pcm[]; rebuild the visible end. Called from
    // the render thread only.
    private fun append(part: File) {
        val bytes = part.readBytes()
        // A part of 44 bytes or fewer is a header with no audio, so it adds nothing.
        if (bytes.size <= 44) return
        // rate: take it from the first real part's header; a part that disagrees is
        // resampled rather than dropped, so one odd sentence cannot cut the reading.
        val r = (bytes[24].toInt() and 0xff) or ((bytes[25].toInt() and 0xff) shl 8) or ((bytes[26].toInt() and 0xff) shl 16) or (((bytes[27].toInt() and 0xff) shl 24))
        // The first part is copied as it stands and fixes the rate; a later part whose header rate
        // differs but lies within 8000..48000 is resampled to that rate, so every byte of pcm[]
        // shares one rate.
        val body = if (filled == 0) bytes.copyOfRange(44, bytes.size)
        else if (r != rate && r in 8000..48000) resampled(bytes, 44, r, rate)
        else bytes.copyOfRange(44, bytes.size)
        // A header rate outside 8000..48000 keeps the current rate.
        if (filled == 0) rate = if (r in 8000..48000) r else rate

        // The buffer grows by doubling, and never to less than 256 KiB. With filled 200000, a
        // 100000-byte body and a 262144-byte buffer, it becomes 524288.
        if (filled + body.size > pcm.size) pcm = pcm.copyOf(max(filled + body.size, pcm.size * 2).coerceAtLeast(1024 * 256))
        body.copyInto(pcm, filled, 0, body.size)
        filled += body.size

        val peaks = peaksOf()
        val ms = msOf(filled)
        main.post { wave = peaks; duration = ms }
    }

    /**
     * Mono 16-bit PCM is 2 bytes per sample, so 44100 bytes at 22050 Hz is 1000 ms.
     */
    private fun msOf(bytes: Int) = if (rate > 0) (bytes.toLong() * 1000 / (rate * 2)).toInt() else 0

    // Linear resample from `from` to `to`. Only runs when one sentence's voice
    // came back at a different rate.
    private fun resampled(bytes: ByteArray, off: Int, from: Int, to: Int): ByteArray {
        val n = (bytes.size - off) / 2
        // The multiply is done in Long so a long part cannot overflow. 22050 samples going from
        // 22050 to 16000 Hz give 16000 samples.
        val out = ByteArray(((n.toLong() * to / from).toInt()) * 2)
        val outN = out.size / 2
        // Reads a little-endian signed 16-bit sample; toShort keeps the sign of the high byte.
        fun s(i: Int): Int { val v = (bytes[off + 2 * i].toInt() and 0xff) or (bytes[off + 2 * i + 1].toInt() shl 8); return v.toShort().toInt() }
        for (o in 0 until outN) {
            val src = o.toDouble() * from / to
            val i = src.toInt().coerceAtMost(n - 1)
            val frac = src - i
            // Interpolating between neighbours can round past the 16-bit range, hence the clamp.
            val v = (s(i) * (1 - frac) + s((i + 1).coerceAtMost(n - 1)) * frac).toInt().coerceIn(-32768, 32767)
            out[2 * o] = (v and 0xff).toByte(); out[2 * o + 1] = (v shr 8).toByte()
        }
        return out
    }

    // ---- the player: a second AudioTrack that drains pcm[].
    private fun start(fromByte: Int = 0) {
        val mySession = session
        track?.let { try { it.release() } catch (_: Throwable) {} }
        val bufferSize = max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bufferSize).setTransferMode(AudioTrack.MODE_STREAM).build()
        track = t
        at = fromByte - fromByte % 2   // sample-aligned, so an odd seek never shears the stream
        try { t.play() } catch (_: Throwable) {}
        playing = true
        alive = true
        // A reading newer than this session's must stop this thread's writes. It
        // would otherwise keep feeding a track that is about to be released.
        play.execute {
            val chunk = ByteArray(4096)
            while (session == mySession) {
                if (!playing) { Thread.sleep(40); continue }
                // Reads filled once, so this pass works against one fixed end while the render
                // thread keeps appending.
                val buf: ByteArray; val have: Int; val from: Int
                synchronized(this) { buf = pcm; have = filled; from = at }
                if (from < have) {
                    val n = min(chunk.size, have - from)
                    buf.copyInto(chunk, 0, from, from + n)
                    val wrote = try { t.write(chunk, 0, n) } catch (_: Throwable) { 0 }
                    // A failed or zero write leaves `at` unchanged and tries again after a short
                    // pause.
                    if (wrote <= 0) { Thread.sleep(20); continue }
                    at += wrote
                    val ms = msOf(at)
                    main.post { if (session == mySession) position = ms }
                } else if (finished) {
                    main.post { if (session == mySession) { playing = false; position = duration } }
                    alive = false
                    break
                } else {
                    // Waiting on the next sentence.
                    Thread.sleep(40)
                }
            }
        }
    }

    fun toggle() {
        val t = track ?: return
        if (playing) { try { t.pause() } catch (_: Throwable) {}; playing = false }
        else {
            // If the loop finished (it ran to the grown end and stopped) there is
            // nothing to resume. Start a fresh pass from where it stood, or from the top.
            if (!alive) { start(if (at < filled) at else 0); return }
            try { t.play() } catch (_: Throwable) {}; playing = true
        }
    }

    /** Move to a point along the reading, clamped to what has been made so far. */
    fun seekTo(ms: Int) {
        // Converts ms to a byte offset, clamped to what exists. For example, 1500 ms at 22050 Hz
        // is 66150 bytes.
        val byte = (max(ms, 0).toLong() * rate * 2 / 1000).toInt().coerceIn(0, filled)
        // If the loop ended, a fresh track has to start - a seek that only moved a
        // value never played a sample.
        if (!alive) { start(byte); return }
        val t = track ?: return
        val wasPlaying = playing
        // The flush drops audio the track had already queued, so the new position is heard at
        // once.
        try { t.pause(); t.flush(); if (wasPlaying) t.play() } catch (_: Throwable) {}
        at = byte - byte % 2
        position = msOf(at)
    }

    fun close() {
        // Stop any reading and reset the player.
        session++              // ends the playback loop and stops new parts
        synchronized(this) { finished = false }; alive = false
        try { track?.pause() } catch (_: Throwable) {}
        try { track?.flush() } catch (_: Throwable) {}
        try { track?.release() } catch (_: Throwable) {}
        track = null
        playing = false; making = false; growing = false
        position = 0; duration = 0
        wave = null; synchronized(this) { pcm = ByteArray(0); filled = 0 }; at = 0; id = null
        note = ""
    }

    // ---- the mp3: what arrived, saved to Downloads.
    fun saveMp3(ctx: Context): String {
        if (filled <= 0) return "Nothing to save yet."
        if (!Mp3.available) return "This build can't write MP3s."
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs() }
        // A WAV of what arrived; the MP3 encoder reads a WAV.
        val wav = File(dir, "reading.wav")
        try {
            DataOutputStream(FileOutputStream(wav).buffered()).use { o ->
                val data = filled
                // RIFF size is 36 plus data. The fmt chunk is 16 bytes: PCM format 1, one channel,
                // byte rate of rate*2, block align 2, 16 bits.
                o.writeBytes("RIFF"); o.writeLe32(36 + data); o.writeBytes("WAVE")
                o.writeBytes("fmt "); o.writeLe32(16); o.writeLe16(1); o.writeLe16(1)
                o.writeLe32(rate); o.writeLe32(rate * 2); o.writeLe16(2); o.writeLe16(16)
                o.writeBytes("data"); o.writeLe32(data); o.write(pcm, 0, data)
            }
        } catch (_: Throwable) { return "Couldn't make the file." }
        val mp = File(dir, "reading.mp3")
        if (Mp3.encode(wav, mp, rate) == null) return "Couldn't make the MP3."
        // Keeps only letters, digits, space, underscore and hyphen. It falls back to the default
        // name when nothing is left.
        val base = (title.ifBlank { "Ember reply" }).take(40).replace(Regex("[^A-Za-z0-9 _-]"), "").trim().ifBlank { "Ember reply" }
        val name = "$base.mp3"
        return if (saveToDownloads(ctx, mp, name)) String.format(tr("Saved to Downloads/ember/audio as %s"), name)
               else "Couldn't save it to Downloads."
    }

    private fun DataOutputStream.writeLe32(v: Int) { write(v and 0xff); write((v shr 8) and 0xff); write((v shr 16) and 0xff); write((v shr 24) and 0xff) }
    private fun DataOutputStream.writeLe16(v: Int) { write(v and 0xff); write((v shr 8) and 0xff) }

    private fun saveToDownloads(ctx: Context, file: File, name: String): Boolean = try {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/ember/audio")
        }
        // A null from insert or openOutputStream reports failure rather than throwing.
        ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)?.let { uri ->
            ctx.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) }; true } ?: false
        } ?: false
    } catch (_: Throwable) { false }

    // ---- envelope from the bytes made so far.
    private fun peaksOf(): FloatArray {
        val nSamples = filled / 2
        if (nSamples <= 0) return FloatArray(BARS)
        // With fewer samples than BARS, per is 1, and bars past the end stay at zero.
        val per = max(nSamples / BARS, 1)
        val out = FloatArray(BARS)
        for (i in 0 until BARS) {
            var peak = 0
            val s = i * per
            val e = min(s + per, nSamples)
            // every 8th sample: enough to find the loud bits without touching every one of them
            var k = s
            while (k < e) {
                val hi = pcm[2 * k + 1].toInt()
                val v = (hi shl 8) or (pcm[2 * k].toInt() and 0xff)
                val a = (v.toShort().toInt()).let { if (it < 0) -it else it }
                if (a > peak) peak = a
                k += 8
            }
            out[i] = (peak / 32768f).coerceIn(0f, 1f)
        }
        // Bars are scaled to the loudest one. The 0.01 floor avoids dividing by near zero, and
        // 0.04 keeps silent bars visible.
        val mx = max(out.max(), 0.01f)
        return FloatArray(BARS) { (out[it] / mx).coerceIn(0.04f, 1f) }
    }
}

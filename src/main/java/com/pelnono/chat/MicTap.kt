package com.pelnono.chat

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor

/**
 * Single mic holder. Duplicates 16 kHz mono PCM to the active session pipe
 * and keeps a rolling 30 s buffer of samples.
 */
class MicTap private constructor(private val rec: AudioRecord) {
    /**
     * Null means no session, or the session pipe failed with something other than EAGAIN; samples
     * then only go to the ring buffer.
     */
    @Volatile private var out: FileDescriptor? = null
    private var pipe: Array<ParcelFileDescriptor>? = null
    private val keep = ShortArray(16000 * 30)
    private var total = 0L
    private var sessionStart = 0L
    @Volatile private var running = true
    private val thread = Thread {
        val buf = ShortArray(1600) // 100 ms
        val bytes = ByteArray(buf.size * 2)
        while (running) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) continue
            for (i in 0 until n) {
                // 16-bit little-endian PCM, low byte first.
                bytes[i * 2] = buf[i].toByte()
                bytes[i * 2 + 1] = (buf[i].toInt() shr 8).toByte()
            }
            // Inside the thread lambda `this` is the MicTap instance, so this lock is the same one
            // the @Synchronized methods hold.
            synchronized(this) {
                // total only grows, so the slot is its position modulo 480000 (30 s at 16 kHz) and
                // the oldest samples are overwritten.
                for (i in 0 until n) keep[((total + i) % keep.size).toInt()] = buf[i]
                total += n
                // An error other than EAGAIN, such as the reader closing its end, detaches the
                // pipe for good.
                out?.let { fd ->
                    runCatching {
                        var off = 0
                        while (off < n * 2) { // nonblocking pipe: on EAGAIN the rest of this chunk is dropped
                            val w = Os.write(fd, bytes, off, n * 2 - off)
                            if (w <= 0) break
                            off += w
                        }
                    }.onFailure { if (it !is ErrnoException || it.errno != OsConstants.EAGAIN) out = null }
                }
            }
        }
    }.apply { isDaemon = true; name = "MicTap" }

    init { rec.startRecording(); thread.start() }

    /** Fresh pipe for a session; closes the previous one. Returns the read end. */
    @Synchronized fun newSession(): ParcelFileDescriptor? {
        closePipe()
        return runCatching {
            val p = ParcelFileDescriptor.createPipe()
            val w = p[1].fileDescriptor // O_NONBLOCK so writes never block the capture loop
            Os.fcntlInt(w, OsConstants.F_SETFL, Os.fcntlInt(w, OsConstants.F_GETFL, 0) or OsConstants.O_NONBLOCK)
            // sessionStart is taken under the same lock that writes samples, so sessionAudio() and
            // the pipe start at the same sample.
            pipe = p; sessionStart = total; out = w
            p[0]
        }.getOrNull()
    }

    /** Snapshot everything since newSession() (at most 30 s) as samples. */
    @Synchronized fun sessionAudio(): ShortArray {
        // Clamped to the ring's span. For example, total 600000 with sessionStart 0 gives from
        // 120000, so 480000 samples are returned.
        val from = maxOf(sessionStart, total - keep.size)
        return ShortArray((total - from).toInt()) { keep[((from + it) % keep.size).toInt()] }
    }

    /** sessionAudio() plus a reset point, so a following phrase doesn't re-include
     *  this one. Atomic: nothing captured between the two calls is dropped. */
    @Synchronized fun takePhrase(): ShortArray =
        sessionAudio().also { sessionStart = total }

    @Synchronized private fun closePipe() {
        out = null
        pipe?.forEach { runCatching { it.close() } }
        pipe = null
    }

    fun close() {
        // stop() should end a blocked read() so the loop can see running = false; the join waits
        // at most 500 ms.
        running = false; closePipe()
        runCatching { rec.stop() }; runCatching { thread.join(500) }; rec.release()
    }

    companion object {
        private fun recorder(): AudioRecord? = runCatching {
            // At least 32000 bytes, which is 1 s of 16-bit mono at 16 kHz.
            val need = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(need, 16_000 * 2))
                .let { if (it.state != AudioRecord.STATE_INITIALIZED) { it.release(); null } else it }
        }.getOrNull()

        /**
         * If startRecording or the thread start throws, the recorder is released here.
         */
        fun open(): MicTap? { val r = recorder() ?: return null; return runCatching { MicTap(r) }.getOrElse { r.release(); null } }

        /** Self-contained recording of up to [seconds] seconds. */
        fun recordFor(seconds: Int): ShortArray? {
            val rec = recorder() ?: return null
            try {
                rec.startRecording()
                val out = ShortArray(16_000 * seconds)
                var at = 0
                // Stops early on a read error; the copyOf on the next line trims the result to the
                // samples actually read.
                while (at < out.size) { val n = rec.read(out, at, out.size - at); if (n <= 0) break; at += n }
                return out.copyOf(at)
            } finally { runCatching { rec.stop() }; rec.release() }
        }
    }
}

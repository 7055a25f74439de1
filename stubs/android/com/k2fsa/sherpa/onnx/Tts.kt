// Stand-in for sherpa-onnx's Kotlin TTS API (com.k2fsa.sherpa.onnx, shipped by k2-fsa as sources plus
// JNI libraries, served by no registry). Only the members KokoroVoice calls. It loads no model: it
// checks the model files are there, as the native loader does, and "speaks" a tone per character of
// the text (pitch from the character and the speaker id, length from the speed), so the audio follows
// what it is given.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.sin

data class OfflineTtsKokoroModelConfig(
    var model: String = "", var voices: String = "", var tokens: String = "", var dataDir: String = "",
)

data class OfflineTtsModelConfig(
    var kokoro: OfflineTtsKokoroModelConfig = OfflineTtsKokoroModelConfig(),
    var numThreads: Int = 1, var debug: Boolean = false, var provider: String = "cpu",
)

data class OfflineTtsConfig(var model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int) {
    /** 16-bit mono WAV. */
    fun save(filename: String): Boolean = runCatching {
        RandomAccessFile(filename, "rw").use { f ->
            f.setLength(0)
            fun le(v: Int, n: Int) { for (i in 0 until n) f.write((v shr (8 * i)) and 0xff) }
            f.writeBytes("RIFF"); le(36 + samples.size * 2, 4); f.writeBytes("WAVEfmt ")
            le(16, 4); le(1, 2); le(1, 2); le(sampleRate, 4); le(sampleRate * 2, 4); le(2, 2); le(16, 2)
            f.writeBytes("data"); le(samples.size * 2, 4)
            val b = ByteArray(samples.size * 2)
            samples.forEachIndexed { i, s -> val v = (s.coerceIn(-1f, 1f) * 32767).toInt(); b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
            f.write(b)
        }
    }.isSuccess
}

class OfflineTts(assetManager: AssetManager? = null, var config: OfflineTtsConfig) {
    init {
        val k = config.model.kokoro
        for (p in listOf(k.model, k.voices, k.tokens)) if (!File(p).exists()) throw FileNotFoundException(p)
    }

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val rate = 24000
        val per = (rate * 0.06f / speed.coerceAtLeast(0.1f)).toInt()
        val out = FloatArray(text.length * per)
        text.forEachIndexed { i, c ->
            if (c.isWhitespace()) return@forEachIndexed
            val hz = 120.0 + sid * 15 + (c.code % 40) * 8
            for (j in 0 until per) out[i * per + j] = (0.3 * sin(2 * PI * hz * j / rate)).toFloat()
        }
        return GeneratedAudio(out, rate)
    }

    fun release() {}
}

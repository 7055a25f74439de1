// Stand-in for sherpa-onnx's Kotlin speaker-embedding API (com.k2fsa.sherpa.onnx, shipped by k2-fsa as
// sources plus JNI libraries, served by no registry). Only the members SpeakerEngine calls. It runs no
// network: the "embedding" is the voice's spectral profile, the log energy in 32 even bands from 80 Hz
// to 4 kHz averaged over the recording, centred and scaled to length 1. So the same recording gives the
// same embedding and a voice of another pitch and timbre a different one. Like the native loader, it
// fails when the model file is not there.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

data class SpeakerEmbeddingExtractorConfig(
    val model: String, var numThreads: Int = 1, var debug: Boolean = false, var provider: String = "cpu",
)

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var rate = 16000
    internal var finished = false
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples; rate = sampleRate }
    fun inputFinished() { finished = true }
    fun release() {}
}

class SpeakerEmbeddingExtractor(assetManager: AssetManager? = null, config: SpeakerEmbeddingExtractorConfig) {
    init { if (!File(config.model).exists()) throw FileNotFoundException(config.model) }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.finished && stream.samples.size >= FRAME

    fun compute(stream: OnlineStream): FloatArray {
        val x = stream.samples
        val bands = 32
        val edges = DoubleArray(bands + 1) { 80.0 + (4000.0 - 80.0) * it / bands }
        val energy = DoubleArray(bands)
        val c = DoubleArray(FRAME) { cos(2 * PI * it / FRAME) }
        val s = DoubleArray(FRAME) { sin(2 * PI * it / FRAME) }
        val w = DoubleArray(FRAME) { 0.5 - 0.5 * c[it] }
        var at = 0
        while (at + FRAME <= x.size) {
            for (k in 1 until FRAME / 2) {
                val hz = k * stream.rate.toDouble() / FRAME
                val b = edges.indexOfFirst { it > hz } - 1
                if (b !in 0 until bands) continue
                var re = 0.0; var im = 0.0
                for (n in 0 until FRAME) {
                    val v = x[at + n] * w[n]
                    re += v * c[k * n % FRAME]; im -= v * s[k * n % FRAME]
                }
                energy[b] += re * re + im * im
            }
            at += FRAME
        }
        val logs = DoubleArray(bands) { ln(energy[it] + 1e-9) }
        val mean = logs.average()
        val len = sqrt(logs.sumOf { (it - mean) * (it - mean) }).takeIf { it > 0 } ?: 1.0
        return FloatArray(bands) { ((logs[it] - mean) / len).toFloat() }
    }

    fun release() {}

    private companion object { const val FRAME = 512 }
}

package com.pelnono.chat

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

/** On-device speaker-embedding extraction (sherpa-onnx). The extractor is cached
 *  per model path and rebuilt when a different model is asked for. */
object SpeakerEngine {
    const val AVAILABLE = true

    private var extractor: SpeakerEmbeddingExtractor? = null
    private var loaded = ""

    /** Embed a mono float window with the given model → fingerprint, or null on failure. */
    fun embed(model: String, samples: FloatArray, rate: Int): FloatArray? = synchronized(this) {
        runCatching {
            // The cached extractor is reused only for the same model path. Otherwise the old one
            // is released before the new one is built.
            val ex = extractor?.takeIf { loaded == model } ?: run {
                extractor?.release(); extractor = null; loaded = ""
                SpeakerEmbeddingExtractor(
                    null,
                    SpeakerEmbeddingExtractorConfig(model, numThreads = 2, debug = false, provider = "cpu")
                ).also { extractor = it; loaded = model }
            }
            val stream = ex.createStream()
            try {
                stream.acceptWaveform(samples, rate)
                stream.inputFinished()
                // Null when the stream is not ready. runCatching also turns any load or compute
                // exception into null.
                if (ex.isReady(stream)) ex.compute(stream) else null
            } finally {
                // Runs on every path, including a failed compute.
                stream.release()
            }
        }.getOrNull()
    }

    fun release() = synchronized(this) {
        extractor?.release(); extractor = null; loaded = ""
    }
}

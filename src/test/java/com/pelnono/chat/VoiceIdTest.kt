/*
 * Drives VoiceId against 1000 bytes served as its speaker model from a temp folder, with
 * FileServer mapped as github.com. The first wantsAudio starts the model fetch. The first voice
 * judged is kept as the sample. With only-mine on, the same voice scores 1 and a different voice
 * is rejected. After each test, the server and folder are removed and the sample and only-mine
 * setting are reset.
 */
package com.pelnono.chat

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceIdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Files.createTempDirectory("models").toFile()
    private val server = FileServer(root)

    /**
     * Clearing the sample and only-mine means the next test starts with no voice enrolled.
     */
    @After fun stop() { server.close(); root.deleteRecursively(); VoiceId.deleteSample(app); VoiceId.setOnlyMine(app, false) }

    /** Two seconds of a voiced sound: harmonics of [f0], each [fall] times weaker than the one below. */
    private fun voice(f0: Double, fall: Double) = ShortArray(VoiceId.RATE * 2) { i ->
        var v = 0.0; var a = 1.0; var k = 1
        // Adds harmonics below 4 kHz: at 110 Hz that is k = 1..36 (37 × 110 = 4070 stops it), each
        // 0.8 times the one before.
        while (k * f0 < 4000) { v += a * sin(2 * PI * k * f0 * i / VoiceId.RATE); a *= fall; k++ }
        (v * 6000).toInt().coerceIn(-32768, 32767).toShort()
    }

    /**
     * Waits up to 20 s, idling the main looper every 10 ms so callbacks posted there can run.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun judged(audio: ShortArray): Boolean {
        var kept: Boolean? = null
        VoiceId.judge(app, audio) { kept = it }
        until { kept != null }
        // If judge never answered before the wait ended, kept is still null and the !! fails the
        // test.
        return kept!!
    }

    @Test fun theFirstVoiceHeardIsEnrolledAndKnownAgain() {
        File(root, "k2-fsa/sherpa-onnx/releases/download/speaker-recongition-models/3dspeaker_speech_campplus_sv_en_voxceleb_16k.onnx")
            .apply { parentFile.mkdirs(); writeBytes(ByteArray(1000) { it.toByte() }) }
        LoopbackHosts.map("github.com", server.port)
        VoiceId.injectionOff = false
        assertFalse(VoiceId.wantsAudio(app)) // fetches the model first
        until { VoiceId.wantsAudio(app) }

        val me = voice(110.0, 0.8)
        assertTrue(judged(me))
        assertTrue(VoiceId.hasSample(app))

        VoiceId.setOnlyMine(app, true)
        assertTrue(judged(me))
        // Judging the enrolled voice against itself is expected to score 1 within 0.001.
        assertEquals(1f, VoiceId.recent.first().score, 0.001f)
        assertFalse(judged(voice(235.0, 1.0)))
    }
}

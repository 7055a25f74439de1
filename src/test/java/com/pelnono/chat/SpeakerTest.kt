/*
 * Tests Speaker reading replies aloud, through the phone's TextToSpeech engine under Robolectric
 * and through the VoiceService process. phoneVoice installs an engine, runs Speaker.init, pulls
 * its private tts field by reflection and fires the init callback so speech can begin. Speaker
 * keeps state between tests, such as useKokoro and speakingId, so each test sets useKokoro itself.
 */
package com.pelnono.chat

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

/** The phone's own engine, as Speaker.init made it (it keeps one for the process). */
@Suppress("DEPRECATION") // addResolveInfoForIntent is how Robolectric is told an engine is installed
fun phoneVoice(): TextToSpeech {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric reports no TTS engine unless some service resolves for this intent, and the
    // default locale must also be marked available.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.google.android.tts"; name = "Engine" } })
    ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
    Speaker.init(app)
    // Reads the private field named "tts" by reflection, so renaming that field breaks every test
    // here.
    val tts = Speaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Speaker) as TextToSpeech
    // Robolectric never calls onInit on its own; signalling SUCCESS and then idling the main
    // looper runs whatever the callback posted.
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idle()
    return tts
}

@RunWith(RobolectricTestRunner::class)
class SpeakerTest {
    @Test fun aReplyIsSpokenInThePhonesVoiceAndStopsOnStop() {
        val tts = phoneVoice()
        Speaker.useKokoro = false
        Speaker.speak("m1", "**Hello** there. ```val x = 1``` See [the docs](https://x.example).")
        assertEquals("m1", Speaker.speakingId)
        // Markdown is stripped before speaking: the bold markers go, the fenced code becomes
        // "(code)", and the link keeps only its text.
        assertEquals("Hello there. (code) See the docs.", shadowOf(tts).lastSpokenText)
        Speaker.stop()
        assertTrue(shadowOf(tts).isStopped)
        assertNull(Speaker.speakingId)
    }

    @Test fun aLongReplyIsReadInChunksAndEndsAfterTheLast() {
        val tts = phoneVoice()
        val sentence = "This sentence is about forty characters. "
        // The sentence is 41 characters, so 20 repeats make 820; at 400 or fewer per part that
        // takes at least three parts, and the last three joined must reach 817 characters, leaving
        // room for 3 trimmed spaces.
        Speaker.speak("m2", sentence.repeat(20), withKokoro = false)
        val said = shadowOf(tts).spokenTextList.takeLast(3)
        assertTrue(said.all { it.length <= 400 } && said.joinToString(" ").length >= sentence.length * 20 - 3)
        assertEquals("m2", Speaker.speakingId)
        shadowOf(Looper.getMainLooper()).idle() // the engine says each part is done
        // speakingId is cleared only after the engine reports the last part done.
        assertNull(Speaker.speakingId)
    }

    @Test fun withTheNaturalVoiceInstalledTheVoiceProcessWritesTheReading() {
        val app = RuntimeEnvironment.getApplication()
        val tts = phoneVoice()
        // The test treats these three files in this directory as the installed natural voice;
        // their content is never read here as real model data.
        File(app.filesDir, "kokoro-en-v0_19").apply { mkdirs() }.let { d ->
            listOf("model.onnx", "voices.bin", "tokens.txt").forEach { File(d, it).writeText("x") }
        }
        val voice = Robolectric.buildService(VoiceService::class.java).create().get()
        // Binding to VoiceService is answered by the service instance built just above, so the
        // work runs in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VoiceService::class.java), voice.onBind(null))
        Speaker.useKokoro = true
        // Called after useKokoro is set so Speaker tries the natural voice again now that its
        // files exist.
        Speaker.retryKokoro()
        val wav = File(app.cacheDir, "part-0.wav")
        var written: Boolean? = null
        // toFile returns true when the work is accepted, and the result arrives later through the
        // callback, so the loop idles the main looper for up to 10 seconds.
        assertTrue(Speaker.toFile("Hello there.", wav) { written = it })
        val end = System.currentTimeMillis() + 10_000
        while (written == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(true, written)
        // A file starting with "RIFF" shows a WAV file was written, and the next check shows the
        // phone's engine did not write it.
        assertEquals("RIFF", String(wav.readBytes().copyOf(4)))
        assertNotEquals(wav, shadowOf(tts).lastSynthesizeToFile) // not the phone's voice
        Speaker.useKokoro = false
        KokoroVoice.uninstall(app)
    }
}

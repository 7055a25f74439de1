/*
 * Feeds Robolectric's speech recognizer shadow through Dictation and checks what lands in a
 * composer attached through Conversation. Partial words are written after the box's existing text
 * and replaced as recognition goes on. A final result settles them and stops dictation. An error
 * takes the partial words back out.
 */
package com.pelnono.chat

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Builds the results bundle that onResults and onPartialResults receive, holding a single
 * candidate.
 */
fun recognized(words: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val owner = Any()
    private var box = "Hi,"

    @Before fun composer() {
        VoiceId.injectionOff = true
        // The callbacks append to, read and overwrite box, so the asserts see exactly what
        // Dictation wrote.
        Conversation.attach(owner, { box = "$box $it".trim() }, {}, { box }, { box = it })
    }

    @After fun detach() { Conversation.detach(owner); Dictation.stop() }

    @Test fun dictatedWordsLandInTheComposer() {
        Dictation.start(app)
        assertTrue(Dictation.on)
        val heard = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        heard.triggerOnRmsChanged(4f)
        // An RMS of 4 comes out as a loudness of 0.5.
        assertEquals(0.5f, Dictation.loudness, 0.01f)
        heard.triggerOnPartialResults(recognized("what time"))
        assertEquals("Hi, what time", box)
        heard.triggerOnResults(recognized("what time is it"))
        assertEquals("Hi, what time is it", box)
        assertFalse(Dictation.on)
    }

    @Test fun aFailedRecognitionTakesThePartialBack() {
        Dictation.start(app)
        val heard = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        heard.triggerOnPartialResults(recognized("wha"))
        heard.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // The error removes the partial "wha", leaving the box as it was before dictation.
        assertEquals("Hi,", box)
        assertFalse(Dictation.on)
    }
}

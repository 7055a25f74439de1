/*
 * Drives ConversationLoop in a composition whose main clock only moves when the test moves it.
 * Replies already in the list when the loop starts count as read, so the loop stays listening. A
 * reply added later moves it to speaking. Dictation starts before the content, so the loop begins
 * in the listening phase. Conversation.end resets the shared conversation state after each test.
 */
package com.pelnono.chat

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationLoopTest {
    /**
     * JUnit applies order 0 outside order 1, so this rule is set up before the compose rule and
     * torn down after it.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @After fun end() = Conversation.end()

    @Test fun theLoopReadsTheNextUnreadReplyAloud() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        phoneVoice()
        VoiceId.injectionOff = true
        val replies = mutableStateListOf(Triple("t1", "An answer from before.", null as String?))
        Conversation.begin()
        Dictation.start(activity)
        // With auto-advance off, frames and effects run only inside advanceTimeBy, so each phase
        // check follows a known two seconds of clock.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                ConversationLoop(activity, replying = false, lastReply = { null }, newReplies = { replies.toList() },
                    listen = { Dictation.start(activity) })
            }
        }
        compose.mainClock.advanceTimeBy(2000)
        assertEquals(Conversation.Phase.LISTENING, Conversation.phase) // what was there counts as read

        replies += Triple("t2", "The **new** answer.", "Claude")
        compose.mainClock.advanceTimeBy(2000)
        // Speaking the new reply turns dictation off. The caption keeps the reply's text
        // unchanged, markdown included, together with its speaker, and the voice track holds the
        // reply's id.
        assertEquals(Conversation.Phase.SPEAKING, Conversation.phase)
        assertEquals("The **new** answer." to "Claude", Conversation.caption to Conversation.captionWho)
        assertTrue(VoiceTrack.holds("t2"))
        assertFalse(Dictation.on)
    }
}

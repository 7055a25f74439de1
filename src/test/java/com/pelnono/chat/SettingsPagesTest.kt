/*
 * Drives the Settings pages of MainActivity through the Compose test rule under Robolectric, with
 * one test per feature: the voice sample and the voice-only switch, a phone voice for an agent,
 * copying logins to and from a picked folder, the personal history, suggested replies, and several
 * API accounts. start builds the activity, registers the main-looper idling resource, shows its
 * content and then switches the screen to Settings on the requested page, so each test calls it
 * before touching nodes. Host names the app asks for are mapped to local servers: a file server
 * serving an empty folder before each test, and API servers inside some tests.
 */
package com.pelnono.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.speech.tts.Voice
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** The controls of the Settings pages, used from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is in place before the compose rule
     * starts and is removed after it ends.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application as the activity, so values set here are the ones the activity
     * reads, and values it saves can be checked here.
     */
    private val settings = ProviderSettings(app)
    // No update is published and no voice model either (the start and the voice page ask for them).
    private val files = FileServer(Files.createTempDirectory("none").toFile())

    /**
     * Both host names resolve to the empty file server's port for the whole test.
     */
    @Before fun hosts() { LoopbackHosts.map("updates.example", files.port); LoopbackHosts.map("github.com", files.port) }
    @After fun stop() = files.close()

    /** Starts the app and opens Settings on [page]. */
    private fun start(page: String): MainActivity {
        // setup() takes the activity through create, start and resume before the compose content
        // is set.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.setContent(activity.shownContent())
        // The page is set on the view model before the screen switch, so Settings opens on that
        // page.
        activity.vm.settingsStart = page
        // runOnIdle makes the switch on the main thread once compose is idle.
        compose.runOnIdle { activity.screen.value = "settings" }
        return activity
    }

    /**
     * Finds the toggle that has an ancestor with the title text, scrolls to it and taps it; the
     * lookup fails if no node or several nodes match.
     */
    private fun switch(title: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasText(title))).performScrollTo().performClick()

    @Test
    fun aVoiceSampleIsRecordedWithOnlyMyVoiceOnAndDeleted() {
        // The recorder reads a steady 150 Hz sine wave at amplitude 6000 out of 32767, and at
        // counts samples across reads so the wave stays continuous.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var at = 0
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // For example, at 0 gives 0, and a quarter period later, with at equal to
                // RATE/600, the value is 6000.
                for (i in 0 until size) audio[offset + i] = (sin(2 * PI * 150 * at++ / VoiceId.RATE) * 6000).toInt().toShort()
                return size
            }
        })
        // Granted before start, so the voice page finds the microphone allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start("voice")
        switch("Only listen to my voice")
        assertTrue(VoiceId.onlyMine(app))
        compose.onNodeWithText("Not recorded yet. The first sentence you say to Ember becomes your voice sample.").assertExists()
        compose.onNodeWithText("Record").performScrollTo().performClick()
        // The sample is not ready when the click returns, so this waits until it is stored.
        untilOnMainLooper("the sample") { VoiceId.hasSample(app) }
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        compose.onNodeWithText("Record").assertExists()
        assertFalse(VoiceId.hasSample(app))
        // Turns the setting back off after the test.
        VoiceId.setOnlyMine(app, false)
    }

    @Test
    fun anAgentIsGivenAPhoneVoiceAndTestedInIt() {
        // Two high-quality US voices, which the page lists as United States 1 and United States 2
        // in that order.
        listOf("voice-a", "voice-b").forEach { ShadowTextToSpeech.addVoice(Voice(it, Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())) }
        val tts = phoneVoice()
        // A reply read aloud first, so the agent already holds a voice before the page opens.
        Speaker.speak("r1", "Hello.", "stand-in") // a reply read aloud: the agent gets the first free voice
        start("voice")
        // Tapping the current voice, United States 1, opens the choice, and United States 2 picks
        // voice-b; Test then speaks with it under the id voice-test.
        compose.onNodeWithText("United States 1").performScrollTo().performClick()
        compose.onNodeWithText("United States 2").performClick()
        compose.onNodeWithText("Test").performScrollTo().performClick()
        assertEquals("voice-b", shadowOf(tts).currentVoice?.name)
        assertEquals("voice-test", Speaker.speakingId)
        // Stops speech so it does not carry into later tests.
        Speaker.stop()
    }

    @Test
    fun loginsAreCopiedAndBroughtBackFromAPickedFolder() {
        val documents = "com.android.externalstorage.documents"
        // Registers a documents provider under the external storage authority, so the tree URI
        // returned below resolves to it.
        Robolectric.setupContentProvider(DocumentsStandIn::class.java, documents)
        // Two values to copy; yourName is cleared after the copy, so bringing the logins back is
        // seen to restore "Ada".
        settings.setKey(Provider.OPENAI, "sk-1"); settings.yourName = "Ada"
        val activity = start("privacy")
        compose.onNodeWithText("Copy now").performClick()
        compose.onNodeWithText("Copied just now.").assertExists()
        settings.yourName = ""
        compose.onNodeWithText("Bring them back").performClick()
        // Bring them back asks for a folder through an activity result, and the intent must start
        // the picker at SettingsBackup.startAt().
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SettingsBackup.startAt(), asked.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))
        // Lets compose settle before the picker's result is delivered.
        compose.waitForIdle()
        // Answers the picker with the Documents folder on primary storage.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(documents, "primary:Documents")))
        compose.onNodeWithText("Brought back. Close Ember and open it again to use them.").assertExists()
        assertEquals("Ada", settings.yourName)
    }

    @Test
    fun thePersonalHistoryIsReadAndDeleted() {
        // Written before start, so the page shows the entry when it first loads.
        PersonalHistory.write("- Likes green tea")
        start("chats")
        compose.onNodeWithText("- Likes green tea").assertExists()
        compose.onNodeWithText("Delete all").performScrollTo().performClick()
        compose.onNodeWithText("Nothing yet. It fills in from your chats.").assertExists()
        // After deletion, read returns an empty string.
        assertEquals("", PersonalHistory.read())
    }

    @Test
    fun suggestedRepliesShowAboveTheBoxAndOneTappedFillsIt() = ApiServer().use { server ->
        answeredBy(server)
        val activity = start("chats")
        switch("Suggested replies")
        // Goes straight from Settings to the chat screen; the switch's value stays stored in the
        // settings.
        compose.runOnIdle { activity.screen.value = "chat" }
        compose.onNode(hasSetTextAction()).performTextInput("what's new?")
        compose.onNodeWithContentDescription("Send").performClick()
        // Waits until the reply to the suggestion request has been turned into exactly three
        // suggestions.
        untilOnMainLooper("three suggestions") { activity.vm.suggestions.size == 3 }
        // The stand-in answers the request by repeating it, so its first lines are the ideas.
        compose.onNodeWithText("<user>").performClick()
        // Tapping a suggestion puts its text into the chat draft.
        assertEquals("<user>", activity.vm.chatDraft)
    }

    @Test
    fun aTypedKeyAndANamedSecondAreListedAsAccountsAtOnceAndTheFirstPickedAgain() = ApiServer(listOf("gpt-5")).use { server ->
        LoopbackHosts.map("api.openai.com", server.port)
        // Makes this provider and model current, so vm.send uses them without anything being
        // picked on the page.
        settings.apply { setModels(Provider.OPENAI, listOf("gpt-5")); active = Provider.OPENAI; activeModel = "gpt-5" }
        val activity = start("models")
        val vm = activity.vm
        // Sends text through the view model, waits until it is no longer busy, and returns the key
        // of the last chat completions request, which shows which account answered.
        fun ask(text: String): String {
            compose.runOnIdle { vm.send(text) }
            untilOnMainLooper("the reply") { !vm.busy }
            return server.asked.last { it.path.endsWith("/chat/completions") }.key
        }
        compose.onNodeWithText("OpenAI API").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("API key")).performTextInput("sk-home")
        // The typed key shows at once as an account named from its last four characters.
        compose.onNodeWithText("OpenAI API …home").assertExists()
        compose.onNodeWithText("Add account").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction() and hasText("API key")).onLast().performTextInput("sk-work")
        compose.onNodeWithText("Add account").assertIsNotEnabled() // a name too
        compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Work")
        compose.onNodeWithText("Add account").performScrollTo().performClick()
        // The account just added is the one used for the next request.
        assertEquals("sk-work", ask("hi"))
        // The selectable control next to the home account's label; the unmerged tree is needed to
        // reach it apart from its row.
        val home = isSelectable() and hasAnySibling(hasText("OpenAI API …home"))
        compose.onNode(home, useUnmergedTree = true).assertIsNotSelected()
        compose.onNodeWithText("OpenAI API …home").performScrollTo().performClick()
        compose.onNode(home, useUnmergedTree = true).assertIsSelected()
        assertEquals("sk-home", ask("again"))
        // Opens the brand screen for gpt-5, where the chat is expected to name both accounts it
        // used, joined with a plus.
        vm.brandOpen = chatBrand("gpt-5")
        compose.runOnIdle { activity.screen.value = "brand" }
        untilOnMainLooper("the chat naming both accounts") { compose.onAllNodesWithText("Work + OpenAI API …home", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

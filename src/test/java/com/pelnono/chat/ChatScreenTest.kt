package com.pelnono.chat

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat screen against a custom server with the models alpha and beta: several agents in one chat,
 *  sending while a reply runs, and web-search sources. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var server: ApiServer
    private lateinit var activity: MainActivity

    @After fun stop() = server.close()

    /** The app's start with alpha answering; [pace] ms between the pieces of a streamed reply. */
    private fun start(pace: Long = 0): ChatViewModel {
        server = ApiServer(listOf("alpha", "beta"), pace)
        ProviderSettings(RuntimeEnvironment.getApplication()).apply {
            customUrl = server.url
            setModels(Provider.CUSTOM, listOf("alpha", "beta"))
            active = Provider.CUSTOM
            activeModel = "alpha"
        }
        LoopbackHosts.map("html.duckduckgo.com", server.port)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.setContent(activity.shownContent())
        return activity.vm
    }

    private fun ChatViewModel.replies() = messages.filter { it.role == "assistant" }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun aTickedAgentAnswersTooAndInADiscussionTheOneMadeFirstStartsAndReportsBack() {
        val vm = start()
        compose.onNodeWithContentDescription("Choose who answers").performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText("beta · Custom API")), useUnmergedTree = true).performClick()
        tap("Close")
        send("hello both")
        untilOnMainLooper("both replies") { !vm.busy && vm.replies().size == 2 }
        assertEquals(listOf("alpha", "beta"), vm.replies().map { it.model })

        compose.onNodeWithContentDescription("Choose who answers").performClick()
        tap("In turns")
        tap("beta") // under "Who answers first"
        tap("Discussion")
        compose.onNodeWithText("Who reports back").assertExists()
        tap("Close")
        send("where shall we camp?")
        untilOnMainLooper("the discussion") { !vm.busy && vm.replies().size == 5 }
        assertEquals(listOf("beta", "alpha", "beta"), vm.replies().drop(2).map { it.model })
    }

    @Test
    fun aMessageSentWhileAReplyRunsWaitsInSightAndIsAnsweredAfter() {
        val vm = start(pace = 600) // the first reply is still coming as the second message is sent
        send("first question")
        send("second question")
        compose.onNodeWithContentDescription("Stop").assertExists()
        compose.onNodeWithText("second question").assertExists()
        untilOnMainLooper("both replies") { idleMainLooperFor(700); vm.queued.isEmpty() && !vm.busy && vm.replies().size == 2 }
        assertEquals(listOf("first question", "second question").map { server.replyTo("alpha", it) }, vm.replies().map { it.text })
    }

    @Test
    fun aSearchedReplyOpensItsSourcesAndAnUnsearchedOneCanSearchTheWeb() {
        val vm = start()
        vm.updateWebSearchMode("always")
        send("who won the cup")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 }
        tap("Sources (3) ▾")
        tap("who won the cup, part 2")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        compose.onNodeWithText("Sources ▴").assertExists()

        vm.updateWebSearchMode("off")
        send("and who lost")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 2 }
        tap("Search the web")
        untilOnMainLooper("the searched reply") { !vm.busy && vm.replies().size == 3 }
        assertTrue(vm.replies().last().sources.isNotEmpty())
    }
}

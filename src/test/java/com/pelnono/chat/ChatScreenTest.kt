/*
 * Runs MainActivity's Compose chat screen against an ApiServer that serves alpha and beta, with
 * AwtOnMainLooperRule first so that composition shares Robolectric's main thread. start writes the
 * Custom settings before the activity is built, maps the DuckDuckGo HTML host to the same server,
 * registers MainLooperIdlingResource and returns the activity's view model. Each test acts through
 * the UI with send and tap, and waits with untilOnMainLooper on view-model state before asserting.
 * stop closes the server start opened, so every test calls start first.
 */
package com.pelnono.chat

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
        // pace sets the milliseconds between the pieces of a streamed reply.
        server = ApiServer(listOf("alpha", "beta"), pace)
        // The settings are written before the activity is built, so its view model starts on
        // Custom with alpha.
        ProviderSettings(RuntimeEnvironment.getApplication()).apply {
            customUrl = server.url
            setModels(Provider.CUSTOM, listOf("alpha", "beta"))
            active = Provider.CUSTOM
            activeModel = "alpha"
        }
        LoopbackHosts.map("html.duckduckgo.com", server.port)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Compose waits for queued main-looper work, where the view model posts its updates.
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.setContent(activity.shownContent())
        return activity.vm
    }

    private fun ChatViewModel.replies() = messages.filter { it.role == "assistant" }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Matches clickable text only and scrolls it into view first, since entries in sheets and
     * lists may be off screen.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun aTickedAgentAnswersTooAndInADiscussionTheOneMadeFirstStartsAndReportsBack() {
        val vm = start()
        compose.onNodeWithContentDescription("Choose who answers").performClick()
        // Ticks the toggle that sits beside the beta row. The unmerged tree is needed to reach the
        // toggle on its own.
        compose.onNode(isToggleable() and hasAnySibling(hasText("beta · Custom API")), useUnmergedTree = true).performClick()
        tap("Close")
        send("hello both")
        // Waits for two replies and for busy to clear, because the second agent answers after the
        // first.
        untilOnMainLooper("both replies") { !vm.busy && vm.replies().size == 2 }
        assertEquals(listOf("alpha", "beta"), vm.replies().map { it.model })

        compose.onNodeWithContentDescription("Choose who answers").performClick()
        tap("In turns")
        tap("beta") // under "Who answers first"
        tap("Discussion")
        compose.onNodeWithText("Who reports back").assertExists()
        tap("Close")
        send("where shall we camp?")
        // Five replies: the two from the first message plus three from the discussion.
        untilOnMainLooper("the discussion") { !vm.busy && vm.replies().size == 5 }
        // beta was put first, so it opens and reports back, with alpha speaking in between.
        assertEquals(listOf("beta", "alpha", "beta"), vm.replies().drop(2).map { it.model })
    }

    @Test
    fun aMessageSentWhileAReplyRunsWaitsInSightAndIsAnsweredAfter() {
        val vm = start(pace = 600) // the first reply is still coming as the second message is sent
        send("first question")
        send("second question")
        // Stop shows while the first reply is still streaming.
        compose.onNodeWithContentDescription("Stop").assertExists()
        // The queued message is visible before it is answered.
        compose.onNodeWithText("second question").assertExists()
        // Each check advances the main looper by 700 ms, enough for the next paced piece at 600
        // ms, until the queue is empty and both replies are in.
        untilOnMainLooper("both replies") { idleMainLooperFor(700); vm.queued.isEmpty() && !vm.busy && vm.replies().size == 2 }
        assertEquals(listOf("first question", "second question").map { server.replyTo("alpha", it) }, vm.replies().map { it.text })
    }

    @Test
    fun aReplyBranchesIntoANewChat() {
        val vm = start()
        send("hello")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 }
        val first = vm.currentChatId
        // Branching switches to a new chat, so the current chat id changes.
        compose.onNodeWithContentDescription("Branch into new chat").performClick()
        assertNotEquals(first, vm.currentChatId)
        // Leaving out markers, the branch holds just the reply it was made from.
        assertEquals(listOf(server.replyTo("alpha", "hello")), vm.messages.filter { !it.isMarker }.map { it.text })
        // The chat list updates in the background with a "Branched from" title.
        untilOnMainLooper("the branch listed") { vm.chatList.any { it.id == vm.currentChatId && it.title.startsWith("Branched from") } }
    }

    @Test
    fun anotherChatIsBroughtInAndAnsweredWithIt() {
        val vm = start()
        send("the sky is green")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 && vm.chatList.isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        // "New chat" is matched inside the popup menu only.
        compose.onNode(hasText("New chat") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Bring in another chat…").performClick()
        compose.onNodeWithText("Bring in a chat").assertExists()
        // Picks the first chat matching the earlier text in the dialog's list.
        compose.onAllNodes(hasText("the sky is green") and hasAnyAncestor(isDialog()))[0].performClick()
        // A 📎 "Brought in from" message marks the other chat being added to this one.
        untilOnMainLooper("the chat brought in") { vm.messages.any { it.text.startsWith("📎 Brought in from") } }
        send("what colour is the sky?")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 }
        val asked = server.asked.last { it.path.endsWith("/chat/completions") }.body
        // The request carries the brought-in chat, with the user's line prefixed "Me: ", as well
        // as the new question.
        assertTrue(asked.contains("Me: the sky is green") && asked.contains("what colour is the sky?"))
    }

    @Test
    fun aDateRangeFindsTheChatsOfThoseDays() {
        val vm = start()
        send("hello")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 && vm.chatList.isNotEmpty() }
        compose.onAllNodesWithContentDescription("Search chats")[0].performClick()
        fun pick(day: LocalDate) {
            compose.onNodeWithText("Filter by date").performClick()
            compose.onNodeWithText("Pick a day or a range").assertExists()
            // The day is found by its US-locale long date, matched as a substring of a clickable
            // label.
            compose.onNode(hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText("Show").performClick()
        }
        val today = LocalDate.now()
        pick(today)
        assertEquals(1, vm.visibleChats().size)
        compose.onNodeWithText("No chats on those dates.").assertDoesNotExist()
        compose.onNodeWithText("Clear date filter").performClick()
        // A different day in the same month, day 1 or day 2 when today is the 1st, so the chat
        // made today can't match.
        pick(today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1))
        compose.onNodeWithText("No chats on those dates.").assertExists()
    }

    @Test
    fun aSearchedReplyOpensItsSourcesAndAnUnsearchedOneCanSearchTheWeb() {
        val vm = start()
        vm.updateWebSearchMode("always")
        send("who won the cup")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 }
        // The folded header shows the source count.
        tap("Sources (3) ▾")
        tap("who won the cup, part 2")
        // Tapping a source opens it with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // The header now shows the unfolded form.
        compose.onNodeWithText("Sources ▴").assertExists()

        vm.updateWebSearchMode("off")
        send("and who lost")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 2 }
        // With search off, the reply offers "Search the web", which adds a third reply.
        tap("Search the web")
        untilOnMainLooper("the searched reply") { !vm.busy && vm.replies().size == 3 }
        // The added reply carries sources.
        assertTrue(vm.replies().last().sources.isNotEmpty())
    }

    @Test
    fun chatGptsCitedSourcesFoldOutUnderItsReplyAndTheAppSearchesNothingItself() = AuthServer().use { chatgpt ->
        LoopbackHosts.map("auth.openai.com", chatgpt.port)
        // Both the sign-in host and chatgpt.com are served by the same AuthServer.
        LoopbackHosts.map("chatgpt.com", chatgpt.port)
        // The titles and links that AuthServer returns as ChatGPT's cited sources.
        chatgpt.found += listOf("The final, minute by minute" to "https://news.example/final", "Every cup winner" to "https://sport.example/winners")
        // The saved tokens come from a refresh against AuthServer.
        Auth.save(RuntimeEnvironment.getApplication(), Auth.refresh(Auth.Tokens("", "", "signed-in", 0))) // signed in before the start
        val vm = start()
        // Runs once Compose is idle, switching to gpt-5 with search on before sending.
        compose.runOnIdle { vm.selectModel(ModelChoice(Provider.CHATGPT, "gpt-5")); vm.updateWebSearchMode("always") }
        send("who won the cup")
        untilOnMainLooper("the reply") { !vm.busy && vm.replies().size == 1 }
        assertEquals(chatgpt.replyTo("gpt-5", "who won the cup"), vm.replies().single().text)
        tap("Sources (2) ▾")
        tap("Every cup winner")
        // The tapped source opens its own link.
        assertEquals("https://sport.example/winners", shadowOf(activity).nextStartedActivity.dataString)
        // No request reached the HTML search path, so the app ran no search of its own.
        assertTrue(server.asked.none { it.path.startsWith("/html") })
    }
}

/*
 * Runs the view model's sign-in on a background thread while the test acts as the browser: it
 * takes the page URL from the started activity, requests it without following redirects, and calls
 * the loopback callback named in the Location header. AuthServer issues tokens for the code it is
 * given and also answers chats, so one test goes on to send a message and sign out. Another test
 * alters only the state parameter and checks that the callback is refused and no tokens are kept.
 */
package com.pelnono.chat

import androidx.activity.ComponentActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ChatGPT sign-in: the page opens, the browser comes back to the phone's loopback server, and
 *  the code is traded for tokens at the sign-in host (a stand-in). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens [url] as the browser would, without following a redirect. */
    private fun visit(url: String) = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }

    @Test
    fun signingInKeepsTheAccountsTokens() = AuthServer().use { auth ->
        LoopbackHosts.map("auth.openai.com", auth.port)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ChatViewModel(app)
        // runSignIn suspends until the callback arrives, so it is run under runBlocking on its own
        // thread while untilOnMainLooper keeps the main looper moving.
        thread { runBlocking { vm.runSignIn(app, activity) } }
        untilOnMainLooper("the sign-in page") { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity.data.toString()
        assertTrue(page, page.startsWith("https://auth.openai.com/oauth/authorize?"))
        // Because redirects are not followed, the Location header holds the loopback callback
        // address, carrying the code and state.
        val back = visit(page).getHeaderField("Location")
        var answered = 0
        // The callback request blocks until the app answers, so it runs on another thread;
        // answered stays 0 until then, and the wait covers both that and the tokens.
        thread { answered = visit(back).responseCode }
        untilOnMainLooper("the tokens") { vm.tokens != null && answered != 0 }
        assertEquals(200, answered)
        assertEquals(auth.account, vm.tokens!!.accountId)
        // The prefix comes from how AuthServer builds access tokens out of the code it received,
        // so it shows the code was actually traded.
        assertTrue(vm.tokens!!.access.startsWith("access-for-code-"))
        // Auth.load reads back what sign-in stored, so equality shows the tokens were persisted as
        // well as kept in memory.
        assertEquals(vm.tokens, Auth.load(app))
        assertEquals("", vm.signInStatus)
    }

    @Test
    fun aChatGptChatSendsWithTheTokensAndSignOutClearsThem() = AuthServer().use { auth ->
        LoopbackHosts.map("auth.openai.com", auth.port)
        // The chat host is mapped to the same AuthServer, so the ChatGPT model's request reaches
        // it carrying the tokens.
        LoopbackHosts.map("chatgpt.com", auth.port)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ChatViewModel(app)
        thread { runBlocking { vm.runSignIn(app, activity) } }
        untilOnMainLooper("the sign-in page") { shadowOf(activity).peekNextStartedActivity() != null }
        val back = visit(shadowOf(activity).nextStartedActivity.data.toString()).getHeaderField("Location")
        thread { visit(back).responseCode }
        untilOnMainLooper("the tokens") { vm.tokens != null }
        vm.selectModel(ModelChoice(Provider.CHATGPT, "gpt-5"))
        vm.send("hello there")
        untilOnMainLooper("the reply") { !vm.busy }
        assertEquals(auth.replyTo("gpt-5", "hello there"), vm.messages.last().text)
        assertEquals(false, vm.messages.last().error)

        // signOut clears both copies: the in-memory tokens and the stored ones read by Auth.load.
        vm.signOut()
        assertEquals(null, vm.tokens)
        assertEquals(null, Auth.load(app))
    }

    @Test
    fun aCallbackWithAnotherStateIsRefused() = AuthServer().use { auth ->
        LoopbackHosts.map("auth.openai.com", auth.port)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ChatViewModel(app)
        thread { runBlocking { vm.runSignIn(app, activity) } }
        untilOnMainLooper("the sign-in page") { shadowOf(activity).peekNextStartedActivity() != null }
        val back = visit(shadowOf(activity).nextStartedActivity.data.toString()).getHeaderField("Location")
        // The regex swaps only the state value and keeps the code, so the refusal can only come
        // from the state check.
        thread { visit(back.replace(Regex("state=[^&]*"), "state=someone-else")).responseCode }
        untilOnMainLooper("the refusal") { vm.signInStatus == "Sign-in state mismatch. Try again from the app." }
        assertEquals(null, vm.tokens)
    }
}

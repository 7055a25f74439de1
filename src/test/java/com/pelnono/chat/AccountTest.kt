/*
 * Robolectric tests run against a local AccountServer. Before each test, both the account host and
 * the chat-sync host are mapped to its loopback port, and the server is closed after the test. The
 * tests cover sign-in by mailed code and sign-out, signing out from the UI, a new device getting
 * the PC stored on the account, and chats syncing both ways with the account and a PC, including a
 * deletion. Background work is awaited by polling with untilOnMainLooper.
 */
package com.pelnono.chat

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Ember account (a stand-in on loopback): sign-in by emailed code, the PC kept on the
 *  account, and chats synced with the account and the PC. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
class AccountTest {
    /**
     * Order 0 makes AwtOnMainLooperRule the outer rule, wrapping the compose rule.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and port.
     */
    private val account = AccountServer()
    private val s = ProviderSettings(app)
    private val email = "sam@example.com"

    @Before fun map() {
        LoopbackHosts.map("service.example", account.port)
        LoopbackHosts.map("chat-sync.example", account.port)
    }

    @After fun stop() = account.close()

    /**
     * The code is read from what the server recorded as mailed; getValue throws if no code was
     * sent.
     */
    private fun signIn() {
        Account.askForCode(email)
        Account.verify(s, email, account.mailed.getValue(email), "Sam")
    }

    @Test fun anEmailedCodeSignsInAndSignOutForgetsTheAccount() {
        assertTrue(Account.askForCode(email))
        // A wrong code must fail with this exact message and leave the token empty.
        val wrong = runCatching { Account.verify(s, email, "000000", "Sam") }.exceptionOrNull()
        assertEquals("That code isn't right.", wrong?.message)
        assertEquals("", s.accountToken)
        Account.verify(s, email, account.mailed.getValue(email), "Sam")
        assertEquals("Sam", s.accountName)
        assertEquals(email, s.accountEmail)
        assertFalse(s.accountPaid)
        assertEquals("Sam", Account.refresh(s)?.username)
        // Every request the server saw must carry the tag EmberClient.app.
        assertTrue(account.asked.all { it.tag == EmberClient.app })
        // Once signed in, asking again for a code for the same address returns false.
        assertFalse(Account.askForCode(email))

        Account.signOut(s)
        assertEquals("", s.accountToken)
        assertEquals("", s.accountName)
        // Signing out must also end the session on the server, not only clear the stored fields.
        assertTrue(account.signedIn.isEmpty())
        assertNull(Account.refresh(s))
    }

    @Test fun theAccountPageShowsTheSignOutAtOnce() {
        signIn()
        // The real MainActivity is built, and its content is drawn in the compose rule so the test
        // can tap through the menu.
        compose.setContent(Robolectric.buildActivity(MainActivity::class.java).setup().get().shownContent())
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("My Ember account").performClick()
        compose.onNodeWithText("Sign out").performClick()
        // The clock is advanced 100 ms per poll until the email form is back.
        untilOnMainLooper("the email form") { compose.mainClock.advanceTimeBy(100); compose.onAllNodesWithText("Email me a code").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(account.signedIn.isEmpty())
    }

    @Test fun aNewDeviceGetsThePcKeptOnItsAccount() {
        signIn()
        s.desktopUrl = "mypc42"; s.setKey(Provider.DESKTOP, "code-1")
        // Constructing the view model alone is enough to store the PC on the account. A second
        // construction, with the PC cleared locally, must bring it back from the account.
        ChatViewModel(app)
        untilOnMainLooper("the PC on the account") { account.accounts.getValue(email).pc == ("mypc42" to "code-1") }

        s.desktopUrl = ""; s.setKey(Provider.DESKTOP, "")
        ChatViewModel(app)
        untilOnMainLooper("the PC back") { s.desktopUrl == "mypc42" }
        assertEquals("code-1", s.desktopKey())
    }

    /**
     * A second AccountServer, built with the PC key, plays the PC's side; use closes it when the
     * test ends.
     */
    @Test fun chatsReachTheAccountAndThePcAndADeletedOneIsForgotten() = AccountServer(pcKey = "code-1").use { pc ->
        signIn()
        s.syncChats = true; s.desktopUrl = "127.0.0.1:${pc.port}"; s.setKey(Provider.DESKTOP, "code-1")
        val now = System.currentTimeMillis()
        ChatStore.save(app, "mine", now, listOf(SavedMsg("m1", "user", "pack the tent", now, "", false, emptyList())))
        pc.chats["theirs"] = JSONObject().put("id", "theirs").put("createdAt", now).put("updatedAt", now).put("title", "From the PC")
            .put("messages", org.json.JSONArray().put(JSONObject().put("id", "p1").put("role", "user").put("text", "hello from the PC").put("time", now)))
        // The save is awaited before the view model is built, so the chat is there to sync.
        untilOnMainLooper("the saved chat") { ChatStore.load(app, "mine") != null }

        val vm = ChatViewModel(app)
        // The sync must push "mine" to both servers and pull "theirs" from the PC into the chat
        // list.
        untilOnMainLooper("the sync") { "mine" in pc.chats && "mine" in account.chats && vm.chatList.any { it.id == "theirs" } }
        assertEquals("pack the tent", account.chats.getValue("mine").getJSONArray("messages").getJSONObject(0).getString("text"))
        assertTrue("theirs" in account.chats)

        vm.deleteChat("mine")
        // The deletion must reach both servers, and the local copy must be gone as well.
        untilOnMainLooper("the deletion told") { "mine" !in pc.chats && "mine" !in account.chats }
        assertNull(ChatStore.load(app, "mine"))
    }
}

/*
 * Tests shell screens one composable at a time, each given the Robolectric activity as
 * LocalContext, against a local ApiServer whose answers the tests predict with
 * server.replyTo(model, text). Settings pages open on a chosen page through settingsStart, and
 * customVm points the Custom provider at that server so ask can run a full send-and-reply round
 * trip. ProviderSettings, the chosen language and Appearance.dark all outlive a single test, so
 * tearDown closes the server and undoes the language and look picks. The account test runs its own
 * AccountServer and closes it in a finally block.
 */
package com.pelnono.chat

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.registerIdlingResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings, the brand, new-chat and search screens, shown as AppShellContent shows them. */
@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These three names match the list customVm writes, and the first test waits for exactly three
     * fetched models, so the list and that count must change together.
     */
    private val server = ApiServer(listOf("stand-in", "grok-4", "deepseek-chat"))
    private lateinit var activity: ComponentActivity

    @Before fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        compose.registerIdlingResource(MainLooperIdlingResource)
    }

    @After fun tearDown() {
        // Undoes the language and dark picks so a later test does not find the screens in Spanish
        // or dark.
        server.close(); AppLanguage.choose(app, ""); Appearance.dark = false
    }

    /**
     * The activity is provided as LocalContext because the notification test reads the permission
     * request back from shadowOf(activity); with another context the request would not be seen
     * there.
     */
    private fun show(content: @Composable () -> Unit) =
        compose.setContent { CompositionLocalProvider(LocalContext provides activity) { content() } }

    private fun settings(vm: ChatViewModel, start: String) {
        // Set before show so the screen opens on that page; the tests use "models", "devices",
        // "personal" and "account".
        vm.settingsStart = start
        show { SettingsScreen(vm, false, {}, {}, {}, {}) }
    }

    /** A view model whose Custom API is the stand-in. */
    private fun customVm(): ChatViewModel {
        // Written before the view model is built, so the ChatViewModel created next already finds
        // the Custom address and its three models.
        ProviderSettings(app).apply { customUrl = server.url; setModels(Provider.CUSTOM, listOf("stand-in", "grok-4", "deepseek-chat")) }
        return ChatViewModel(app)
    }

    private fun ChatViewModel.ask(model: String, text: String) {
        // newChat comes first so each ask makes a chat of its own; the brand test counts on two
        // asks making two chats.
        newChat(); selectModel(ModelChoice(Provider.CUSTOM, model)); send(text)
        untilOnMainLooper("the reply") { !busy }
    }

    @Test fun theCustomApiSetInSettingsAnswersTheNextChat() {
        val vm = ChatViewModel(app)
        settings(vm, "models")
        compose.onNodeWithText("Custom API (OpenAI-compatible)").performScrollTo().performClick()
        // Typing alone stores the address, as the next assertion shows; no save button is pressed.
        compose.onNodeWithText("Address (base URL)").performScrollTo().performTextInput(server.url)
        assertEquals(server.url, ProviderSettings(app).customUrl)
        // The new address fetches the server's models and switches them on.
        untilOnMainLooper("the models") { ProviderSettings(app).models(Provider.CUSTOM).size == 3 }
        vm.ask("stand-in", "hello")
        assertEquals(server.replyTo("stand-in", "hello"), vm.messages.last().text)
    }

    @Test fun replyNotificationsStartTheWatcher() {
        settings(ChatViewModel(app), "devices")
        compose.onNodeWithText("Tell me when Claude answers").performScrollTo().performClick()
        assertTrue(ProviderSettings(app).notifyReplies)
        // One tap stores the flag, starts the ReplyWatcher service and asks for
        // POST_NOTIFICATIONS, and exactly one permission is requested.
        assertEquals(ReplyWatcher::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun theLanguagePickChangesTheWords() {
        settings(ChatViewModel(app), "personal")
        compose.onNodeWithText("Language").performClick()
        compose.onNodeWithText("Español").performClick()
        assertEquals("es", app.getSharedPreferences("language", 0).getString("code", ""))
        activity.onBackPressed() // up to the first page, drawn in the new words
        compose.onNodeWithText("Ajustes").assertExists()
        compose.onNodeWithText("IA y modelos").assertExists()
    }

    @Test fun theAppearancePickChangesTheLook() {
        settings(ChatViewModel(app), "personal")
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        assertTrue(Appearance.dark)
        assertEquals("dark", Appearance.mode(app))
    }

    @Test fun theAccountPageSignsInWithTheEmailedCodeAndShowsTheName() {
        val account = AccountServer()
        try {
            // AccountServer records each code it would have emailed in account.mailed, keyed by
            // address, which is how the test reads back the code to type.
            LoopbackHosts.map("service.example", account.port)
            // The name is set before the page opens; after sign-in the page is expected to show
            // "Sam", which is what the second wait looks for.
            val vm = ChatViewModel(app).apply { settings.yourName = "Sam" }
            settings(vm, "account")
            compose.onNodeWithText("Your email").performTextInput("sam@example.com")
            compose.onNodeWithText("Email me a code").performClick()
            // The code field only appears after the server answers, so each check first lets
            // Compose settle with waitForIdle before searching the nodes.
            untilOnMainLooper("the code field") { compose.waitForIdle(); compose.onAllNodesWithText("Code from your email").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Code from your email").performTextInput(account.mailed.getValue("sam@example.com"))
            compose.onNodeWithText("Sign in").performClick()
            untilOnMainLooper("the name") { compose.waitForIdle(); compose.onAllNodesWithText("Sam").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(ProviderSettings(app).accountToken.isNotBlank())
        } finally { account.close() }
    }

    @Test fun theBrandScreenListsItsChatsAndOpensOne() {
        val vm = customVm()
        vm.ask("grok-4", "one")
        vm.ask("deepseek-chat", "two")
        untilOnMainLooper("both chats listed") { vm.chatList.size == 2 }
        // Starting a fresh chat means neither listed chat is open, so the later wait proves that
        // tapping "one" opened it.
        vm.newChat()
        // With this brand open, only the chat asked with grok-4 ("one") is listed, and "two" from
        // deepseek-chat must be absent.
        vm.brandOpen = "Grok Chats"
        show { BrandChatsScreen(vm, vm.brandOpen, false, {}, { vm.openChat(it) }, { _, _ -> }, {}, {}) }
        compose.onNodeWithText("two").assertDoesNotExist()
        compose.onNodeWithText("one").performClick()
        untilOnMainLooper("the chat") { vm.messages.any { it.text == "one" } }
    }

    @Test fun aNewChatStartsWithThePickedModel() {
        val vm = customVm()
        show { NewChatScreen(vm, false, {}, onChooseModel = { vm.newChat(); vm.selectModel(it) }, onChooseList = {}, onChooseSettings = {}) }
        compose.onNodeWithText("Custom").performClick()
        vm.send("hi")
        untilOnMainLooper("the reply") { !vm.busy }
        assertEquals(server.replyTo("stand-in", "hi"), vm.messages.last().text)
    }

    @Test fun searchFindsAWordAndOpensTheChatAtIt() {
        val vm = customVm()
        vm.ask("stand-in", "pack the tent")
        val id = vm.currentChatId
        // The search runs only once ChatStore has the chat, so the lookup does not race the save.
        untilOnMainLooper("the save") { ChatStore.load(app, id) != null }
        vm.newChat()
        show { SearchScreen(vm, showMenu = false, onMenu = {}, onBack = {}, onOpenNative = { i, at -> vm.openChat(i, at) }, onOpenBridge = { _, _ -> }) }
        compose.onNode(hasSetTextAction()).performTextInput("tent")
        // chatHits fills some time after the text is typed, so the test waits for it rather than
        // checking straight away.
        untilOnMainLooper("the hit") { vm.chatHits.isNotEmpty() }
        compose.onNodeWithText("pack the tent").performClick()
        // onOpenNative hands the hit's position to openChat, which is what sets the scrollTarget
        // checked below.
        untilOnMainLooper("the chat") { vm.currentChatId == id }
        // Opened at a matching message, not at the chat's title.
        assertTrue("tent" in vm.messages.first { it.id == vm.scrollTarget }.text)
    }
}

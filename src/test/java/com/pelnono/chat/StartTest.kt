/*
 * Starts MainActivity under Robolectric and drives its shown content with the Compose test API,
 * covering the first screen, the menu routes, a settings switch, sending, the chat menu actions,
 * sharing and forwarding, the picture viewer, the update chip and the remote-chat intent extra.
 * Before each start, updates.example is mapped to a FileServer over an empty directory, since the
 * start asks for an update; one test maps it to an UpdateServer instead. twoChats gives the menu
 * tests two saved chats answered by the shared ApiServer, and stop closes both servers.
 */
package com.pelnono.chat

import android.content.Intent
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/** The app's start: MainActivity's content shown with the Compose test API. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    // No update is published (the start asks for one).
    private val updates = FileServer(Files.createTempDirectory("updates").toFile())
    // The AI server the local chats talk to.
    private val api = ApiServer(listOf("stand-in", "dall-e-3"))

    @Before fun noUpdate() = LoopbackHosts.map("updates.example", updates.port)
    @After fun stop() { updates.close(); api.close() }

    /**
     * Kept so a test can send a new intent to the running activity after start.
     */
    private lateinit var started: ActivityController<MainActivity>

    private fun start(intent: Intent? = null): MainActivity {
        started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.registerIdlingResource(MainLooperIdlingResource)
        // The activity's composable is shown through the compose rule, so the Compose test finders
        // reach it.
        compose.setContent(started.get().shownContent())
        return started.get()
    }

    /** Also the README's start command: the first screen is saved as a picture and its texts are printed. */
    @Test
    fun theStartOpensTheChatSayingNoAgentIsConnected() {
        start()
        compose.onNodeWithText("No AI agent connected yet - tap here to add one").assertIsDisplayed()
        // The picture goes under target/start, relative to the working directory the tests run in.
        val shot = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", shot)
        // Passing true searches the unmerged tree, so every Text node is seen on its own.
        val words = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.right > 0f } // not the closed menu, which waits left of the screen
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("The first screen (${shot.absolutePath}) says:\n" + words.joinToString("\n") { "  $it" })
    }

    @Test
    fun theMenuOpensAndEachRouteShowsItsScreen() {
        ShadowEnvironment.addExternalDir("shared") // the terminal asks about shared storage
        val activity = start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("New chat").assertIsDisplayed()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("AI & Models").assertIsDisplayed()
        // Set before the "brand" route is shown so that screen has a brand to list, which here has
        // no chats yet.
        activity.vm.brandOpen = "GPT Mobile"
        mapOf("new-chat" to "Add another AI agent", "brand" to "No chats here yet.", "terminal" to "Ctrl-C", "pictures" to "Ember Uploads",
            "search" to "No chats yet.", "pc-chats" to "No chats on your PC yet", "remote" to "No chats on your PC yet",
            "cookie" to "No chats on your PC yet", "monitor" to "Disk", "chat" to "No AI agent connected yet - tap here to add one",
        ).forEach { (route, shows) ->
            compose.runOnIdle { activity.screen.value = route }
            compose.onNodeWithText(shows, substring = true).assertExists()
        }
    }

    @Test
    fun aSettingsSwitchTurnsOnAndOffAgain() {
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("AI & Models").performClick()
        // The switch is the toggleable node under the row labelled with that text; it is scrolled
        // into view first because it may sit below the fold.
        val wifiOnly = compose.onNode(isToggleable() and hasAnyAncestor(hasText("Download over Wi-Fi only"))).performScrollTo()
        val s = ProviderSettings(RuntimeEnvironment.getApplication())
        val was = s.wifiOnlyModels
        // Flipping to the opposite value and back leaves the stored setting as it was found,
        // whatever that was.
        listOf(!was, was).forEach { on ->
            wifiOnly.performClick()
            if (on) wifiOnly.assertIsOn() else wifiOnly.assertIsOff()
            assertEquals(on, s.wifiOnlyModels)
        }
    }

    @Test
    fun aMessageTypedAndSentGetsItsReply() = ApiServer().use { server ->
        answeredBy(server)
        start()
        compose.onNode(hasSetTextAction()).performTextInput("hello there")
        compose.onNodeWithContentDescription("Send").performClick()
        // assertExists throws until the reply is drawn, so runCatching turns it into a condition
        // waitUntil can poll for up to 10 seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(server.replyTo("stand-in", "hello there")).assertExists() }.isSuccess }
    }

    /** The app started on the stand-in server with two chats, "Fold the map" then "Light the stove", the second open. */
    private fun twoChats(): MainActivity {
        answeredBy(api)
        val activity = start()
        // A new chat for each line gives two separate chats, and the second stays open.
        for (said in listOf("Fold the map", "Light the stove")) {
            activity.vm.newChat(); activity.vm.send(said)
            untilOnMainLooper("the reply") { !activity.vm.busy }
        }
        untilOnMainLooper("both chats listed") { activity.vm.chatList.size == 2 }
        return activity
    }

    /** The menu's chat rows: a long press opens their menu (the message box takes one too). */
    private val chatRow = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction()

    /**
     * Matches only chat rows, so a title also shown elsewhere, such as in the open chat, is not
     * picked.
     */
    private fun inMenu(title: String) = compose.onNode(hasText(title) and chatRow)

    /** A long press on the chat [title] in the side menu, which opens first. */
    private fun hold(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        inMenu(title).performTouchInput { longClick() }
    }

    /**
     * Limits the match to an open dialog, so the dialog's Rename button is told apart from the
     * menu item of the same name.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun aChatIsRenamedFromTheMenuButNotToNothing() {
        val activity = twoChats()
        hold("Fold the map")
        compose.onNodeWithText("Rename").performClick()
        // A lone space must leave Rename disabled, so a blank name cannot be saved.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" ")
        inDialog("Rename").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Read the map")
        inDialog("Rename").performClick()
        // The titles are compared sorted, so the check does not depend on the order chatList
        // keeps.
        untilOnMainLooper("the new name") { activity.vm.chatList.map { it.title }.sorted() == listOf("Light the stove", "Read the map") }
    }

    @Test
    fun aChatPinnedInTheMenuComesFirst() {
        twoChats()
        hold("Fold the map")
        compose.onNodeWithText("Pin").performClick()
        // Pinned first: "Fold the map" now leads even though "Light the stove" was made later.
        val order = compose.onAllNodes(chatRow).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }
        assertEquals(listOf("Fold the map", "Light the stove"), order)
        // A second long press on the pinned chat offers Unpin in place of Pin.
        inMenu("Fold the map").performTouchInput { longClick() }
        compose.onNodeWithText("Unpin").assertExists()
    }

    @Test
    fun anArchivedChatWaitsUnderArchivedAndComesBack() {
        twoChats()
        hold("Fold the map")
        compose.onNodeWithText("Archive").performClick()
        // Archiving asks for confirmation in a dialog, and the confirm button shares the menu
        // item's label.
        inDialog("Archive").performClick()
        inMenu("Fold the map").assertDoesNotExist()
        compose.onNodeWithText("Archived (1)").performClick()
        inMenu("Fold the map").performTouchInput { longClick() }
        compose.onNodeWithText("Bring back").performClick()
        // With none archived any more, the "Hide archived (1)" toggle is gone.
        compose.onNodeWithText("Hide archived (1)").assertDoesNotExist()
        inMenu("Fold the map").assertExists()
    }

    @Test
    fun aChatDeletedFromTheMenuIsGone() {
        val activity = twoChats()
        val id = activity.vm.chatList.single { it.title == "Fold the map" }.id
        hold("Fold the map")
        compose.onNodeWithText("Delete chat").performClick()
        inMenu("Fold the map").assertDoesNotExist()
        // The chat's saved file disappears some time after the menu removes the row.
        untilOnMainLooper("the chat's file gone") { ChatStore.load(activity, id) == null }
    }

    @Test
    fun aLocalReplyIsShared() {
        val activity = twoChats()
        compose.onNodeWithContentDescription("Share").performClick()
        // Only the open chat, "Light the stove", has its reply shared, and that reply text must be
        // carried in the chooser's inner intent.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals(api.replyTo("stand-in", "Light the stove"), sent?.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aLocalReplyForwardedLandsInTheOtherChatsBox() {
        val activity = twoChats()
        compose.onNodeWithContentDescription("Forward to a chat").performClick()
        // The forward dialog lists the other chats by title.
        inDialog("Fold the map").performClick()
        untilOnMainLooper("the other chat") { activity.vm.messages.any { it.text == "Fold the map" } }
        compose.waitForIdle()
        // The forwarded reply lands in the other chat's draft box, not as a sent message.
        assertEquals(api.replyTo("stand-in", "Light the stove"), activity.vm.chatDraft)
    }

    @Test
    fun aPictureInAReplyOpensFullScreen() {
        LoopbackHosts.map("api.openai.com", api.port)
        // The OpenAI key and a catalog offering dall-e-3 are set before start, with the image host
        // mapped to the shared ApiServer.
        ProviderSettings(RuntimeEnvironment.getApplication()).apply { setKey(Provider.OPENAI, "sk-open"); setCatalog(Provider.OPENAI, emptyList(), listOf("dall-e-3")) }
        val activity = twoChats()
        activity.vm.chooseImageProvider(ImageProvider.OPENAI)
        // The reply to this message is expected to carry an attachment, which the test waits for
        // before tapping the picture.
        activity.vm.send("[image: a blue door]")
        untilOnMainLooper("the picture") { activity.vm.messages.last().attachments.isNotEmpty() }
        compose.onNodeWithContentDescription("Picture — tap to view full screen").performClick()
        compose.onNodeWithContentDescription("Forward").assertExists()
    }

    @Test
    fun aPublishedUpdateShowsItsChipInTheMenu() = UpdateServer(ByteArray(100), 999999, "99.0").use { srv ->
        LoopbackHosts.map("updates.example", srv.port)
        start()
        // "Not yet" dismisses the prompt offering the update, after which the chip is expected in
        // the menu.
        compose.onNodeWithText("Not yet").performClick() // the prompt that offers it
        compose.onNodeWithContentDescription("Menu").performClick()
        untilOnMainLooper("the update chip") { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRemoteChatExtraOpensThatChat() {
        val activity = start(Intent().putExtra("remote_chat", "Fix the build"))
        // The extra opens the "remote" route with that chat; a new intent to the running activity
        // then switches to the next chat.
        assertEquals("remote" to "Fix the build", activity.screen.value to activity.vm.remoteOpen)
        compose.onNodeWithText("Fix the build").assertExists()
        started.newIntent(Intent().putExtra("remote_chat", "Tidy the docs"))
        compose.onNodeWithText("Tidy the docs").assertExists()
    }
}

/*
 * Tests the Claude-on-PC features against an EmberDesktop server on loopback, through both the
 * view model and the Compose screens under Robolectric. Before each test the desk holds a chat,
 * "Fix the build", with one question and one answer. usePc saves the desk's URL, key and model in
 * the settings and builds a new view model. A test either renders one screen through show or
 * starts the whole MainActivity through start. It then waits with until, which advances the
 * compose clock by 500 ms on each round and reads its condition under the desk's lock. stop
 * cancels the view model's scope and waits for its jobs before closing the desk.
 */
package com.pelnono.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import java.util.UUID
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import java.io.File
import java.nio.file.Files
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Claude chats on the PC, against the Ember Desktop stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
class ClaudeOnPcTest {
    /**
     * Order 0 makes AwtOnMainLooperRule the outer rule, so it is in force for the whole of the
     * compose rule's run.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * A getter, so each read returns the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A var, because some tests close this desk and replace it with one built with a pair code or
     * another kind.
     */
    private var desk = EmberDesktop("pc-key")
    private lateinit var vm: ChatViewModel
    private lateinit var chat: EmberDesktop.Chat

    @Before
    fun pcInUse() {
        // The history has two turns, so chat.turns.size is 2 and the next message sent lands at
        // turns[2].
        chat = desk.chat("Fix the build", "user" to "why is it red?", "assistant" to "A typo in main.kt")
        usePc(desk.url, "pc-key")
    }

    /**
     * Writes the PC's URL, key and known details (name, kind and model list) first, then builds
     * the view model; any test that changes these settings calls usePc again.
     */
    private fun usePc(url: String, key: String) {
        ProviderSettings(app).apply {
            desktopUrl = url
            setKey(Provider.DESKTOP, key)
            learnPc(url, "Stand-in PC", "Ember Desktop", listOf("claude-desktop"))
        }
        vm = ChatViewModel(app)
    }

    @After fun stop() {
        // The view model's calls end within the test, not while the next one's settings are made.
        vm.viewModelScope.cancel()
        // Cancelling only asks the jobs to stop, so the loop runs the main looper until no child
        // job is left, and only then closes the desk.
        untilOnMainLooper("the view model's calls to end") { vm.viewModelScope.coroutineContext.job.children.none() }
        desk.close()
    }

    /** Shows [content] in an activity, as the app does. */
    private fun show(content: @Composable () -> Unit): ComponentActivity {
        // The activity is taken through its lifecycle. Its setContent records the content,
        // shownContent hands that to the compose rule, and the screen renders with this activity's
        // context.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        compose.setContent(activity.shownContent())
        return activity
    }

    /** The app from its start, on its chat screen. */
    private fun start() = FileServer(Files.createTempDirectory("updates").toFile()).use { updates ->
        LoopbackHosts.map("updates.example", updates.port) // no update is published
        // The FileServer is closed by use once the activity is set up; vm is then switched to the
        // activity's own view model, so waits and assertions read the state the screen shows.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent(activity.shownContent())
        vm = activity.vm
        activity
    }


    /**
     * onNode expects exactly one editable field, so this suits screens with a single input box.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** From the app's start through the menu's New chat to the PC's Claude chats. */
    private fun toPcChats() {
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("New chat").performClick()
        // The row's label joins the PC's kind and the name given to learnPc.
        until("the row") { shows("Claude Desktop · Stand-in PC") }
        compose.onNodeWithText("Claude Desktop · Stand-in PC").performClick()
        until("the PC's chats") { shows(chat.title) }
    }

    /**
     * Renders the chat screen for c alone, passing its title and id with false and two empty
     * callbacks.
     */
    private fun open(c: EmberDesktop.Chat) = show { ClaudeChatScreen(vm, c.title, c.id, false, {}, {}) }

    /** Waits for [ok], the screen's clock (its polls and waits) moving on meanwhile. */
    private fun until(what: String, ok: () -> Boolean) = untilOnMainLooper(what) { compose.mainClock.advanceTimeBy(500); synchronized(desk) { ok() } }

    /**
     * Matches by substring, so text inside a longer message, such as a file name within the
     * answer, also counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Limited to fields inside a dialog, so typing reaches the dialog's box and not the chat's
     * input.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    @Test
    fun pairingStoresTheTokenAndListsThePcsChats() {
        desk.close()
        // This desk requires the pair code, so the phone is verified only after pairDesktop sends
        // "482913".
        desk = EmberDesktop("pc-key", pairCode = "482913")
        desk.chat("Plan the trip")
        usePc(desk.url, "pc-key")
        vm.pairDesktop("482913")
        until("the pairing") { vm.desktopPairStatus == "This phone is verified." }
        // The token saved in the settings must be the one the desk issued for this phone's
        // deviceId.
        assertEquals(desk.devices.getValue(vm.settings.deviceId).token, vm.settings.desktopDeviceToken)
        show { PcChatsScreen(vm, false, {}) {} }
        until("the PC's chats") { shows("Plan the trip") }
    }

    @Test
    fun anotherSavedPcsChatsAreListed() {
        EmberDesktop("other-key").use { other ->
            other.chat("Tidy the garage")
            // The settings end with desk as the current PC and the other PC marked as shown.
            // pcListUrl then makes the list screen read the other PC's chats.
            ProviderSettings(app).apply {
                desktopUrl = other.url
                setKey(Provider.DESKTOP, "other-key")
                learnPc(other.url, "Garage PC", "Ember Desktop", listOf("claude-desktop"))
                switchPc(desk.url)
                setPcShown(other.url, true)
            }
            vm = ChatViewModel(app)
            vm.pcListUrl = other.url
            show { PcChatsScreen(vm, false, {}) {} }
            until("the other PC's chats") { shows("Tidy the garage") }
        }
    }

    @Test
    fun openingAChatShowsItsHistory() {
        open(chat)
        until("the history") { shows("A typo in main.kt") }
    }

    @Test
    fun aWholeCatchUpKeepsWhatThePcHasNotGot() = runBlocking {
        // Two local messages go in: the question the PC already has and a failed message it never
        // got. After catch-up the result is three messages: the PC's two turns, then the failed
        // one kept at the end.
        val msgs = mutableStateListOf(RemoteMsg("user", "why is it red?"), RemoteMsg("user", "never arrived", error = true))
        catchUp(Mutex(), vm, CookieStore(app), chat.title, msgs, mutableStateOf(false), chat.id, mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), this, true)
        assertEquals(listOf("why is it red?", "A typo in main.kt", "never arrived"), msgs.map { it.text })
    }

    @Test
    fun aFailedMessageSentAgainReachesThePcThoughTheSameWordsWereSentBefore() {
        CookieStore(app).apply {
            // The stored copy ends with a failed repeat of the question, and setSynced records 2,
            // the desk's turn count, against the chat.
            setMessages(chat.title, listOf(RemoteMsg("user", "why is it red?"), RemoteMsg("assistant", "A typo in main.kt"), RemoteMsg("user", "why is it red?", error = true)))
            setSynced(chat.title, vm.settings.remoteShowSteps, chat.turns.size)
        }
        open(chat)
        until("the failed copy") { compose.onAllNodes(hasContentDescription("Send again")).fetchSemanticsNodes().isNotEmpty() }
        // Words and a picture wait in the box for a later message.
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).asImageBitmap()
        // A draft with words and a picture lands in the box while the failed copy is shown;
        // sending again must leave that draft untouched.
        vm.landing = Forward("look at this", listOf(Attachment(Images.toBase64(picture), picture))).apply { toPc = chat.title }
        until("the forward in the box") { shows("look at this") }
        compose.onNodeWithContentDescription("Send again").performClick()
        // A count of 2 shows the repeated words reached the PC and were not dropped for matching
        // an earlier turn.
        until("the words on the PC again") { chat.turns.count { it.role == "user" && it.text == "why is it red?" } == 2 }
        // The resent turn carries no images, so the picture waiting in the draft did not go with
        // it.
        assertEquals(emptyList<String>(), chat.turns.last { it.role == "user" }.images)
        until("the draft still in the box") { shows("look at this") }
    }

    @Test
    fun aMessageWithAPictureReachesThePcAndItsAnswerShows() {
        open(chat)
        // A 30×20 bitmap, whose size the desk's answer echoes back.
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).asImageBitmap()
        // A forward to this chat lands in its box: the words and the picture.
        vm.landing = Forward("look at this", listOf(Attachment(Images.toBase64(picture), picture))).apply { toPc = chat.title }
        until("the forward in the box") { shows("look at this") }
        compose.onNodeWithContentDescription("Send").performClick()
        until("the answer") { shows("You said “look at this”, a 30×20 picture.") }
        // The message is the chat's third turn, after the two from setup, and its picture is
        // stored on the desk as p1.png.
        assertEquals(listOf("p1.png"), chat.turns[2].images)
    }

    @Test
    fun aDocumentGoesUpToThePcWithTheTurn() {
        val activity = open(chat)
        // The file is shared through the FileProvider authority packageName + ".files", which
        // gives the picker's result a content URI.
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("remember the milk") }
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Attach a document").performClick()
        // The document picker was started for a result, and the test answers it with the file's
        // URI as if the user had chosen it.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".files", notes)))
        until("the document in the box") { shows("notes.txt") }
        compose.onNodeWithContentDescription("Send").performClick()
        until("the answer") { shows("the file notes.txt.") }
        // The desk stored the upload under /uploads with the file's exact text.
        assertEquals("remember the milk", String(desk.files.getValue("/uploads/notes.txt")))
    }

    @Test
    fun aReplyForwardedToAnotherPcChatLandsThere() {
        // A second chat, so the reloaded listing is expected to hold two.
        val trip = desk.chat("Plan the trip")
        // A reload asked for while the view model's first listing runs is dropped, so it waits for that one.
        until("the first listing") { !vm.remoteLoadingNow }
        vm.loadRemoteChats()
        until("the PC's chats") { vm.remoteChats?.size == 2 }
        open(chat)
        until("the history") { shows("A typo in main.kt") }
        // Index 1 is the second "More" button; the landing checked below holds the reply's text.
        compose.onAllNodesWithContentDescription("More")[1].performClick()
        compose.onNodeWithText("Forward to a chat…").performClick()
        compose.onAllNodesWithText(trip.title)[0].performClick()
        // Choosing the other chat makes it the open PC chat, with the reply waiting as its draft.
        assertEquals(trip.title, vm.remoteOpen)
        assertEquals("A typo in main.kt", vm.landing?.text)
    }

    @Test
    fun aReplyForwardedToAChatHereOpensItWithTheReplyInItsBox() {
        // A local chat whose first message, "Fold the map", is what the forward dialog shows for
        // it.
        ChatStore.save(app, "here", 1L, listOf(SavedMsg("m1", "user", "Fold the map", 1L, "stand-in", false, emptyList())))
        untilOnMainLooper("the chat here") { ChatStore.load(app, "here") != null }
        // The remote_chat extra makes the activity open the PC chat at start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("remote_chat", chat.title)).setup().get()
        compose.setContent(activity.shownContent())
        until("the history and the chat here listed") { shows("A typo in main.kt") && activity.vm.chatList.isNotEmpty() }
        compose.onAllNodesWithContentDescription("More")[1].performClick()
        compose.onNodeWithText("Forward to a chat…").performClick()
        compose.onAllNodes(hasText("Fold the map") and hasAnyAncestor(isDialog()))[0].performClick()
        // Forwarding switches the screen to "chat" with the reply as that chat's draft.
        until("the chat here") { activity.screen.value == "chat" && activity.vm.chatDraft == "A typo in main.kt" }
    }

    @Test
    fun theModelAndFolderAreChosenForAnEmberCliPc() {
        desk.close()
        // usePc records the kind as Ember Desktop, so the wait covers the settings coming to
        // report a Claude CLI PC before the screen opens.
        desk = EmberDesktop("pc-key", kind = "Ember CLI")
        chat = desk.chat("Fix the build")
        usePc(desk.url, "pc-key")
        until("the PC known as Ember CLI") { isClaudeCliPc(vm.settings) }
        open(chat)
        compose.onNodeWithContentDescription("Choose Claude's model").performClick()
        compose.onNodeWithText(claudeModelLabel("sonnet")).performClick()
        // The chosen model is kept per chat id.
        until("the model kept") { vm.settings.claudeModelFor(chat.id) == "sonnet" }
        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Folder for Claude CLI").performClick()
        // The desk's folder list includes "code", and opening it shows its path, /home/code.
        until("the PC's folders") { shows("code") }
        compose.onNodeWithText("code").performClick()
        until("the folder opened") { shows("/home/code") }
        compose.onNodeWithText("Use this folder").performClick()
        until("the folder chosen on the PC") { desk.chosenFolder == "/home/code" }
    }

    @Test
    fun stopEndsTheWorkOnThePc() {
        // At 60 000 ms the PC stays busy far past until's ten-second limit, so only Stop can end
        // the work in time.
        desk.answerAfterMs = 60_000
        open(chat)
        until("the history") { shows("A typo in main.kt") }
        vm.landing = Forward("take your time", emptyList()).apply { toPc = chat.title }
        until("the words in the box") { shows("take your time") }
        compose.onNodeWithContentDescription("Send").performClick()
        until("the PC at work") { chat.status == "Working" }
        until("the stop button") { compose.onAllNodes(hasContentDescription("Stop Claude")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Stop Claude").performClick()
        // Stopped means Idle with no answer left owed.
        until("the PC stopped") { chat.status == "Idle" && chat.owed == null }
    }

    @Test
    fun theAnswerPickedGoesToThePc() {
        // A question with two choices; picking one must reach the PC as a user turn and clear the
        // choices.
        desk.ask(chat, "Run the tests?", "Yes", "No")
        open(chat)
        until("the question") { shows("Approve this agent's task?") && shows("Run the tests?") }
        compose.onNodeWithText("Yes").performClick()
        until("the answer on the PC") { chat.turns.any { it.role == "user" && it.text == "Yes" } && chat.choices.isEmpty() }
    }

    @Test
    fun renamingRenamesOnThePcAndHere() {
        open(chat)
        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Rename").performClick()
        type("Build fixed")
        // Limited to the dialog, since the chat menu also has an item named Rename.
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        until("the new name") { chat.title == "Build fixed" && vm.remoteOpen == "Build fixed" }
    }

    @Test
    fun aNewChatStartsOnThePcAndOpens() {
        var opened = false
        // The second lambda sets opened, which shows that the screen asked to open the new chat.
        show { PcChatsScreen(vm, false, {}) { opened = true } }
        until("the list") { shows("Fix the build") }
        compose.onNodeWithText("New chat").performClick()
        type("Write a haiku")
        compose.onNodeWithText("Start").performClick()
        until("the new chat open") { opened && vm.remoteOpen == "Write a haiku" }
        // The desk echoes the first message of the new chat as its answer.
        assertEquals("You said “Write a haiku”.", desk.chats.last().turns.last().text)
    }

    @Test
    fun aWrongAccessCodeShowsThePcsRefusal() {
        // The same desk with a key it does not accept, so the screen must show the PC's refusal.
        usePc(desk.url, "not-the-key")
        open(chat)
        until("the refusal") { shows("Wrong access code for this PC") }
    }

    @Test
    fun aBrowserTaskIsAllowedFromThePrompt() {
        val job = EmberDesktop.BrowserJob("j1", "Book a table", listOf("example.org")).also { desk.browserJobs += it }
        Notify.visible = true
        // Notify.visible is set only for this test and reset in finally, so later tests in the
        // same process start with it false.
        try {
            show { BrowserJobPrompt(vm) }
            until("the prompt") { shows("Book a table") }
            compose.onNodeWithText("Allow").performClick()
            until("the PC told") { job.allowed == true }
        } finally { Notify.visible = false }
    }

    @Test
    fun twoApprovalsAreShownAndAnswered() {
        // Two approvals wait on the desk. They are shown one after the other: Approve sets allowed
        // to true and Block sets it to false.
        val rm = EmberDesktop.Approval("a1", "Delete the build folder", "rm -rf build").also { desk.approvals += it }
        val push = EmberDesktop.Approval("a2", "Push to main", "git push").also { desk.approvals += it }
        start()
        until("the first") { shows("Claude wants to:") && shows("Delete the build folder") }
        compose.onNodeWithText("Approve").performClick()
        until("the second") { shows("Push to main") }
        compose.onNodeWithText("Block").performClick()
        until("the PC told") { rm.allowed == true && push.allowed == false }
    }

    @Test
    fun anAccountsOlderChatIsContinuedAndListed() {
        desk.pickedAccounts += "Home"
        // A chat on the "Work" account, while the desk's picked account is "Home", so the list
        // leaves it out at first.
        val old = desk.chat("Plan the garden").apply { account = "Work" }
        toPcChats()
        assertFalse(shows(old.title))
        // The Chats button inside the Work account's chip.
        val chip = hasContentDescription("Chats") and hasAnyAncestor(hasText("Work"))
        until("the account chips") { compose.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(chip).performClick()
        until("Work's older chats") { shows(old.title) }
        compose.onNodeWithText("Continue on this account").performClick()
        // Continuing moves the chat to Home, and it then appears in the view model's list and on
        // screen.
        until("the chat in the list") { old.account == "Home" && vm.remoteChats.orEmpty().any { it.id == old.id } && shows(old.title) }
    }

    @Test
    fun autoModeSendsContinueTwiceThenStops() {
        toPcChats()
        compose.onNodeWithText(chat.title).performClick()
        until("the history") { shows("A typo in main.kt") }
        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Auto mode").performClick()
        // Replaces the default of 5 continues with 2.
        compose.onNode(hasSetTextAction() and hasText("5")).performTextReplacement("2")
        compose.onNodeWithText("Start").performClick()
        until("two answers") { chat.turns.count { it.text == "You said “continue”." } == 2 && CookieStore(app).autoLeft(chat.title) == 0 }
        var beats = 0
        // Sixteen more rounds at 500 ms each give about eight seconds of screen time, during which
        // no third continue may be sent.
        until("a while after") { ++beats > 16 }
        assertEquals(2, chat.turns.count { it.role == "user" && it.text == "continue" })
    }

    @Test
    fun aReplyBranchedFromAPcChatStartsAChatHere() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("remote_chat", chat.title)).setup().get()
        compose.setContent(activity.shownContent())
        // Also waits for claude-cli/opus among the model choices, so the branch can pick it.
        until("the history and the PC's models") { shows("A typo in main.kt") && activity.vm.modelChoices().any { it.model == "claude-cli/opus" } }
        compose.onAllNodesWithContentDescription("More")[1].performClick()
        compose.onNodeWithText("Branch from here").performClick()
        until("the chat here") { activity.screen.value == "chat" && activity.vm.chatList.any { it.title == "Branched from Fix the build" } }
        // The reply starts the chat, which Claude CLI on the PC goes on with.
        assertEquals("A typo in main.kt", activity.vm.messages.first { it.role == "assistant" }.text)
        // The branched chat is set to be answered by Claude CLI on the PC.
        assertEquals("claude-cli/opus", activity.vm.activeModel)
    }

    @Test
    fun aVideoGoesToThePcAndWhatIsSaidInItReachesTheModel() = ApiServer().use { api ->
        answeredBy(api)
        val activity = start()
        // The clip's bytes are plain text, which the test then expects back as the chat's video
        // notes.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeText("we met at the lake") }
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Video").performClick()
        compose.waitForIdle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".files", clip)))
        // Waits for notes stored against the current chat before asking about them.
        until("the transcript") { videoNotes(vm.currentChatId).isNotEmpty() }
        send("what was said?")
        until("the answer") { vm.messages.any { it.role == "assistant" && "we met at the lake" in it.text } }
    }

    @Test
    fun claudeOnThePcJoinsAChatHereWhichThenSyncsAndAnswersTheNextMessage() = ApiServer().use { api ->
        answeredBy(api)
        start()
        // The server answers this chat first, so there is history for Claude to join.
        send("paint the shed blue")
        until("the reply") { !vm.busy && vm.messages.any { it.role == "assistant" && it.text.isNotBlank() } }
        compose.onNodeWithContentDescription("Choose who answers").performClick()
        compose.onAllNodesWithText("Claude on your PC").onLast().performClick()
        // Joining names the PC chat, returned by claudeOnPc, and prompts the user to sync.
        until("Claude joined") { vm.claudeOnPc().isNotBlank() && shows("Tap Sync") }
        compose.onNodeWithText("Sync").performClick()
        until("the PC's chat here") { vm.messages.any { it.model == "claude-desktop" && it.text.startsWith("You said “Here is a conversation") && "paint the shed blue" in it.text } }
        // What is sent next goes to the PC chat, and its answer shows here.
        send("and the fence")
        until("the PC's answer") { !vm.busy && shows("You said “and the fence”.") }
        // The desk's chat with that name received the next message as its latest user turn.
        assertEquals("and the fence", desk.chats.single { it.title == vm.claudeOnPc() }.turns.last { it.role == "user" }.text)
    }

    @Test
    fun stopOnAChatAnsweredByClaudeCliStopsTheAgentOnThePc() {
        desk.models += "claude-cli/opus"
        // Makes the desk's claude-cli/opus the active model, so the chat here is answered through
        // the PC.
        ProviderSettings(app).apply { setModels(Provider.DESKTOP, listOf("claude-cli/opus")); active = Provider.DESKTOP; activeModel = "claude-cli/opus" }
        start()
        val run = synchronized(desk) { // the PC takes no call until Stop has been pressed
            send("take your time")
            // A name-based UUID from the chat id and the model, so the run added below carries the
            // session id the stop is expected to target.
            val session = UUID.nameUUIDFromBytes("${vm.currentChatId}:claude-cli/opus".toByteArray()).toString()
            // The run is working and still owes an answer, so the test sees whether Stop cleared
            // it.
            val run = EmberDesktop.Chat(session, "Claude CLI", "Home").apply { status = "Working"; owed = "Still going"; owedAt = Long.MAX_VALUE }
            desk.chats += run
            compose.onNodeWithContentDescription("Stop agent tool calls").performClick()
            run
        }
        // Stop must leave the run idle with nothing owed, and the view model no longer busy.
        until("the PC stopped") { run.status == "Idle" && run.owed == null && !vm.busy }
        assertEquals("Stopped.", vm.messages.last().text)
    }
}

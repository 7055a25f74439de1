/*
 * Runs the app's PC features in Robolectric against an EmberDesktop server, driving either a view
 * model directly or the whole MainActivity through Compose. usePc saves the PC's address and key
 * and learns it before building the view model. Tests that go through start pass started = false
 * and take the activity's own vm. until advances the compose clock half a second per poll and
 * reads the desktop's state under its lock. The desktop is closed after each test.
 */
package com.pelnono.chat

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rest of the PC link against the Ember Desktop stand-in: Codex's chats, a turn queued in a Claude
 *  chat, Ollama's models, the PC's models in a local chat, pictures its ChatGPT draws and those it wants,
 *  its chats on the brand screen, a Cursor chat, the link's health, the monitor, the devices card, ComfyUI
 *  through the Ember CLI, and what the ember plugin is handed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
class PcLinkTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A var so a test can swap in a desktop with other settings, after closing the old one.
     */
    private var desk = EmberDesktop("pc-key")
    private lateinit var vm: ChatViewModel

    private fun usePc(started: Boolean = true) {
        ProviderSettings(app).apply {
            desktopUrl = desk.url
            setKey(Provider.DESKTOP, "pc-key")
            // Learning the PC records its name, kind and features. The rows the tests tap are
            // labelled with that name.
            learnPc(desk.url, "Stand-in PC", desk.kind, desk.has)
        }
        if (started) vm = ChatViewModel(app)
    }

    /**
     * The replacement desktop reports its kind as Ember CLI, which the monitor and ComfyUI tests
     * use.
     */
    private fun emberCli() { desk.close(); desk = EmberDesktop("pc-key", kind = "Ember CLI") }

    @After fun stop() = desk.close()

    private fun show(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        compose.setContent(activity.shownContent())
    }

    /**
     * Each poll moves the compose clock 500 ms, then checks under the desktop's lock because the
     * desktop's fields are read while its server may change them.
     */
    private fun until(what: String, ok: () -> Boolean) = untilOnMainLooper(what) { compose.mainClock.advanceTimeBy(500); synchronized(desk) { ok() } }

    /**
     * A substring match, so a label only has to contain the text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The app from its start, on its chat screen. */
    private fun start() = FileServer(Files.createTempDirectory("updates").toFile()).use { updates ->
        LoopbackHosts.map("updates.example", updates.port) // no update is published
        // The update server stays open only while the activity is set up and is closed by use once
        // start returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent(activity.shownContent())
        // Later steps use the activity's own view model rather than one built by usePc.
        vm = activity.vm
    }

    /** The app from its start, through the menu's New chat and its [row], to [chat] picked from the list. */
    private fun fromNewChat(row: String, chat: String) {
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("New chat").performClick()
        until("the row") { shows(row) }
        compose.onNodeWithText(row).performClick()
        until("the chat in the list") { shows(chat) }
        compose.onNodeWithText(chat).performClick()
    }

    /** The app from its start, through Settings' Devices & Remote, with the stand-in's PC ID and access code typed in. */
    private fun typePc() {
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Devices & Remote").performClick()
        // Fields are found by their label text, and the PC ID takes the desktop's full URL.
        compose.onNode(hasSetTextAction() and hasText("PC ID")).performTextReplacement(desk.url)
        compose.onNode(hasSetTextAction() and hasText("Access code")).performTextReplacement("pc-key")
    }

    /** Goes back to Settings, opens the menu and waits for its "Claude on your PC", there only once the PC is learned. */
    private fun claudeOnPcInTheMenu() {
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        until("Claude on your PC in the menu") { shows("Claude on your PC") }
    }

    /** Sends [words] in the PC chat [chat] on screen. */
    private fun say(words: String, chat: String = vm.remoteOpen!!) {
        // The words reach the box through vm.landing as a Forward aimed at the chat, and Send is
        // tapped only once they show.
        vm.landing = Forward(words, emptyList()).apply { toPc = chat }
        until("the words in the box") { shows(words) }
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * A Codex CLI chat with one exchange, placed in the desktop's Codex list and given a model.
     */
    private fun codexCliChat() = desk.chat("Tidy the README", "user" to "shorten it", "assistant" to "Shortened.", into = desk.codexChats)
        .apply { model = "gpt-5-codex" }

    @Test
    fun aCodexCliChatSendsAndShowsTheAnswer() {
        desk.models += "codex-cli/gpt-5-codex"
        val chat = codexCliChat()
        usePc(started = false)
        fromNewChat("Codex CLI chats · Stand-in PC", chat.title)
        until("the history") { shows("Shortened.") }
        say("now in French")
        until("the answer") { shows("You said “now in French”.") }
        // Sending kept the chat's model rather than changing it.
        assertEquals("gpt-5-codex", chat.model)
    }

    @Test
    fun stopOnACodexCliChatStopsCodex() {
        // A one-minute answer delay keeps the turn owed long enough to press Stop.
        desk.answerAfterMs = 60_000
        val chat = codexCliChat()
        usePc()
        // The chat is opened by CODEX prefixed to the desktop's chat id.
        show { ClaudeChatScreen(vm, chat.title, CODEX + chat.id, false, {}, {}) }
        until("the history") { shows("Shortened.") }
        say("take your time", chat.title)
        // Both the owed answer and the Stop Claude button must be there before the tap.
        until("the stop button") { chat.owed != null && compose.onAllNodes(hasContentDescription("Stop Claude")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Stop Claude").performClick()
        // Stop clears the owed answer and leaves the chat Idle on the desktop.
        until("Codex stopped") { chat.owed == null && chat.status == "Idle" }
    }

    @Test
    fun aCodexDesktopChatReadsTheScreenAndClicksSend() {
        desk.has += "codex-desktop"
        desk.chat("Fix the bike", into = desk.codexApp)
        desk.chat("Plan the garden", "user" to "what grows in shade?", "assistant" to "Ferns.", into = desk.codexApp)
        usePc(started = false)
        fromNewChat("Codex Desktop · Stand-in PC", "Plan the garden")
        until("the history") { shows("Ferns.") }
        say("and in sun?")
        until("the answer") { shows("You said “and in sun?”.") }
        // The desktop logs the Codex Desktop steps: first a click on the chat by its title, then
        // the words sent.
        assertEquals(listOf("click Plan the garden", "send and in sun?"), desk.codexActions)
    }

    @Test
    fun aPcTypedIntoSettingsIsLearnedAtOnce() {
        typePc()
        // Typing the PC into Settings alone, with no chat opened, makes the menu offer Claude on
        // your PC.
        claudeOnPcInTheMenu()
    }

    @Test
    fun aPcVerifiedWithItsCodeIsLearnedAtOnce() {
        desk.close()
        // This desktop also wants a pairing code, which the Verify step sends.
        desk = EmberDesktop("pc-key", pairCode = "482913")
        typePc()
        compose.onNode(hasSetTextAction() and hasText("6-digit code")).performTextReplacement("482913")
        compose.onNodeWithText("Verify").performClick()
        until("the verify") { shows("This phone is verified.") }
        claudeOnPcInTheMenu()
    }

    @Test
    fun aTurnQueuedWhileClaudeWorksIsCancelledIntoTheBoxThenSentNow() {
        // Claude is at work on the PC on something else.
        val chat = desk.chat("Fix the build", "user" to "why is it red?", "assistant" to "A typo in main.kt")
            .apply { owed = "Fixed."; owedAt = Long.MAX_VALUE; status = "Working" }
        // owedAt of Long.MAX_VALUE means the owed answer never arrives, so the chat stays Working
        // for the whole test.
        usePc(started = false)
        fromNewChat("Claude Desktop · Stand-in PC", chat.title)
        until("the history") { shows("A typo in main.kt") }
        // While Claude works the button stops it; the keyboard's Send sends.
        compose.onNode(hasSetTextAction()).performTextReplacement("also the tests")
        compose.onNode(hasSetTextAction()).performImeAction()
        until("the turn queued") { desk.queue.size == 1 && shows("Queued while Claude works") }
        compose.onNodeWithText("Cancel").performClick()
        // Cancel takes the turn off the desktop's queue and puts the words back in the box, which
        // is then found by its text.
        until("the words back in the box") { desk.queue.isEmpty() && !shows("Queued while") }
        compose.onNode(hasSetTextAction() and hasText("also the tests")).performImeAction()
        until("the turn queued again") { desk.queue.size == 1 && shows("Queued while Claude works") }
        compose.onNodeWithText("Send now").performClick()
        // Send now empties the queue, and the words become a user turn in the chat.
        until("the turn taken") { desk.queue.isEmpty() && chat.turns.any { it.role == "user" && it.text == "also the tests" } }
    }

    @Test
    fun anOllamaModelChosenOnNewChatAnswersThroughThePc() {
        desk.has += "ollama"
        desk.ollama += listOf("llama3.2:3b", "qwen3:8b")
        // Saved as host and port, which its models' @<pc>/ prefix names.
        ProviderSettings(app).apply { desktopUrl = desk.url.removePrefix("http://").removeSuffix("/v1"); setKey(Provider.DESKTOP, "pc-key") }
        // Only setKey ran here, with no learnPc, unlike in usePc.
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("New chat").performClick()
        until("the Ollama row") { shows("Ollama · Stand-in PC") }
        compose.onNodeWithText("Ollama · Stand-in PC").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("hello there")
        compose.onNodeWithContentDescription("Send").performClick()
        until("the answer") { shows("You said “hello there”.") }
    }

    @Test
    fun aClaudeCliAndACursorModelEachAnswerTwoMessagesInALocalChat() {
        desk.models += "cursor/gpt-5"
        usePc(started = false)
        // Each pair is a row and the speed to pick after opening it, and null skips the pick.
        start()
        // The Cursor row opens its model picker, whose speed starts the chat.
        for ((row, pick) in listOf("Claude CLI · Stand-in PC" to null, "Cursor · Stand-in PC" to "Standard")) {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("New chat").performClick()
            until("the row") { shows(row) }
            compose.onNodeWithText(row).performClick()
            pick?.let { compose.onNodeWithText(it).performClick() }
            // Two sends per chat, each waited on, so the second message goes through a chat
            // already open.
            for (words in listOf("one for $row", "two for $row")) {
                compose.onNode(hasSetTextAction()).performTextReplacement(words)
                compose.onNodeWithContentDescription("Send").performClick()
                until("the answer") { shows("You said “$words”.") }
            }
        }
    }

    @Test
    fun aReplyAskingForAPictureIsDrawnByThePcsChatGpt() {
        usePc()
        vm.chooseImageProvider(ImageProvider.CHATGPT)
        // The PC model is selected before its list arrives, and the wait then confirms the PC's
        // catalog has it.
        vm.selectModel(ModelChoice(Provider.DESKTOP, "claude-cli/opus"))
        until("the PC's models") { vm.modelChoices().any { it.model == "claude-cli/opus" } }
        vm.send("[image: a red kite]")
        // The reply's attachment must match, as Base64, what the desktop draws for that prompt.
        until("the picture") { vm.messages.last().attachments.any { it.base64 == desk.draw("a red kite") } }
    }

    /**
     * The whole test runs inside an ApiServer offering dall-e-3, mapped to api.openai.com and
     * closed by use at the end.
     */
    @Test
    fun aPictureThePcWantsIsDrawnHereAndSentBack() = ApiServer(listOf("dall-e-3")).use { api ->
        LoopbackHosts.map("api.openai.com", api.port)
        // The desktop holds a request for a picture, which the phone is expected to draw with its
        // image provider and post back.
        val wanted = desk.wantPicture("a blue door")
        usePc(started = false)
        ProviderSettings(app).apply { setKey(Provider.OPENAI, "sk-open"); setCatalog(Provider.OPENAI, emptyList(), listOf("dall-e-3")); setImageProvider(ImageProvider.OPENAI) }
        // The view model is made after the key, catalog and image provider are saved.
        vm = ChatViewModel(app)
        until("the picture back") { wanted.image == api.picture("a blue door") }
    }

    @Test
    fun theClaudeDesktopBrandScreenListsThePcsChatsAndOpensOne() {
        val chat = desk.chat("Fix the build", "user" to "why is it red?", "assistant" to "A typo in main.kt")
        // Two chats titled Notes with no id, and the screen still lists Notes.
        repeat(2) { desk.chat("Notes", id = "") } // the same chat listed twice, with no id
        val now = System.currentTimeMillis()
        // A saved local chat whose reply carries a claude-desktop model, kept alongside the PC's
        // chats.
        ChatStore.save(app, "mine", now, listOf(SavedMsg("m1", "user", "hello", now, "", false, emptyList()),
            SavedMsg("m2", "assistant", "hi", now, "claude-desktop/Plan", false, emptyList())))
        usePc(started = false)
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        until("the brand") { shows("Claude Desktop") }
        compose.onNodeWithText("Claude Desktop").performClick()
        until("the PC's chat") { shows(chat.title) }
        compose.onNodeWithText("Notes").assertExists()
        compose.onNodeWithText(chat.title).performClick()
        until("its history") { shows("A typo in main.kt") }
    }

    @Test
    fun aCursorChatNamesCursorAndOffersOnlyCursorModels() {
        desk.models += listOf("cursor/gpt-5", "codex-cli/gpt-5-codex")
        // This chat's id begins with cursor:, unlike the desktop's other chats.
        val chat = desk.chat("Tidy the CSS", "user" to "too many colours", "assistant" to "Down to three.", id = "cursor:1")
        usePc()
        // Waits until both the PC's models and its chats have arrived before opening the chat.
        until("the PC's models") { vm.modelChoices().any { it.model == "cursor/gpt-5" } && vm.remoteChats.orEmpty().isNotEmpty() }
        vm.openRemote(chat.title, chat.id)
        show { ClaudeChatScreen(vm, chat.title, chat.id, false, {}, {}) }
        until("the history") { shows("Down to three.") && shows("Cursor · Cursor auto") }
        compose.onNodeWithContentDescription("Choose Claude's model").performClick()
        until("the Cursor model's speed") { shows("Standard") }
        // Only Cursor models are offered, not Opus or Sonnet, even though the PC also lists a
        // Codex model.
        assertTrue(!shows("Opus") && !shows("Sonnet"))
        compose.onNodeWithText("Standard").performClick()
        until("the model named") { shows("Cursor · Cursor gpt-5") }
        say("and the borders")
        // The turn reaches the desktop with the chat's model set to gpt-5, without the cursor/
        // prefix.
        until("the turn on the PC with that model") { chat.turns.any { it.text == "and the borders" } && chat.model == "gpt-5" }
    }

    @Test
    fun ollamaIsStoppedStartedAndAModelLoadedFromAiAndModels() {
        desk.has += "ollama"
        desk.ollama += "qwen3:8b"
        usePc(started = false)
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("AI & Models").performClick()
        until("the PC's Ollama") { shows("Ollama on") && shows("qwen3:8b") }
        // performScrollTo brings each control on AI & Models into view before it is tapped.
        compose.onNodeWithText("Stop Ollama").performScrollTo().performClick()
        until("Ollama stopped") { !desk.ollamaRunning && shows("Ollama off") && shows("Ollama stopped.") }
        compose.onNodeWithText("Start Ollama").performScrollTo().performClick()
        until("Ollama started") { desk.ollamaRunning && shows("Ollama on") && shows("Ollama started.") }
        compose.onNodeWithText("qwen3:8b").performScrollTo().performClick()
        // Tapping a model loads it on the desktop, and the view model records it under the PC's
        // URL.
        until("the model loaded") { desk.ollamaLoaded == setOf("qwen3:8b") && vm.ollamaLoaded[desk.url] == setOf("qwen3:8b") }
    }

    @Test
    fun twoMissedReadsMakeABadConnection() {
        usePc()
        desk.close()
        try {
            // Each fetch fails against the closed desktop, and two failures mark the link slow.
            // reset then restores PcLink for other tests.
            repeat(2) { runCatching { fetchHistory(vm.settings, "Fix the build", 0) } }
            assertTrue(PcLink.slow)
        } finally { PcLink.reset() }
    }

    @Test
    fun theMonitorShowsThePcsNumbers() {
        emberCli()
        // Only the GPU's load is set here. The 25% and 35% checked below are 6/24 and 700/2000
        // from the machine's other figures.
        desk.machine.gpuBusy = 42.0
        usePc()
        show { MonitorScreen(vm, desk.url, false, {}) }
        // The GPU busy, its memory used (6 of 24 GB) and the disk's (700 of 2000 GB).
        until("the PC's numbers") { shows("Stand-in GPU") && shows("42%") && shows("25%") && shows("35%") }
    }

    @Test
    fun forgettingADeviceRemovesIt() {
        // A device last seen just now, which DevicesCard lists with a Remove button.
        desk.devices["tablet"] = EmberDesktop.Device("tablet", "Kitchen tablet", System.currentTimeMillis())
        usePc()
        show { DevicesCard(vm) }
        until("the devices") { shows("Kitchen tablet") }
        compose.onNodeWithText("Remove").performClick()
        until("the tablet gone") { !shows("Kitchen tablet") }
        // Remove takes the device off the desktop, not only off the card.
        assertTrue("tablet" !in desk.devices)
    }

    @Test
    fun comfyUiTurnsAWorkflowIntoAnApiPromptAndReturnsThePicture() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        emberCli()
        // The workflow is stored under its file name, and the list shows it as Fox.
        desk.comfy.workflows["Fox.json"] = JSONObject(FOX)
        usePc(started = false)
        start()
        compose.onNodeWithContentDescription("Add").performClick()
        until("the plus sheet") { shows("ComfyUI") }
        compose.onNodeWithText("ComfyUI").performClick()
        until("ComfyUI not running yet") { shows("Start ComfyUI") }
        compose.onNodeWithText("Start ComfyUI").performClick()
        until("ComfyUI's workflows") { shows("Fox") }
        compose.onNodeWithText("Fox").performClick()
        compose.onNode(hasSetTextAction() and hasText("Describe the picture")).performTextReplacement("a fox in the snow")
        compose.onNodeWithText("Create image").performClick()
        // The picture is done when the last message is the assistant's and has no status left.
        until("the picture") { vm.messages.lastOrNull()?.let { it.role == "assistant" && it.status.isEmpty() } == true }
        // The workflow's 96×64 latent, and the words in its text encoder.
        assertEquals(96, vm.messages.last().attachments.single().preview.width)
        // Node 6's inputs in the single queued prompt carry the typed words in place of the
        // workflow's a cat.
        assertEquals("a fox in the snow", desk.comfy.prompts.values.single().getJSONObject("6").getJSONObject("inputs").getString("text"))
        // The muted loader is left out of the prompt, and so is the input wired from it.
        assertFalse(desk.comfy.prompts.values.single().getJSONObject("6").getJSONObject("inputs").has("clip"))
    }

    @Test
    fun thePluginIsHandedTheSavedPcsAndAddsAnSshMachine() {
        usePc()
        Robolectric.setupContentProvider(PairingProvider::class.java, "com.pelnono.chat")
        app.contentResolver.query(Uri.parse("content://com.pelnono.chat/pcs"), null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            // The pcs row gives the learned PC's name and its access key.
            assertEquals(listOf("Stand-in PC", "pc-key"), listOf(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("key"))))
        }
        app.contentResolver.query(Uri.parse("content://com.pelnono.chat/sshkey"), null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertTrue(c.getString(c.getColumnIndex("private")).isNotBlank() && c.getString(c.getColumnIndex("public")).isNotBlank())
        }
        app.contentResolver.insert(Uri.parse("content://com.pelnono.chat/ssh"), ContentValues().apply { put("host", "box.lan"); put("user", "me") })
        // An ssh insert with only host and user is saved with the host as its name and port 22.
        assertEquals(listOf(ProviderSettings.SshMachine("box.lan", "box.lan", 22, "me")), ProviderSettings(app).sshMachines())
    }

    /**
     * Each link is [id, from node, from slot, to node, to slot, type]. Link 4 runs from loader 4,
     * whose mode is 2, into node 6's clip, and node 6's prompt inputs end up without a clip.
     */
    private companion object {
        /** A workflow as ComfyUI's editor saves it: a prompt and a 96×64 latent into a sampler, saved as "Fox";
         *  the prompt's clip comes from a muted loader. */
        const val FOX = """{"nodes": [
            {"id": 4, "type": "CheckpointLoaderSimple", "mode": 2, "inputs": [], "widgets_values": ["stand-in.safetensors"]},
            {"id": 6, "type": "CLIPTextEncode", "mode": 0, "inputs": [{"name": "clip", "type": "CLIP", "link": 4}], "widgets_values": ["a cat"]},
            {"id": 5, "type": "EmptyLatentImage", "mode": 0, "inputs": [], "widgets_values": [96, 64, 1]},
            {"id": 3, "type": "KSampler", "mode": 0, "inputs": [{"name": "positive", "type": "CONDITIONING", "link": 1},
                {"name": "latent_image", "type": "LATENT", "link": 2}], "widgets_values": [7, "randomize", 20, 6, "euler", "normal", 1]},
            {"id": 9, "type": "SaveImage", "mode": 0, "inputs": [{"name": "images", "type": "IMAGE", "link": 3}], "widgets_values": ["Fox"]}],
            "links": [[1, 6, 0, 3, 4, "CONDITIONING"], [2, 5, 0, 3, 6, "LATENT"], [3, 3, 0, 9, 0, "IMAGE"], [4, 4, 1, 6, 0, "CLIP"]]}"""
    }
}

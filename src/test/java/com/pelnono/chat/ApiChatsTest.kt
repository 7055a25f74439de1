package com.pelnono.chat

import android.app.Application
import android.content.Context
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Chats with each kind of AI provider, the picture sources, web search and the personal note,
 *  against the stand-in API server on loopback (fixed hosts mapped with LoopbackHosts). */
@RunWith(RobolectricTestRunner::class)
class ApiChatsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The server's own model list. The catalog test below expects each of these six names to come
     * back from the providers' model endpoints.
     */
    private val server = ApiServer(listOf("stand-in", "helper", "claude-sonnet-4-5", "dall-e-3", "gemini-2.5-flash-image", "whisper-1"))
    /**
     * The settings write to the same application the view model is built on. Tests change keys and
     * models here after vm exists, and the requests still carry those keys.
     */
    private val settings = ProviderSettings(app)
    private lateinit var vm: ChatViewModel

    @Before
    fun setUp() {
        settings.apply {
            customUrl = server.url
            setCatalog(Provider.CUSTOM, listOf("stand-in", "helper"))
            setModels(Provider.CUSTOM, listOf("stand-in", "helper"))
            active = Provider.CUSTOM
            activeModel = "stand-in"
        }
        vm = ChatViewModel(app)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Sends one message and waits until busy clears, running main-looper work meanwhile.
     * Multi-agent tests wait on a reply count as well, so they call vm.send directly.
     */
    private fun ask(text: String) {
        vm.send(text)
        untilOnMainLooper("the reply") { !vm.busy }
    }

    /**
     * Only the assistant messages, in chat order; user messages are skipped.
     */
    private fun replies() = vm.messages.filter { it.role == "assistant" }

    /** The messages of the last chat request [s] got. */
    private fun lastChat(s: ApiServer = server): JSONArray =
        JSONObject(s.asked.last { it.path.endsWith("/chat/completions") }.body).getJSONArray("messages")

    @Test
    fun aClaudeChatStreamsThroughTheMessagesApi() {
        // Requests for the Anthropic host now reach this server, so the Claude path is exercised
        // without changing its URL.
        LoopbackHosts.map("api.anthropic.com", server.port)
        settings.setKey(Provider.CLAUDE, "sk-ant")
        settings.setModels(Provider.CLAUDE, listOf("claude-sonnet-4-5"))
        vm.selectModel(ModelChoice(Provider.CLAUDE, "claude-sonnet-4-5"))
        ask("tell me a story")
        assertEquals(server.replyTo("claude-sonnet-4-5", "tell me a story"), vm.messages.last().text)
        // The Claude call must go to /v1/messages with the stored key and ask for a streamed
        // reply.
        val sent = server.asked.last { it.path == "/v1/messages" }
        assertEquals("sk-ant", sent.key)
        assertTrue(JSONObject(sent.body).getBoolean("stream"))
    }

    @Test
    fun picturesSentInAChatReachTheModel() {
        // Pending pictures go out with the next send. Two pictures are queued here.
        vm.pending.add(Images.fromBase64(server.picture("a cat")))
        vm.pending.add(Images.fromBase64(server.picture("a dog")))
        ask("which is cuter?")
        // Passing pictures = 2 gives the answer expected when both attachments reached the model,
        // so a dropped picture changes the text.
        assertEquals(server.replyTo("stand-in", "which is cuter?", pictures = 2), vm.messages.last().text)
    }

    @Test
    fun aPictureAskedForComesBackIntoTheReplyAndTheCreatedAlbum() {
        // Gallery writes go through MediaStore. Registering MediaStoreStandIn under its authority
        // lets the Ember Created album be listed afterwards.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        LoopbackHosts.map("api.openai.com", server.port)
        settings.setKey(Provider.OPENAI, "sk-open")
        // No chat models, and dall-e-3 as the picture model; the catalog test shows the third
        // argument feeding imageModel.
        settings.setCatalog(Provider.OPENAI, emptyList(), listOf("dall-e-3"))
        vm.chooseImageProvider(ImageProvider.OPENAI)
        // With imageMode on, the prompt is drawn by the chosen image provider instead of going to
        // chat.
        vm.imageMode = true
        ask("a red fox in snow")
        val reply = vm.messages.last()
        assertEquals("dall-e-3", reply.model)
        // server.picture is keyed by prompt, so this shows the exact prompt text reached dall-e-3
        // and that its picture became the reply's only attachment.
        assertEquals(listOf(server.picture("a red fox in snow")), reply.attachments.map { it.base64 })
        // One saved picture in Ember Created means the reply's picture was also stored once.
        assertEquals(1, Gallery.list(app, "Ember Created").size)
    }

    @Test
    fun aPictureAReplyAsksForIsDrawnInItsPlace() {
        LoopbackHosts.map("api.openai.com", server.port)
        settings.setKey(Provider.OPENAI, "sk-open")
        settings.setCatalog(Provider.OPENAI, emptyList(), listOf("dall-e-3"))
        vm.chooseImageProvider(ImageProvider.OPENAI)
        // imageMode stays off here. The chat reply carries an [image: …] tag, and the view model
        // draws the tag's prompt with the chosen image provider.
        ask("[image: a blue door]")
        val reply = vm.messages.last()
        // Only the text before the tag is kept, and the drawn picture becomes the attachment.
        assertEquals("stand-in heard:", reply.text)
        assertEquals(listOf(server.picture("a blue door")), reply.attachments.map { it.base64 })
    }

    @Test
    fun stabilityAndGeminiDrawThePromptToo() {
        // Both picture hosts point at the same port, so server.asked.last() is always the latest
        // picture request.
        LoopbackHosts.map("api.stability.ai", server.port)
        LoopbackHosts.map("generativelanguage.googleapis.com", server.port)
        // The Stability key is written straight under key_stability in the providers preferences
        // file, and the assertion below shows this is the key that gets sent.
        app.getSharedPreferences("providers", Context.MODE_PRIVATE).edit().putString("key_stability", "sk-stab").commit()
        settings.setKey(Provider.GEMINI, "g-key")
        settings.setCatalog(Provider.GEMINI, emptyList(), listOf("gemini-2.5-flash-image"))
        vm.imageMode = true

        vm.chooseImageProvider(ImageProvider.STABILITY)
        ask("a lighthouse at dusk")
        assertEquals(listOf(server.picture("a lighthouse at dusk")), vm.messages.last().attachments.map { it.base64 })
        assertEquals("sk-stab", server.asked.last().key)

        // Gemini starts from the picture sent along.
        vm.chooseImageProvider(ImageProvider.GEMINI)
        // This sketch goes with the Gemini request as the picture to start from.
        vm.pending.add(Images.fromBase64(server.picture("a sketch")))
        ask("paint it blue")
        assertEquals(listOf(server.picture("paint it blue")), vm.messages.last().attachments.map { it.base64 })
        // parts is read from the first entry of contents in the Gemini request body.
        val parts = JSONObject(server.asked.last().body).getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        // The second part must carry the sketch as inline_data, after the first part.
        assertEquals(server.picture("a sketch"), parts.getJSONObject(1).getJSONObject("inline_data").getString("data"))
    }

    @Test
    fun anEmberDesktopModelAnswersThroughThePc() {
        // A second server plays the PC, and use closes it even when an assertion fails.
        ApiServer(listOf("codex-cli/gpt-5")).use { pc ->
            settings.desktopUrl = "127.0.0.1:${pc.port}"
            settings.setKey(Provider.DESKTOP, "pc-code")
            settings.setModels(Provider.DESKTOP, listOf("codex-cli/gpt-5"))
            vm.selectModel(ModelChoice(Provider.DESKTOP, "codex-cli/gpt-5"))
            ask("list my files")
            assertEquals(pc.replyTo("codex-cli/gpt-5", "list my files"), vm.messages.last().text)
            val sent = pc.asked.last { it.path == "/v1/chat/completions" }
            // The PC request must carry the desktop key and an ember_session made of the chat id
            // and the model name.
            assertEquals("pc-code", sent.key)
            // The PC keeps one Codex session per chat and model.
            assertEquals("${vm.currentChatId}:codex-cli/gpt-5", JSONObject(sent.body).getString("ember_session"))
        }
    }

    @Test
    fun inADiscussionEachAgentSpeaksThenTheLeadSumsUp() {
        vm.toggleAlsoAsk(ModelChoice(Provider.CUSTOM, "helper"))
        vm.chatMode = "discussion"
        vm.send("where shall we camp?")
        // busy alone isn't waited on: the condition also needs three replies, all with text.
        untilOnMainLooper("three replies") { !vm.busy && replies().size == 3 && replies().all { it.text.isNotEmpty() } }
        assertEquals(listOf("stand-in", "helper", "stand-in"), replies().map { it.model })
        // In a discussion the user's text reaches the model prefixed with "Me: ".
        assertEquals(server.replyTo("stand-in", "Me: where shall we camp?"), replies()[0].text)
        // Takes the last message of each chat request, in the order the requests were sent.
        val hints = server.asked.filter { it.path.endsWith("/chat/completions") }
            .map { JSONObject(it.body).getJSONArray("messages").let { m -> m.getJSONObject(m.length() - 1) } }
        // The second request, helper's turn, ends with a system hint about the talk in progress.
        assertEquals("system", hints[1].getString("role"))
        assertTrue(hints[1].getString("content").startsWith("The agents are talking Me's message over"))
        // The third request, the lead's summary, ends with the hint that the talk is over.
        assertTrue(hints[2].getString("content").startsWith("The agents have talked it over"))
    }

    @Test
    fun anAgentPutFirstAnswersBeforeTheOneItReplacedThenTheOthers() {
        // In equal mode every ticked agent answers the message in turn.
        vm.chatMode = "equal"
        vm.answerFirst(ModelChoice(Provider.CUSTOM, "helper"))
        assertEquals("helper", vm.activeModel)
        vm.send("hello both")
        untilOnMainLooper("two replies") { !vm.busy && replies().size == 2 && replies().all { it.text.isNotEmpty() } }
        assertEquals(listOf("helper", "stand-in"), replies().map { it.model })
    }

    @Test
    fun theModelListsComeFromTheProvidersCatalogs() {
        LoopbackHosts.map("api.openai.com", server.port)
        LoopbackHosts.map("api.anthropic.com", server.port)
        settings.setKey(Provider.OPENAI, "sk-open")
        settings.setKey(Provider.CLAUDE, "sk-ant")
        // force = true fetches the catalogs even when lists are already stored.
        vm.refreshModels(Provider.OPENAI, force = true)
        vm.refreshModels(Provider.CLAUDE, force = true)
        // Both fetches run in the background, so the test waits until each provider has a list
        // saved.
        untilOnMainLooper("both lists") { settings.hasModelList(Provider.OPENAI) && settings.hasModelList(Provider.CLAUDE) }
        // OpenAI's list keeps the chat models; its picture models become the image choice.
        assertEquals(listOf("claude-sonnet-4-5", "helper", "stand-in"), settings.models(Provider.OPENAI))
        // Of the six served names, OpenAI keeps three as sorted chat models and takes dall-e-3 as
        // its picture model; gemini-2.5-flash-image and whisper-1 are in neither.
        assertEquals("dall-e-3", settings.imageModel(ImageProvider.OPENAI))
        // The Claude list keeps all six names the server serves.
        assertEquals(6, settings.models(Provider.CLAUDE).size)
        assertTrue(ModelChoice(Provider.OPENAI, "helper") in vm.modelChoices())
        // The Claude catalog request must have used the Claude key.
        assertTrue(server.asked.any { it.path == "/v1/models" && it.key == "sk-ant" })
    }

    @Test
    fun aWebSearchAddsItsSourcesToTheReply() {
        // The HTML search host is mapped to the same server, which answers with three pages.
        LoopbackHosts.map("html.duckduckgo.com", server.port)
        // With "always", every message is searched before it goes to the model.
        vm.updateWebSearchMode("always")
        ask("who won the cup")
        val reply = vm.messages.last()
        assertEquals(server.replyTo("stand-in", "who won the cup"), reply.text)
        assertTrue(reply.searched)
        // The sources keep the order of the search results.
        assertEquals((1..3).map { "who won the cup, part $it" }, reply.sources.map { it.title })
        // What the pages say goes to the model just before the question.
        val sent = lastChat()
        // The second-to-last message of the request holds the page text; the last one is the
        // question itself.
        assertTrue(sent.getJSONObject(sent.length() - 2).getString("content").contains("Page 1 on who won the cup."))
    }

    @Test
    fun everyFourthReplyTeachesEmberAboutYouAndLaterChatsKnowIt() {
        PersonalHistory.init(app) // as EmberApp does at start
        // Four messages, so the fourth reply triggers a note.
        val said = listOf("I keep bees", "My sister is Ana", "I live by the sea", "I cook on Sundays")
        said.forEach { ask(it) }
        // The note is written in the background after the reply, so the test waits for it.
        untilOnMainLooper("the note") { PersonalHistory.read().isNotEmpty() }
        // The note holds each thing said as a "- " line, in order.
        assertEquals(said.joinToString("\n") { "- $it" }, PersonalHistory.read())
        vm.newChat()
        // A new chat starts empty, so anything it knows about the user comes from the note.
        ask("hello")
        // The second message of the new chat's request ends with the note's last line.
        assertTrue(lastChat().getJSONObject(1).getString("content").endsWith("- I cook on Sundays"))
    }

    @Test
    fun stopEndsTheReplyWhereItIsAndTheNextOneComesWhole() {
        // pace = 100 puts 100 ms between the streamed pieces, which leaves time to stop partway.
        ApiServer(listOf("stand-in"), pace = 100).use { slow ->
            settings.customUrl = slow.url
            val asked = "one two three four five six seven eight"
            vm.send(asked)
            // Stop is only pressed once some of the reply has arrived.
            untilOnMainLooper("the first words") { replies().lastOrNull()?.text?.isNotEmpty() == true }
            vm.stopReply()
            untilOnMainLooper("the stop") { !vm.busy }
            val reply = replies().last()
            // The kept text is a true prefix of the full answer, and it is not the whole answer.
            assertTrue(slow.replyTo("stand-in", asked).startsWith(reply.text))
            assertNotEquals(slow.replyTo("stand-in", asked), reply.text)
            // A stopped reply counts as finished, not as a failed one.
            assertFalse(reply.error)
            ask("again")
            // A stop must not leak into the next request, which streams in full.
            assertEquals(slow.replyTo("stand-in", "again"), vm.messages.last().text)
        }
    }
}

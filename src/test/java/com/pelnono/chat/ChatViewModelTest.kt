package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.snapshots.Snapshot
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat view model against an OpenAI-compatible stand-in on loopback (the Custom API). */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The server lists only these three models, while setUp also tells the settings about "gone",
     * so choosing "gone" makes the server refuse the request.
     */
    private val server = ApiServer(listOf("stand-in", "grok-4", "deepseek-chat"))
    private lateinit var vm: ChatViewModel

    @Before
    fun setUp() {
        // The settings are written before the view model is constructed, so they are already in
        // place when it is created.
        ProviderSettings(app).apply {
            customUrl = server.url
            setModels(Provider.CUSTOM, listOf("stand-in", "grok-4", "deepseek-chat", "gone"))
            active = Provider.CUSTOM
            activeModel = "stand-in"
        }
        vm = ChatViewModel(app)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns only once busy clears, so the streamed reply is complete before any assertion reads
     * the messages; untilOnMainLooper gives up after ten seconds.
     */
    private fun ask(text: String) {
        vm.send(text)
        untilOnMainLooper("the reply") { !vm.busy }
    }

    private fun use(model: String) = vm.selectModel(ModelChoice(Provider.CUSTOM, model))

    @Test
    fun aMessageGetsTheStreamedReply() {
        ask("hello there")
        // The test expects a new chat to begin with a marker entry, ahead of the user's message
        // and the assistant's reply.
        assertEquals(listOf("marker", "user", "assistant"), vm.messages.map { it.role })
        val reply = vm.messages.last()
        assertEquals(server.replyTo("stand-in", "hello there"), reply.text)
        assertEquals("stand-in", reply.model)
        assertFalse(reply.error)
        // Takes the latest chat-completions request the server recorded and checks that it asked
        // for a streamed reply.
        val sent = JSONObject(server.asked.last { it.path == "/v1/chat/completions" }.body)
        assertTrue(sent.getBoolean("stream"))
    }

    @Test
    fun aRefusedReplyShowsTheServersError() {
        use("gone")
        ask("anyone there?")
        val reply = vm.messages.last()
        assertTrue(reply.error)
        // The server's 404 status and message are expected to appear word for word as the reply's
        // text.
        assertEquals("Error 404: The model gone does not exist", reply.text)
    }

    @Test
    fun anAgentNotSetUpIsNotAsked() {
        vm.selectModel(ModelChoice(Provider.OPENAI, "gpt-5"))
        // Counting the requests first lets the check ignore anything asked before this send.
        val before = server.asked.size
        ask("hello")
        assertEquals("No AI agent connected. Go to Settings to add one and try again.", vm.messages.last().text)
        assertTrue(vm.messages.last().error)
        assertTrue(server.asked.drop(before).none { it.path.endsWith("/chat/completions") })
    }

    @Test
    fun aMessageSentWhileBusyWaitsInTheQueueAcrossRestarts() {
        // The first send leaves the view model busy, so the second is held in queued instead of
        // being sent.
        vm.send("first")
        vm.send("second")
        assertEquals(listOf("second"), vm.queued.map { it.text })
        // The screen's frames hand state changes to the queue's watcher; here the test does.
        untilOnMainLooper("the queue file") {
            Snapshot.sendApplyNotifications()
            File(app.filesDir, "ember-queue.json").let { it.exists() && "second" in it.readText() }
        }
        // A second view model on the same app must read the queue back from ember-queue.json, as
        // after a restart.
        assertEquals(listOf("second"), ChatViewModel(app).queued.map { it.text })
    }

    @Test
    fun aChatIsSavedAndReopens() {
        ask("pack the tent")
        val id = vm.currentChatId
        // Waits until the stored copy holds both non-marker messages, so the reply is saved before
        // newChat switches away.
        untilOnMainLooper("the save") { ChatStore.load(app, id)?.second?.count { it.role != "marker" } == 2 }
        vm.newChat()
        assertNotEquals(id, vm.currentChatId)
        assertTrue(vm.messages.isEmpty())
        vm.openChat(id)
        // openChat completes asynchronously, so the messages are read only after currentChatId has
        // changed back.
        untilOnMainLooper("the reopened chat") { vm.currentChatId == id }
        assertEquals(listOf("pack the tent", server.replyTo("stand-in", "pack the tent")),
            vm.messages.filter { !it.isMarker }.map { it.text })
    }

    @Test
    fun renameArchivePinAndDelete() {
        ask("plan the trip")
        val id = vm.currentChatId
        vm.renameChat("Trip")
        untilOnMainLooper("the new title") { vm.chatList.any { it.id == id && it.title == "Trip" } }
        vm.archive(id, true)
        assertTrue(vm.isArchived(id))
        assertTrue(vm.visibleChats().none { it.id == id })
        vm.togglePin(id)
        assertTrue(id in vm.pinned())
        vm.togglePin(id)
        assertFalse(id in vm.pinned())

        // With sync on, the PC (the stand-in) is told, so its copy doesn't come back.
        ProviderSettings(app).apply { syncChats = true; desktopUrl = "127.0.0.1:${server.port}"; setKey(Provider.DESKTOP, "code") }
        vm.deleteChat(id)
        // Both must happen: the local copy is gone and the server has received the forget request.
        untilOnMainLooper("the deletion") { ChatStore.load(app, id) == null && server.asked.any { it.path == "/v1/ember/chats/forget" } }
        assertEquals(id, JSONObject(server.asked.first { it.path == "/v1/ember/chats/forget" }.body).getString("id"))
        assertTrue(vm.chatList.none { it.id == id })
        assertNotEquals(id, vm.currentChatId)
    }

    @Test
    fun chatsGroupByBrandNewestFirst() {
        use("grok-4"); ask("one")
        vm.newChat(); use("deepseek-chat"); ask("two")
        vm.newChat(); use("grok-4"); ask("three")
        untilOnMainLooper("three saved chats") { ChatStore.list(app).size == 3 }
        val groups = groupChats(ChatStore.list(app))
        // grok-4's chats come first because their newest chat, "three", is newer than
        // deepseek-chat's "two"; within a group, the newest comes first.
        assertEquals(listOf("Grok Chats", "DeepSeek Chats"), groups.map { it.first })
        assertEquals(listOf("three", "one"), groups[0].second.map { it.title })
    }
}

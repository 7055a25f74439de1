package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = ProviderSettings(application)

    /** Set once the user opens a chat themselves; stops the new-day switch. */
    private var pickedByYou = false

    val messages = mutableStateListOf<UiMsg>()

    // Extra models asked alongside the active one.
    val alsoAsk = mutableStateListOf<ModelChoice>()

    private var chatId: String = ""
    private var chatCreated: Long = 0L
    val chatList = mutableStateListOf<ChatSummary>()
    internal var customTitle: String? = null

    var syncing by mutableStateOf(false)
    private var syncMisses = 0

    private val main = Handler(Looper.getMainLooper())

    /** A share waits here for the user to go quiet - many small sends
     *  become one sync. */
    private var shareJob: kotlinx.coroutines.Job? = null

    private fun persist(deleted: List<String> = emptyList()) {
        val snapshot = messages.map { m ->
            SavedMsg(m.id, m.role, m.text, m.time, m.model,
                m.error, m.attachments.map { it.base64 },
                m.sources.toList(), m.searched, m.notice,
                m.isStep, m.details.toList(), m.sizes.toList())
        }
        // The chat's models: the active one plus the extra voices, minus machine models.
        ChatStore.save(getApplication(), chatId, chatCreated, snapshot, customTitle,
            listOf(activeModel) + alsoAsk.map { it.model }.filterNot { isMachineModel(it) },
            deleted, settings.accountTag(active))
        // Lets openLastChat return here on the next start.
        settings.lastChatId = chatId
        refreshChats()
        shareSoon()
    }

    fun syncChats() {
        // Only one run at a time, and none while sync is off; the flag is set before the launch,
        // so a second call arriving meanwhile returns here.
        if (syncing || !settings.syncChats) return
        syncing = true
        viewModelScope.launch(Dispatchers.IO) {
            val changed = ChatSync.run(getApplication())
            // The open chat is reloaded on the IO thread here, so the main-thread block below only
            // swaps it in.
            val openChatFresh = if (currentChatId in changed) ChatStore.load(getApplication(), currentChatId) else null
            main.post {
                syncing = false
                syncedAt = ChatSync.lastSynced
                // One failed run is nobody's business - three failing runs
                // running makes it real. Until then, try again shortly.
                val problem = ChatSync.lastProblem
                if (problem.isEmpty()) { syncMisses = 0; syncProblem = "" }
                else if (++syncMisses >= 3) syncProblem = problem
                else main.postDelayed({ syncChats() }, 5_000)
                if (changed.isNotEmpty()) refreshChats()
                if (ChatSync.pinsChanged) {
                    ChatSync.pinsChanged = false
                    archiveVersion++   // the archive re-reads what just came down
                }
                // The open chat was rewritten from the file; adopt it unless a
                // race is still in flight.
                if (openChatFresh != null && !busy) showChat(currentChatId, openChatFresh)
            }
        }
    }

    private fun shareSoon() {
        if (!settings.syncChats) return
        // Each save restarts the wait, so only the last save in a burst syncs: saves at 0 s and 5
        // s give one sync at 13 s.
        shareJob?.cancel()
        shareJob = viewModelScope.launch {
            kotlinx.coroutines.delay(8_000)
            // A reply still running skips this sync; the next save schedules another.
            if (!busy) syncChats()
        }
    }

    fun refreshChats() {
        viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(150)
            // Emptied chats are kept out of the list.
            val all = ChatStore.list(getApplication())
                .filter { !it.emptied }
            main.post {
                chatList.clear(); chatList.addAll(all)
            }
        }
    }

    /** Open the chat the user was on last. */
    fun openLastChat() {
        val last = settings.lastChatId
        if (last.isBlank() || last == currentChatId) return
        // Chats missing from the list, such as emptied ones, are not reopened.
        if (chatList.any { it.id == last }) openChat(last)
    }

    fun openChat(id: String, scrollTo: String? = null) {
        Notify.seen(getApplication(), "chat:$id")
        pickedByYou = true
        // Reopening the open chat only moves the scroll target; messages are not reloaded.
        if (id == chatId) { scrollTarget = scrollTo; return }
        Speaker.stop()
        // Loading parses the chat file, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // A chat whose file can no longer be loaded leaves the current chat on screen.
            val loaded = ChatStore.load(getApplication(), id) ?: return@launch
            main.post {
                showChat(id, loaded)
                scrollTarget = scrollTo
            }
        }
    }

    fun deleteChat(id: String) {
        ChatStore.delete(getApplication(), id)
        settings.setChatDraft(id, "")
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            com.pelnono.local.AudioLibrary.deleteForChat(id, onLedger = ctx::enqueue)
        }
        chatList.removeAll { it.id == id }
        // Deleting the open chat leaves a fresh empty one in its place.
        if (id == chatId) newChat()
    }

    /** Saves a reply that belongs to another chat into that chat's file. */
    private fun keepStrayReply(owner: String, reply: UiMsg) {
        val ctx = getApplication<Application>()
        // Snapshot on the VM thread - the worker must not read live state.
        val stray = SavedMsg(reply.id, reply.role, reply.text, reply.time, reply.model,
            reply.error, reply.attachments.map { it.base64 },
            reply.sources.toList(), reply.searched, reply.notice,
            reply.isStep, reply.details.toList(), reply.sizes.toList())
        viewModelScope.launch(Dispatchers.IO) {
            // If the owner chat can no longer be loaded, the stray reply is dropped.
            val (created, saved) = ChatStore.load(ctx, owner) ?: return@launch
            ChatStore.save(ctx, owner, created, saved + stray, null,
                emptyList(), emptyList(), settings.accountTag(active))
            main.post { refreshChats() }
        }
    }

    private fun startNewDayIfNeeded() {
        // Once the user has chosen a chat, respect that - no auto-jumps.
        if (pickedByYou) return
        // An empty chat never triggers a new one.
        val last = messages.lastOrNull() ?: return
        val now = System.currentTimeMillis()
        // Both the last message and the chat's creation must fall before today, so a chat started
        // today never jumps, even if its messages are old.
        if (!busy && !sameDay(last.time, now) && !sameDay(chatCreated, now)) newChat()
    }

    var carrySearch by mutableStateOf("")

    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")

    /** Date range for the search. */
    var dateFrom by mutableStateOf<Long?>(null)
    var dateTo by mutableStateOf<Long?>(null)
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()

    fun setDateRange(from: Long?, to: Long?) {
        dateFrom = from; dateTo = to
        runSearch()
    }
    var searching by mutableStateOf(false)
    fun updateSearch(q: String) {
        searchQuery = q
        runSearch()
    }

}

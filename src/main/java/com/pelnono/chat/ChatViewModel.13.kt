package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    val main = Handler(Looper.getMainLooper())
    var settingsStart: String = ""
    lateinit var customTitle: String

    val messages: SnapshotStateList<UiMsg> = mutableStateListOf()

    lateinit var settings: ProviderSettings
        private set

    val searchHits: SnapshotStateList<SearchHit> = mutableStateListOf()

    val chatHits: SnapshotStateList<ChatHits> = mutableStateListOf()

    private var searchJob: Job? = null
    private fun runSearch() {
        // Cancelling the previous job during its delay means only the last query typed within 250
        // ms actually runs.
        searchJob?.cancel()
        val q = searchQuery
        if (q.isBlank()) {
            searchHits.clear(); chatHits.clear(); searching = false; return
        }
        searching = true
        // Date bounds are captured along with the query, so the background search uses one
        // consistent set even if the fields change in the meantime.
        val f = dateFrom
        val t = dateTo
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(250) // debounce keystrokes
            val msgs = ChatStore.search(getApplication<Application>(), q, f, t)
            val app = getApplication<Application>()
            val local = ChatStore.countHits(app, q)
                .filter { settings.pcChat(it.id).isBlank() } // only chats not tied to a PC
            // Chats on the active PC are paired with its trimmed desktop URL, and those from other
            // PCs with their map key, so each hit knows which PC it belongs to.
            val all = (remoteChats ?: emptyList()).map { settings.desktopUrl.trim() to it } +
                otherPcChats.entries.flatMap { (u, l) -> l.map { u to it } }
            val pcs = all.mapNotNull { (u, c) ->
                val n = claudeHits(app, c.title, q)
                if (n > 0) ChatHits(c.title, c.title, n, c.lastActivity, true, c.id, u) else null
            }
            // Newest activity comes first; ties go to the chat with more hits.
            val hits = (local + pcs).sortedWith(
                compareByDescending<ChatHits> { it.lastActivity }.thenByDescending { it.count }
            )
            // Lists are written only on the main thread. The query check drops results from a
            // search that a newer keystroke has replaced but whose job had already passed its
            // delay.
            main.post {
                if (searchQuery == q) { // drop stale results
                    searchHits.clear(); searchHits.addAll(msgs)
                    chatHits.clear(); chatHits.addAll(hits)
                    searching = false
                }
            }
        }
    }

    fun renameChat(name: String) {
        val n = name.trim()
        // Whitespace-only names are ignored and the current title is kept.
        if (n.isEmpty()) return
        customTitle = n
        persist()
        refreshChats()
    }

    /**
     * Attach another chat's conversation to the current one as context. It only
     * reads the other chat (local history, or the PC chat's history) and adds
     * its text here as a user message.
     */
    fun bringInChat(localId: String?, pcTitle: String?, pcId: String = "") {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // A failure loading either source is caught here and shown as a notice instead of
            // ending the coroutine.
            val result = runCatching {
                if (localId != null) {
                    val headT = ChatStore.customTitle(ctx, localId)
                    val t = headT.ifBlank { chatList.find { it.id == localId }?.title ?: "a chat" }
                    // Step messages and blank texts are left out; only user and assistant turns
                    // carry over.
                    val msgs = (ChatStore.load(ctx, localId)?.second ?: emptyList())
                        .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() && !it.step }
                        .map { val who = if (it.role == "user") "Me" else agentName(it.model).ifBlank { "Assistant" }; "$who: ${it.text}" }
                    t to msgs
                } else {
                    val t = pcTitle ?: "a Claude chat"
                    val msgs = fetchHistory(settings, pcTitle ?: "", 0, pcId).component1()
                        .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() }
                        .map { (if (it.role == "user") "Me" else "Claude") + ": " + it.text }
                    t to msgs
                }
            }
            main.post {
                // An empty conversation only adds a notice; nothing is persisted.
                result.onSuccess { (title, lines) ->
                    if (lines.isEmpty()) {
                        messages.add(UiMsg("assistant", "“$title” has nothing in it to bring in.").apply { notice = true })
                        return@onSuccess
                    }
                    // Only the last 60,000 characters are kept, so a 75,000-character history
                    // loses its first 15,000 and gains a leading ellipsis.
                    val block = lines.joinToString("\n\n")
                        .let { if (it.length > 60_000) "…\n\n" + it.takeLast(60_000) else it }
                    messages.add(UiMsg("user", "📎 Brought in from “$title” — read this before answering:\n\n$block"))
                    persist()
                }.onFailure {
                    messages.add(UiMsg("assistant", "Couldn't bring that chat in: " + (it.message ?: "it didn't load")).apply { notice = true })
                }
            }
        }
    }

    var forwardPick by mutableStateOf<Forward?>(null)

    var landing by mutableStateOf<Forward?>(null)

    /** Version counter bumped on archive, fold and side changes so readers recompose. */
    var archiveVersion by mutableStateOf(0)
        private set

    fun archive(key: String, on: Boolean) { settings.setArchived(key, on); archiveVersion++ }

    fun isArchived(key: String): Boolean = settings.isArchived(key)

    /** Archive key for a PC chat: its id, or its title when the id is blank. */
    fun pcKey(title: String, id: String): String = "pc:" + id.ifBlank { title }

    /** The Codex Desktop sessions on the chosen PC. */
    var codexChats by mutableStateOf<List<String>>(emptyList())

    /** Codex Desktop sessions per PC (url -> titles). */
    var codexChatsOn by mutableStateOf<Map<String, List<String>>>(emptyMap())

    /** Saved PCs that have a code and offer Codex Desktop. */
    fun codexPcs(): List<ProviderSettings.SavedPc> { settingsVersion; archiveVersion
        // The leading reads of settingsVersion and archiveVersion make callers recompose when
        // either changes.
        return settings.savedPcs().filter { it.code.isNotBlank() && "codex-desktop" in it.has } }

    /** The PC the open Codex chat lives on ("" = this one). */
    var codexPc by mutableStateOf("")

    /** Jump to Codex Desktop: switch to that PC first when it isn't already
     *  the active one, so the open happens there. */
    fun openCodexDesktop(url: String, name: String) {
        // This is set before any switch, so onCodexPc targets this PC even when it is already
        // active.
        codexPc = url
        // The comparison ignores case, so the same URL in a different case doesn't trigger a
        // switch.
        if (url.isNotBlank() && !url.equals(settings.desktopUrl.trim(), true)) {
            val was = settings.desktopUrl.trim()
            settings.switchPc(url)
            if (was.isNotBlank()) settings.setPcShown(was, true)
            keyChanged(Provider.DESKTOP)
            pcSwitched()
        }
        openRemote(name.ifBlank { "Codex Desktop" }, "gptd:$name")
    }

    /** Run [block] against the chosen Codex PC, or here when none is chosen. */
    fun <T> onCodexPc(block: () -> T): T =
        if (codexPc.isBlank()) block() else settings.onPc(codexPc, block)

    /**
     * Reading archiveVersion subscribes the caller, so archive, fold or side changes recompose it
     * even though the value comes from settings.
     */
    fun groupFolded(group: String): Boolean { archiveVersion.let {}; return settings.groupFolded(group) }
    fun toggleFold(group: String) { settings.setGroupFolded(group, !settings.groupFolded(group)); archiveVersion++ }

    fun sideHidden(key: String): Boolean { archiveVersion.let {}; return settings.sideHidden(key) }
    fun toggleSide(key: String) { settings.setSideHidden(key, !settings.sideHidden(key)); archiveVersion++ }

    fun pinned(): List<String> { archiveVersion.let {}; return settings.pinned() }

}

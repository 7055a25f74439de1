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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the ChatViewModel class: the PC chat opening, syncing and
// history-pulling logic. The members below are declared in other parts of the class and are used here:
//   val currentChatId: String
//   fun claudeOnPc(): String
//   fun setRemoteChatsError(s: String)
//   fun persist(list: List<*>? = null)
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    val settings = ProviderSettings(app)

    private val main = Handler(Looper.getMainLooper())

    val messages: SnapshotStateList<UiMsg> = mutableStateListOf()

    // ── PC chats ──
    private var chatId: String = ""

    var pcSyncing by mutableStateOf(false)

    /**
     * Open a chat from the PC, reusing the local chat already linked to its PC id or, failing
     * that, the one kept for its title.
     */
    fun openPcChat(title: String, pcId: String = "") {
        val existing = if (pcId.isBlank()) "" else settings.chatForPcId(pcId)
        val id = existing.ifBlank { settings.localForPc(title) }
        viewModelScope.launch(Dispatchers.IO) { loadPcChat(id, this@ChatViewModel, title, pcId) }
    }

    /** Refresh — re-pull the current PC chat from the start. */
    fun reloadPcChat() {
        val title = claudeOnPc()
        if (title.isBlank() || pcSyncing) return
        setRemoteChatsError("")
        // Reset the sync markers for both step modes so the next pull re-reads the whole history;
        // turns already on screen are skipped.
        settings.setPcSynced(currentChatId, true, 0)
        settings.setPcSynced(currentChatId, false, 0)
        syncPcChat()
    }

    /** Catch up the active PC chat — pull only what's new. */
    fun syncPcChat() {
        val title = claudeOnPc()
        if (title.isBlank() || pcSyncing) return
        // The chat id is captured before the launch, so the pull targets the chat that was active
        // when the sync started. The check on the main thread compares against it.
        val cid = currentChatId
        // Set before the launch so a second sync or reload is refused until this one finishes. It
        // is cleared on the main thread whether the pull succeeds or fails, because runCatching
        // catches the failure.
        pcSyncing = true
        viewModelScope.launch(Dispatchers.IO) {
            // A failed pull only shows an error; local messages are left untouched.
            val got = runCatching { pullPc(title, cid) }
            main.post {
                pcSyncing = false
                got.onFailure { e -> setRemoteChatsError(e.message ?: "Couldn’t reach your PC") }
            }
        }
    }

    /**
     * Fetch new PC turns and append them to the current chat, skipping any already on screen.
     * `before` runs right before the turns land. Returns whether an assistant answer arrived.
     */
    private suspend fun pullPc(
        title: String, chatId: String, before: (() -> Unit)? = null,
    ): Boolean {
        val pretty = settings.remoteShowSteps
        // Each chat keeps two sync markers, one per step mode. Switching modes resumes from that
        // mode's own marker.
        val fromSeq = settings.pcSynced(chatId, pretty)
        val chat = settings.pcChatId(chatId)
        val (turns, total) = fetchHistory(settings, title, fromSeq, chat)
        // The history is shorter than what was synced — reset the marker, import nothing.
        if (total < fromSeq) { settings.setPcSynced(chatId, pretty, 0); return false }
        // Keep chat turns, plus steps and thinking when those are shown.
        val importable = turns.filter {
            it.role == "user" || it.role == "assistant" ||
                (it.role == "step" && settings.remoteShowSteps) ||
                (it.role == "thinking" && settings.remoteShowThinking)
        }
        // Fetch each turn's images off the main thread; images that fail to load are left out.
        val imgs = importable.map { turn ->
            turn.images.mapNotNull { ref -> runCatching { fetchPicture(settings, ref, title) }.getOrNull() }
        }
        var arrived = false
        withContext(Dispatchers.Main) {
            // The user may have switched chats while we fetched — don't write into another chat.
            if (chatId != currentChatId) return@withContext
            // This runs whenever there are turns to import, even if every one of them is then
            // skipped as a duplicate.
            if (importable.isNotEmpty()) before?.invoke()
            // Content-based dedupe against the last 80 messages on screen.
            val tail = messages.takeLast(80).map { "${it.role}|${it.text.trim()}" }
            importable.forEachIndexed { i, t ->
                val isUser = t.role == "user"
                val isDetail = t.role == "step" || t.role == "thinking"
                // A user turn with the same words as the last one typed here is already on screen.
                val lastHeard = messages.lastOrNull { it.role == "user" }?.text?.trim()
                // lastHeard is read again for each turn, so a user turn appended earlier in this
                // loop also hides a later identical one.
                if (isUser && lastHeard != null && sameWords(lastHeard, t.text)) return@forEachIndexed
                // Step and thinking turns are stored with the assistant role, so they are keyed as
                // assistant.
                val key = "${if (isUser) "user" else "assistant"}|${t.text.trim()}"
                // Blank turns, such as image-only ones, are never skipped as duplicates.
                if (t.text.isNotBlank() && key in tail) return@forEachIndexed
                // imgs lines up index-for-index with importable.
                val atts = imgs[i].map { b -> Attachment(Images.toBase64(b), b) }
                messages += UiMsg(
                    if (isUser) "user" else "assistant",
                    t.text,
                    attachments = atts,
                    source = if (isUser) "" else "claude-desktop",
                ).also { m ->
                    m.isStep = isDetail
                    // Carry the turn's details and their sizes.
                    m.details += t.details
                    m.sizes += t.sizes
                }
                // Only an assistant answer counts, not a step or thinking turn.
                if (!isUser && !isDetail) arrived = true
            }
            // Set to the full total even when turns were skipped, so they are not fetched again.
            settings.setPcSynced(chatId, pretty, total)
            if (importable.isNotEmpty()) persist()
        }
        return arrived
    }

}

package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Renaming chats, looking up chats held by other PCs, and tracking the chat opened
// from a remote PC.
// Members used here and declared elsewhere in this class:
//   val settings: ProviderSettings
//   val settingsVersion: Int
//   var remoteChats: List<RemoteChat>?
//   var remoteOpen: String?  (private set)
//   var remoteOpenId: String  (private set)
//   val otherPcChats: SnapshotStateMap<String, List<RemoteChat>>
//   val currentChatId: String?
//   fun loadRemoteChats()
//   fun refreshChats()
//   fun renameChat(name: String)
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Rename a chat from the chat list: a chat held by the PC (key "pc:..."), the
     * current chat, or another chat saved on this device. [key] is the chat's key
     * as used in the list.
     */
    fun renameFromSide(key: String, name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        when {
            // A chat on the PC: rename it there, move the local label, and
            // refresh — like renaming within the chat.
            key.startsWith("pc:") -> {
                // For example, "pc:Notes" gives "Notes", which may match either an id or a title.
                val oldTitle = key.removePrefix("pc:")
                // Match by id or title.
                val chat = remoteChats.orEmpty()
                    .firstOrNull { c -> c.id == oldTitle || c.title == oldTitle } ?: return
                viewModelScope.launch(Dispatchers.IO) {
                    // Cursor chats are matched on the PC by id, others by title.
                    val ok = runCatching { renameClaudeOnPc(settings, if (chat.id.startsWith("cursor:")) chat.id else chat.title, n) }.isSuccess
                    if (ok) {
                        CookieStore(getApplication()).move(chat.title, n)
                        // remoteChats and the open chat are only changed on the main thread, after
                        // the PC rename and label move succeed.
                        main.post {
                            // Patch the chat in place (keep its id) and, if it's
                            // the open chat, re-open it under the new name.
                            remoteChats = remoteChats?.map {
                                // Keeps id, status and lastActivity; every entry with the old
                                // title is renamed.
                                if (it.title == chat.title) RemoteChat(n, it.status, it.lastActivity, it.id) else it
                            }
                            if (remoteOpen == chat.title) openRemote(n, chat.id)
                        }
                    }
                }
            }
            key == currentChatId -> renameChat(n)
            else -> viewModelScope.launch(Dispatchers.IO) {
                val ctx = getApplication<Application>()
                // A key with nothing saved is left alone.
                val saved = ChatStore.load(ctx, key) ?: return@launch
                // Rewrites the saved chat with the new name, keeping its agents.
                ChatStore.save(ctx, key, saved.first, saved.second, n, ChatStore.agents(ctx, key))
                main.post { refreshChats() }
            }
        }
    }

    internal val main = Handler(Looper.getMainLooper())
    private val remoteOpenedAtState = mutableLongStateOf(0L)

    /**
     * The PC whose chat list the open PC chat came from (blank when it's ours or
     * unknown). Lets the activity look the chat up in the right list.
     */
    var remoteOpenPc: String = ""
        private set

    /** After renaming a PC chat on this device, keep it open under the new name. */
    fun renamedRemote(old: String, new: String, pcId: String) {
        remoteChats = remoteChats?.map { if (it.title == old) RemoteChat(new, it.status, it.lastActivity, it.id) else it }
        openRemote(new, pcId)
    }

    /** Epoch ms the open PC chat was opened. */
    var remoteOpenedAt: Long
        get() = remoteOpenedAtState.longValue
        set(v) { remoteOpenedAtState.longValue = v }

    /**
     * The PC whose chat list this chat is in: ours when ours has it, else the
     * saved PC that does (by id when known, else by title). Blank when we don't
     * know (then "ours" is the safe default). So opening a chat automatically
     * knows which PC it lives on.
     */
    private fun pcHolding(title: String, pcId: String): String {
        // When pcId is given, the title is ignored entirely.
        fun isIt(c: RemoteChat) = if (pcId.isNotBlank()) c.id == pcId else c.title == title
        // Our list is checked first, so a chat found in both ours and another PC's list resolves
        // to ours.
        if (remoteChats.orEmpty().any(::isIt)) return "" // ours or unknown → default
        // Takes the first other PC in map order whose list matches, else blank.
        return otherPcChats.entries.firstOrNull { (_, l) -> l.any(::isIt) }?.key ?: ""
    }

    /** The live PC chat for a title from the open chat's own PC list, so its
     *  header/thinking reflect that PC's chats (ours by default). */
    fun openPcChat(title: String): RemoteChat? {
        // Match by id first (rename-proof, and disambiguates same-titled chats from
        // different sources) — search every loaded list, ours and other PCs'.
        if (remoteOpenId.isNotBlank()) {
            for (list in sequenceOf(remoteChats.orEmpty()) + otherPcChats.values.asSequence()) {
                list.firstOrNull { it.id == remoteOpenId }?.let { return it }
            }
        }
        // A PC equal to our trimmed desktopUrl, ignoring case, counts as ours.
        val list = if (remoteOpenPc.isBlank() || remoteOpenPc.equals(settings.desktopUrl.trim(), ignoreCase = true))
            remoteChats.orEmpty() else otherPcChats[remoteOpenPc].orEmpty()
        // If the id matched nothing anywhere, this falls back to the first chat with that title.
        return list.firstOrNull { remoteOpenId.isNotBlank() && it.id == remoteOpenId } ?: list.firstOrNull { it.title == title }
    }

    /** Whether that PC chat is currently generating (from its chat list). */
    fun openPcRunning(title: String): Boolean = openPcChat(title)?.status == "Running"

    /** Refresh the open PC chat's own list (ours or the other PC's) so its id,
     *  status and messages track. */
    fun reloadOpenPcChats() {
        val pc = remoteOpenPc
        if (pc.isBlank() || pc.equals(settings.desktopUrl.trim(), ignoreCase = true)) { loadRemoteChats(); return }
        // A PC not among the saved PCs is not reloaded.
        val saved = settings.savedPcs().firstOrNull { it.url.equals(pc, ignoreCase = true) } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed fetch leaves the existing list as it was.
            val list = runCatching { fetchChatsFor(settings, saved) }.getOrNull() ?: return@launch
            // Stored under the saved PC's url, not the casing held in remoteOpenPc.
            main.post { otherPcChats[saved.url] = list }
        }
    }

    /** [pcId] is the chat's PC id when known — opened by id, never by name alone. */
    fun openRemote(title: String?, pcId: String = "") {
        // Work out which PC holds this chat so its open-chat view uses that PC's list.
        remoteOpenPc = if (title == null) "" else (pcHolding(title, pcId).ifBlank { settings.desktopUrl.trim() })
        remoteOpenedAt = System.currentTimeMillis()
        remoteOpen = title
        remoteOpenId = pcId
        // Remember it, so a fresh launch reopens this chat.
        if (title != null) { settings.lastRemoteChat = title; settings.lastRemoteId = pcId }
    }

    /** Error from loading the PC's chats, empty when none. */
    var remoteChatsError by mutableStateOf("")

    /** Whether the PC's chats are loading right now. */
    var remoteLoadingNow by mutableStateOf(false)

    /**
     * Whether a PC chat is already open locally — by its id (rename-proof; the id
     * is stable), else by the title we kept it under.
     */
    fun alreadyHere(title: String, pcId: String): Boolean =
        (pcId.isNotBlank() && settings.chatForPcId(pcId).isNotBlank()) || settings.localForPc(title).isNotBlank()

    /** Whether the active PC advertises [what] among its features. False when no
     *  PC is set up. */
    fun pcHas(what: String): Boolean {
        settingsVersion // Compose tracks this, so a saved PC/pairing change recomposes
        // Both a PC url and its key are required.
        if (settings.desktopUrl.isBlank() || settings.key(Provider.DESKTOP).isBlank()) return false
        return settings.activePcHas().contains(what)
    }

}

package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    val chatKinds = ConcurrentHashMap<String, String>()
    val lastSeenAt = ConcurrentHashMap<String, Long>()

    // Chats borrowed from the other shown PCs, keyed by PC URL.
    val otherPcChats: SnapshotStateMap<String, List<RemoteChat>> = mutableStateMapOf()

    /**
     * Ask the active PC who it is and learn it.
     */
    fun learnActivePc() {
        learnAllPcs()
        if (settings.desktopBase().isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val (name, kind, canModel) =
                runCatching { fetchPcHello(settings) }.getOrElse { Triple("", "", null) }
            // All three empty means the call failed or the PC said nothing, so nothing is learned.
            if (name.isBlank() && kind.isBlank() && canModel == null) return@launch
            settings.learnPc(settings.desktopUrl.trim(), name, kind, canModel)
            // settingsVersion is bumped through main, not from this IO coroutine.
            main.post { settingsVersion++ }
            // The PC's identity is known now, so the other PCs' models can be refreshed.
            refreshOtherPcModels()
        }
    }

    // ── Cursor chats ──────────────────────────────────────────────────────────

    /**
     * Every Cursor chat (id `cursor:…`), paired with the URL of the PC it lives on:
     * the PC in use first, then the other shown PCs, newest first.
     */
    fun cursorChats(): List<Pair<String, RemoteChat>> {
        val here = settings.desktopUrl.trim()
        val here2 = (remoteChats ?: emptyList()).filter { it.id.startsWith("cursor:") }.map { here to it }
        val elsewhere = otherPcChats.entries.flatMap { (url, list) ->
            list.filter { it.id.startsWith("cursor:") }.map { url to it }
        }
        // Local chats come first, so distinctBy keeps the in-use PC's copy when the same id also
        // appears on another PC. Sorting happens after that choice.
        return (here2 + elsewhere)
            .distinctBy { it.second.id }
            .sortedByDescending { it.second.lastActivity }
            // A locally stored rename wins over the chat's own title.
            .map { (pc, c) ->
                val renamed = settings.cursorTitleFor(c.id)?.takeIf { it.isNotBlank() }
                pc to (if (renamed != null) RemoteChat(renamed, c.status, c.lastActivity, c.id, c.model)
                    else c)
            }
    }

    /**
     * The model an open Cursor chat should reply with:
     *  1. the model stored for this chat;
     *  2. the model the chat itself reports;
     *  3. "auto".
     */
    fun openCursorModel(): String {
        // The value is unused; the read only touches settingsVersion.
        @Suppress("UNUSED_VARIABLE") val v = settingsVersion
        // A stored model is returned exactly as stored. Only the chat's own model or the fallback
        // gets the prefix, as in "cursor/auto".
        settings.cursorModelFor(remoteOpenId)?.takeIf { it.isNotBlank() }?.let { return it }
        val model = cursorChats().firstOrNull { it.second.id == remoteOpenId }
            ?.second?.model?.takeIf { it.isNotBlank() } ?: "auto"
        return "cursor/$model"
    }

    /**
     * Store a local title for a Cursor chat; a blank name is ignored.
     */
    fun renameCursorChat(id: String, name: String) {
        val chosen = name.trim()
        if (chosen.isBlank()) return
        settings.setCursorTitleFor(id, chosen)
        // Force the archive to redraw.
        setArchiveVersion(archiveVersion + 1)
    }

    /**
     * The kind of the saved PC in use, or null if it isn't saved.
     */
    fun inUseKind(): String? {
        val here = settings.desktopUrl.trim()
        return settings.savedPcs().firstOrNull { it.url.equals(here, ignoreCase = true) }?.kind
    }

    // ── Visibility ─────────────────────────────────────────────────────────────

    /** The shown PCs other than the one in use. */
    fun shownOtherPcs(): List<ProviderSettings.SavedPc> {
        @Suppress("UNUSED_VARIABLE") val v = settingsVersion
        @Suppress("UNUSED_VARIABLE") val a = archiveVersion
        val here = settings.desktopUrl.trim()
        return settings.pcsShown().filter {
            !it.url.equals(here, ignoreCase = true) && settings.pcShown(it.url)
        }
    }

    /**
     * Tell the desktops which saved PCs are stacked together, at most once every ten
     * minutes.
     */
    private var pcsToldAt = 0L
    private fun tellDesktopsAboutPcs() {
        // pcsToldAt starts at 0, so the first call always goes through. 600_000 ms is ten minutes.
        if (System.currentTimeMillis() - pcsToldAt < 600_000) return
        // The time is stamped before the launch, so a failed send is not retried until the window
        // passes.
        pcsToldAt = System.currentTimeMillis()

        val here = settings.desktopUrl.trim()
        // Only PCs saved by a bare channel name, and only the one in use or shown ones.
        val room = Regex("^[a-z0-9]{6,32}$")
        val stack = settings.savedPcs().filter { pc ->
            val ch = pc.url.trim().lowercase(Locale.ROOT)
            room.matches(ch) && (pc.url.equals(here, ignoreCase = true) || settings.pcShown(pc.url))
        }
        if (stack.size < 2) return   // a single PC has nothing to be stacked with

        viewModelScope.launch(Dispatchers.IO) { tellDesktops(stack, this@ChatViewModel) }
    }

    /**
     * Refresh the chats living on the other shown PCs, one request each. A PC that
     * doesn't answer keeps whatever chats it last had.
     */
    fun refreshOtherPcChats() {
        tellDesktopsAboutPcs()
        val shown = shownOtherPcs()
        // Drop the chats of PCs that are no longer shown.
        otherPcChats.keys.filter { url -> shown.none { it.url == url } }
            .forEach { otherPcChats.remove(it) }
        for (pc in shown) {
            viewModelScope.launch(Dispatchers.IO) {
                // A failure or null result leaves the PC's previous list in place.
                val list = runCatching { fetchChatsFor(settings, pc) }.getOrNull() ?: return@launch
                main.post { otherPcChats[pc.url] = list }
            }
        }
    }

    /**
     * Rename a chat on the PC at [url], then refresh the other PCs' chats. A blank
     * name is ignored and failures are swallowed.
     */
    fun renameOnPc(url: String, c: RemoteChat, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                settings.onPc(url) {
                    // A Cursor chat is matched by its id, any other chat by its title.
                    val resolveKey = if (c.id.startsWith("cursor:")) c.id else c.title
                    renameClaudeOnPc(settings, resolveKey, trimmed)
                }
            }
            // This runs even when the rename failed, because runCatching swallows the error.
            refreshOtherPcChats()   // pull the new state back from that PC
        }
    }

    /**
     * Find a chat in the other PCs' lists by its id or its title, paired with the URL
     * of the PC that holds it.
     */
    fun otherPcChat(key: String): Pair<String, RemoteChat>? {
        // A "pc:" prefix is stripped first. The first PC, in map order, with an id or title match
        // wins.
        val bare = key.removePrefix("pc:")
        for ((url, list) in otherPcChats.entries) {
            val chat = list.firstOrNull { it.id == bare || it.title == bare }
            if (chat != null) return url to chat
        }
        return null
    }

}

package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private var remoteLoading = false

    private var watchingVoice = false

    val settings = ProviderSettings(application)

    private val main = Handler(Looper.getMainLooper())

    // The PC the open remote chat lives on, by url.
    private var remoteOpenPc = ""

    // Chat lists of the other PCs, by url. Snapshot map so a fetch that lands
    // later redraws on its own.
    private val otherPcChats: SnapshotStateMap<String, List<RemoteChat>> = mutableStateMapOf()

    // Which PC the current remoteChats list belongs to, so a switched PC never
    // shows the previous one's chats.
    private var remoteChatsPc = ""

    private var chatId = ""

    // Hiding the active PC switches to the first other shown PC instead.
    fun togglePcShown(url: String) {
        if (url.equals(settings.desktopUrl.trim(), true)) {
            // With no other shown PC the active one can't be hidden, and nothing changes.
            val next = shownOtherPcs().firstOrNull() ?: return
            settings.setPcShown(url, false)
            settings.switchPc(next.url)
            // The active PC is kept out of the shown set; openOnPc and backToChatsPc likewise
            // re-show the PC they leave.
            settings.setPcShown(next.url, false)
            keyChanged(Provider.DESKTOP)
            pcSwitched()
        } else {
            settings.setPcShown(url, !settings.pcShown(url))
        }
        archiveVersion++
        refreshOtherPcChats()
    }

    // Switch back to the saved PC the open remote chat lives on.
    fun backToChatsPc() {
        val pc = remoteOpenPc
        // Urls compare trimmed and ignoring case, as everywhere in this class.
        if (remoteOpen == null || pc.isBlank() || pc.equals(settings.desktopUrl.trim(), true)) return
        if (settings.savedPcs().none { it.url.equals(pc, true) }) return
        val was = settings.desktopUrl.trim()
        settings.switchPc(pc)
        if (was.isNotBlank()) settings.setPcShown(was, true)
        keyChanged(Provider.DESKTOP)
        pcSwitched()
        refreshOtherPcChats()
    }

    // Runs `block` against the saved PC the open remote chat lives on, or
    // against the active PC when that is the same one or isn't saved.
    fun <T> onOpenChatsPc(block: () -> T): T {
        val pc = remoteOpenPc
        if (remoteOpen != null && pc.isNotBlank() && !pc.equals(settings.desktopUrl.trim(), true) &&
            settings.savedPcs().any { it.url.equals(pc, true) }
        ) {
            return settings.onPc(pc, block)
        }
        return block()
    }

    fun openOnPc(url: String, c: RemoteChat) {
        if (!url.equals(settings.desktopUrl.trim(), true)) {
            val was = settings.desktopUrl.trim()
            settings.switchPc(url)
            if (was.isNotBlank()) settings.setPcShown(was, true)
            keyChanged(Provider.DESKTOP)
            pcSwitched()
        }
        // Opened after the switch, so the chat's PC is the active one.
        openRemote(c.title, c.id)
        refreshOtherPcChats()
    }

    fun pcSwitched() {
        learnActivePc()
        LanRoute.forget()
        // Keep the chat list of the PC being left so its tab updates in place
        // when re-selected; the new PC's cached list (if any) shows at once.
        val was = settings.desktopUrl.trim()
        // Callers switch before calling, so `was` is already the new PC; the list still belongs to
        // remoteChatsPc, the PC being left, and is kept under that url unless it is the new one.
        remoteChats?.let { if (remoteChatsPc.isNotBlank() && !remoteChatsPc.equals(was, true)) otherPcChats[remoteChatsPc] = it }
        remoteChats = otherPcChats.entries.firstOrNull { it.key.equals(was, true) }?.value
        // A blank remoteChatsPc means the list belongs to no PC yet.
        remoteChatsPc = if (remoteChats != null) was else ""
        // A fetch still running for the old PC would otherwise block this load; that fetch drops
        // its result at the forPc check.
        remoteLoading = false
        loadRemoteChats()
    }

    // Fetches the active PC's chats in the background, retrying up to four
    // times with a doubling wait. A result for a PC that is no longer active
    // is dropped.
    fun loadRemoteChats() {
        // remoteLoading keeps a second fetch from starting while one runs.
        if (!claudeRemoteOn || settings.desktopBase().isBlank() ||
            settings.key(Provider.DESKTOP).isBlank() || remoteLoading
        ) return
        // A PC running neither Claude app gets an empty list and counts as online, with no fetch.
        if (!pcHas("claude-desktop") && !pcHas("claude-cli")) {
            remoteChats = emptyList()
            remoteChatsPc = settings.desktopUrl.trim()
            remoteChatsError = ""
            pcOnline = true
            return
        }
        remoteLoading = true
        remoteLoadingNow = true
        val forPc = settings.desktopUrl.trim()
        viewModelScope.launch(Dispatchers.IO) {
            var wait = 2000L
            for (attempt in 0 until 4) {
                val r = runCatching { fetchChats(settings) }
                // Checked after every attempt, before any state is touched: once the active PC
                // changes, this fetch ends quietly and leaves its flags to pcSwitched, which
                // clears remoteLoading itself.
                if (settings.desktopUrl.trim() != forPc) return@launch
                if (r.isSuccess) {
                    val list = r.getOrThrow()
                    for (c in list) {
                        if (c.id.isBlank()) continue
                        val chatId = settings.chatForPcId(c.id)
                        if (chatId.isNotBlank() && settings.pcChat(chatId) != c.title) {
                            // The PC renamed this chat: carry its cookies over to the new name.
                            val old = settings.pcChat(chatId).takeIf { it.isNotBlank() }
                            if (old != null) {
                                // Moved before setPcChat, since the old name is read from pcChat.
                                // A failed move is ignored and the rename still goes through.
                                runCatching { CookieStore(getApplication<Application>()).move(old, c.title) }
                            }
                            settings.setPcChat(chatId, c.title)
                            settings.setLocalForPc(c.title, chatId)
                        }
                    }
                    cacheChats(settings, list)
                    // The view-model state is written on the main thread only, which also keeps
                    // the remoteLoading guard consistent.
                    main.post {
                        remoteChats = list
                        remoteChatsPc = forPc
                        remoteChatsError = ""
                        remoteLoading = false
                        remoteLoadingNow = false
                        pcOnline = true
                    }
                    return@launch
                }
                // Only the fourth failure shows an error; earlier ones retry silently.
                if (attempt == 3) {
                    val why = r.exceptionOrNull()?.message ?: "Couldn't reach your PC"
                    main.post { remoteChatsError = why }
                } else {
                    delay(wait)
                }
                // Waits run 2 s, 4 s and 8 s between the four attempts, 14 s in all; none follows
                // the last.
                wait *= 2
            }
            main.post {
                remoteLoading = false
                remoteLoadingNow = false
                pcOnline = false
            }
        }
    }

    var startingClaude by mutableStateOf(false)

    // Ask the paired PC to start Claude and call `then(reason)` on the main
    // thread — reason is "" on success, else the error's message. The chat
    // list is reloaded after a short wait.
    fun startClaudeDesktop(then: (reason: String) -> Unit = {}) {
        // Guards double taps; the flag is reset on the main thread whatever the result.
        if (startingClaude) return
        startingClaude = true
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { startClaudeOnPc(settings) }
            main.post {
                startingClaude = false
                if (r.isSuccess) {
                    then("")
                } else {
                    then(r.exceptionOrNull()?.message ?: "")
                }
            }
            // Reloads after the wait whether the start succeeded or not.
            delay(6_000)
            main.post { loadRemoteChats() }
        }
    }

    // ── Remote-chat view options ───────────────────────────────────────────
    // Persisted and app-wide — how much of a read PC chat is worth showing.
    private val remoteShowStepsState = mutableStateOf(settings.remoteShowSteps)
    private val remoteShowThinkingState = mutableStateOf(settings.remoteShowThinking)
    var remoteShowSteps: Boolean
        get() = remoteShowStepsState.value
        set(v) { remoteShowStepsState.value = v }

    /**
     * The setter only updates the on-screen state; this also persists it.
     */
    fun updateRemoteShowSteps(v: Boolean) { remoteShowSteps = v; settings.remoteShowSteps = v }

    var remoteShowThinking: Boolean
        get() = remoteShowThinkingState.value
        set(v) { remoteShowThinkingState.value = v }

    fun updateRemoteShowThinking(v: Boolean) { remoteShowThinking = v; settings.remoteShowThinking = v }

    // ── Kokoro voice ─────────────────────────────────────────────────────────

    private val useKokoroState = mutableStateOf(settings.useKokoro)
    private val kokoroVoiceState = mutableStateOf(settings.kokoroVoice)

    // Reading VoiceInstall.changed makes readers recompose when the install state moves.
    val kokoroInstalled: Boolean get() { VoiceInstall.changed; return KokoroVoice.isInstalled(getApplication()) }
    val kokoroProgress: String? get() = VoiceInstall.label.ifEmpty { null }
    val kokoroFraction: Float get() = VoiceInstall.fraction
    var kokoroError: String get() = VoiceInstall.error; set(v) { VoiceInstall.error = v }
    var useKokoro: Boolean
        get() = useKokoroState.value
        set(v) { useKokoroState.value = v }
    var kokoroVoice: Int
        get() = kokoroVoiceState.value
        set(v) { kokoroVoiceState.value = v }

    // Start the Kokoro install. VoiceDownload owns the download; the collector
    // below only mirrors its progress into this view model.
    fun installKokoro() {
        // A running download is left alone and its error is not cleared.
        if (VoiceDownload.running()) return
        kokoroError = ""
        VoiceDownload.start(getApplication())
        // One collector per view model; it runs until viewModelScope is cancelled.
        if (watchingVoice) return
        watchingVoice = true
        viewModelScope.launch { snapshotFlow { VoiceInstall.changed }.collect { syncKokoro() } }
    }
    fun cancelKokoro() { KokoroVoice.cancelInstall() }
    /**
     * The bump makes kokoroInstalled readers and the collector see the removal.
     */
    fun removeKokoro() { Speaker.stop(); KokoroVoice.uninstall(getApplication()); VoiceInstall.changed++ }

    /**
     * A retry is only needed when turning the voice on.
     */
    fun toggleKokoro(on: Boolean) { settings.useKokoro = on; useKokoro = on; Speaker.useKokoro = on; if (on) Speaker.retryKokoro() }

    fun chooseKokoroVoice(v: Int) { settings.kokoroVoice = v; kokoroVoice = v; Speaker.kokoroVoice = v; Speaker.retryKokoro() }

}

package com.pelnono.chat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnono.chat.ProviderSettings.SavedPc
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /** A message waiting to be sent. */
    class Queued(val text: String, val pictures: List<Attachment>, internal val files: List<PickedDoc> = emptyList())

    private var draftSave: Job? = null
    /**
     * Volatile makes each write visible to other threads at once, but a read followed by a write
     * is still not atomic.
     */
    @Volatile private var gptUsedAt = 0L
    private var pcsToldAt = 0L
    private var queueWatch: Job? = null
    private var remoteLoading = false
    private var searchJob: Job? = null
    private var syncMisses = 0
    private var watchingVoice = false

    /**
     * Group names are migrated before any initializer below reads settings, including the chat
     * order parsed further down.
     */
    val settings = ProviderSettings(app).also { it.migrateGroupNames() }

    val main = Handler(Looper.getMainLooper())

    /** Session id, a fresh random UUID. */
    var sessionId = java.util.UUID.randomUUID().toString(); private set

    /**
     * Holds only the latest value, and setting it to the value it already has does not notify
     * collectors again.
     */
    val resumed = kotlinx.coroutines.flow.MutableStateFlow(false)

    var tokens by mutableStateOf(Auth.load(app))
    var active by mutableStateOf(settings.active)
    var activeModel by mutableStateOf(settings.activeModel)
    var busy by mutableStateOf(false)
    var signInStatus by mutableStateOf("")
    var desktopPairStatus by mutableStateOf("")

    /** This conversation's messages — the same list the screen shows. */
    val messages = androidx.compose.runtime.mutableStateListOf<UiMsg>()
    val pending = androidx.compose.runtime.mutableStateListOf<Attachment>()

    /** Why the last attach failed; empty = no error. */
    var attachError by mutableStateOf("")
        private set

    var imageMode by mutableStateOf(false)
    var imageProvider by mutableStateOf(settings.imageProvider)

    /** Auto-speak: read replies aloud as they arrive. */
    var autoSpeak by mutableStateOf(settings.autoSpeak)
    var settingsVersion by mutableStateOf(0)
    var webSearchMode by mutableStateOf(settings.webSearchMode)

    /** Per-provider catalog sync status. */
    val catalogStatus = androidx.compose.runtime.mutableStateMapOf<String, String>()
    /**
     * A plain map rather than state, so adding or removing a job never triggers recomposition.
     */
    private val catalogJobs = mutableMapOf<Provider, Job>()

    var syncedAt by mutableStateOf(0L)
    var syncProblem by mutableStateOf("")
    var pcOnline by mutableStateOf<Boolean?>(null)

    /** Chats whose reply you've pressed Stop on. */
    private val stopped = Collections.synchronizedSet(mutableSetOf<String>()) // user-stopped ids

    val ollamaOn = androidx.compose.runtime.mutableStateMapOf<String, Boolean>() // local server reachable & on

    /**
     * Initializers run top to bottom, so this runs before any property declared below it is set.
     */
    init {
        refreshAllModels()
    }

    /** Ids of PC picture jobs already being drawn here, so each job is started only once. */
    val drawingForPc = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Runs until viewModelScope is cancelled. A job whose id is already in drawingForPc makes add
     * return false, so it is not drawn twice. Each runPictureJob is a child coroutine and also
     * stops when the scope is cancelled.
     */
    init {
        // Every 5 s, pick up the pictures the paired PC wants drawn.
        viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(5000)
            while (true) {
                if (settings.desktopBase().isNotBlank() && settings.desktopKey().isNotBlank()) {
                    // A failed fetch counts as no jobs, so one network error never ends the loop.
                    runCatching { fetchWantedPictures(settings) }.getOrDefault(emptyList()).forEach { job ->
                        if (drawingForPc.add(job.id)) launch { runPictureJob(job, this@ChatViewModel) }
                    }
                }
                kotlinx.coroutines.delay(5000)
            }
        }
    }

    var menuHidden by mutableStateOf(settings.menuHidden)
    var chatDraftState by mutableStateOf("")
    /** Which chat [chatDraftState] was typed in. */
    var draftFor = ""; private set

    var claudeRemoteOn by mutableStateOf(settings.claudeRemoteOn)
    /** Who else, besides the main agent, should answer each message — in this chat. */
    val alsoAsk = androidx.compose.runtime.mutableStateListOf<ModelChoice>()
    var pcListUrl by mutableStateOf("")
    var pcListKind by mutableStateOf("")
    var autoPanelOpen by mutableStateOf(false)
    var togetherState by mutableStateOf(settings.replyTogether)

    /** Remote chat summaries, seeded from the cache; null while the cache is empty. */
    var remoteChats by mutableStateOf<List<RemoteChat>?>(cachedChats(settings).takeIf { it.isNotEmpty() }); private set

    init {
        boxVm = this
    }

    var remoteOpenId by mutableStateOf("")
    /**
     * The Long specialisation stores the value without boxing it on every write.
     */
    var remoteOpenedAt by mutableLongStateOf(0L)
    /** Error from loading the PC's chats, empty when none. */
    var remoteChatsError by mutableStateOf("")

    /** Whether the PC's chats are loading right now. */
    var remoteLoadingNow by mutableStateOf(false)
    /**
     * Readable and writable off the main thread without a lock. Neither keys nor values may be
     * null.
     */
    private val chatKinds = ConcurrentHashMap<String, String>()
    private val lastSeenAt = ConcurrentHashMap<String, Long>()

    // Chats borrowed from the other shown PCs, keyed by PC URL.
    val otherPcChats = androidx.compose.runtime.mutableStateMapOf<String, List<RemoteChat>>()
    // Which PC the current remoteChats list belongs to, so a switched PC never
    // shows the previous one's chats.
    private var remoteChatsPc = ""

    init {
        learnActivePc()
        loadRemoteChats()
        // Remember the paired PC on the account, or restore it from the account when this device has none.
        viewModelScope.launch(Dispatchers.IO) {
            val token = settings.accountToken
            // With no account token, the PC is neither remembered nor restored.
            if (token.isBlank()) return@launch
            val pc = settings.desktopUrl
            val code = settings.key(Provider.DESKTOP)
            // Both the URL and the code must be present to remember the PC. If either is blank,
            // both are replaced by the account's pair.
            if (pc.isNotBlank() && code.isNotBlank()) {
                Account.rememberPc(token, pc, code)
            } else {
                // Null means the account has no PC stored, so nothing changes.
                val pair = Account.pcOf(token) ?: return@launch
                // Settings and UI state are written on the main thread, not on this IO coroutine.
                // keyChanged runs before loadRemoteChats so the reload sees the new key.
                main.post {
                    settings.desktopUrl = pair.first
                    settings.setKey(Provider.DESKTOP, pair.second)
                    keyChanged(Provider.DESKTOP)
                    loadRemoteChats()
                }
            }
        }
    }

    var startingClaude by mutableStateOf(false)
    var remoteShowSteps by mutableStateOf(settings.remoteShowSteps)
    var remoteShowThinking by mutableStateOf(settings.remoteShowThinking)
    var useKokoro by mutableStateOf(settings.useKokoro)
    var kokoroVoice by mutableStateOf(settings.kokoroVoice)

    init {
        // Speaker gets these values once at startup. Later changes to the fields above do not
        // reach it from here.
        Speaker.useKokoro = useKokoro
        Speaker.kokoroVoice = kokoroVoice
    }

    /** On-device model download state, for the in-app progress bar: key -> status + fraction. */
    val localProgress = androidx.compose.runtime.mutableStateMapOf<String, String>()
    val localFraction = androidx.compose.runtime.mutableStateMapOf<String, Float>()

    /** Models each Ollama server has loaded, keyed by its base. */
    val ollamaLoaded = androidx.compose.runtime.mutableStateMapOf<String, Set<String>>()

    var joiningClaude by mutableStateOf(false); private set

    /** The running chat's id + created time. */
    var chatId: String = java.util.UUID.randomUUID().toString(); private set
    var chatCreated = System.currentTimeMillis()
    /**
     * chatId is not snapshot state. Compose observes this copy, which starts equal to it.
     */
    var currentChatIdState by mutableStateOf(chatId)

    /** Saved grouping (group -> ordered chat ids). */
    val order = androidx.compose.runtime.mutableStateMapOf<String, List<String>>().apply {
        // An empty or malformed chatOrder leaves the map empty, keeping any groups read before the
        // error. For example, {"Work":["a","b"]} gives order["Work"] = [a, b].
        runCatching { org.json.JSONObject(settings.chatOrder).let { o -> o.keys().forEach { g -> val a = o.getJSONArray(g); put(g, (0 until a.length()).map { a.getString(it) }) } } }
    }

    /** The message the list should scroll to, if any. */
    var scrollTarget: String? by mutableStateOf(null)

    init {
        // Posted, so it runs once the view model is built: syncChats uses state declared below.
        main.post { syncChats() }
    }

    /** The title the user gave this chat; blank when none was given. */
    var customTitle: String = ""

    var syncing by mutableStateOf(false)
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")

    /** Date range for the search. */
    var dateFrom by mutableStateOf<Long?>(null)
    var dateTo by mutableStateOf<Long?>(null)
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()
    var carrySearch by mutableStateOf("")
    var searching by mutableStateOf(false)

    var brandOpen by mutableStateOf("")

    /** True while syncing with the PC. */
    var pcSyncing by mutableStateOf(false); private set

    /** Messages waiting to be sent, restored from the queue file. */
    val queued = mutableStateListOf<Queued>()

    init {
        // One runCatching covers the whole file. A missing or malformed file leaves the queue
        // empty, and an entry with a missing field stops the load there, keeping only the entries
        // before it.
        runCatching {
            val a = JSONArray(queueFile.readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val pics = o.optJSONArray("pictures")?.let { p ->
                    (0 until p.length()).mapNotNull { runCatching { Images.fromBase64(p.getString(it)) }.getOrNull() }
                } ?: emptyList()
                val files = o.optJSONArray("files")?.let { f ->
                    (0 until f.length()).map {
                        val d = f.getJSONObject(it)
                        PickedDoc(d.getString("name"), d.getString("mime"), d.getString("base64"))
                    }
                } ?: emptyList()
                queued.add(Queued(o.getString("text"), pics, files))
            }
        }
        // The restored queue is handled here, which is why the flow below skips its first
        // emission. Without that skip, watchQueue would start twice.
        if (queued.isNotEmpty()) watchQueue()
        // React to later changes of the queue (the first, initial value is skipped).
        viewModelScope.launch {
            // snapshotFlow emits a copy only when the list's contents change. An emptied queue
            // does not call watchQueue.
            snapshotFlow { queued.toList() }.drop(1).collect { items ->
                saveQueue(items)
                if (items.isNotEmpty()) watchQueue()
            }
        }
    }

    /** Replies still coming, counted per chat. */
    private val answering = mutableMapOf<String, Int>()
    private val renewing = Any()

    val queuedOnPc = mutableStateListOf<String>()
    val takenByPc = mutableStateListOf<String>()

    // Text files attached to the next message, read on the device.
    internal val pendingFiles = mutableStateListOf<PickedDoc>()
    val hasAttachments: Boolean get() = pending.isNotEmpty() || pendingFiles.isNotEmpty()
    fun attachFile(ctx: Context, uri: Uri) {
        attachError = ""
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { readDoc(ctx, uri) }
            // List and state changes are posted to the main handler, which must be set before any
            // file is attached.
            main.post {
                r.onSuccess { d ->
                    when {
                        // An empty base64 payload is reported as the 8 MB limit rather than as an
                        // empty file.
                        d.base64.isEmpty() ->
                            attachError = "That file is too big for this chat (8 MB at most)."
                        fileText(d) == null ->
                            attachError = "Only text files (like .md, .txt or code) can go in this chat for now."
                        else -> pendingFiles.add(d)
                    }
                }
                r.onFailure { attachError = it.message ?: "Couldn't read that file" }
            }
        }
    }

    // Read replies aloud; turning it off stops any speech in progress.
    fun updateAutoSpeak(on: Boolean) {
        settings.autoSpeak = on; autoSpeak = on
        if (!on) Speaker.stop()
    }

    fun updateWebSearchMode(mode: String) {
        settings.webSearchMode = mode; webSearchMode = mode
    }

    // Model menus come live: for a usable cloud provider, fetch its catalog
    // when the cached copy is empty or older than a day, or when forced.
    fun refreshModels(p: Provider, force: Boolean, delayMs: Long = 0L) {
        when (p) {
            // These providers have no cloud model catalog to fetch.
            Provider.LOCAL, Provider.SSH -> return
            else -> {}
        }
        if (!usable(p)) return
        if (!force && settings.catalog(p).isNotEmpty() &&
            System.currentTimeMillis() - settings.catalogTime(p) < 24 * 3600_000L)
            return
        // Cancelling the earlier job means only the newest fetch per provider can write its
        // status, so repeated key edits within the delay end in a single request.
        catalogJobs[p]?.cancel()
        catalogJobs[p] = viewModelScope.launch(Dispatchers.IO) {
            refreshModelList(p, delayMs)
        }
    }

    // Refresh every provider's catalog where the cached copy is stale.
    fun refreshAllModels() {
        Provider.entries.forEach { refreshModels(it, false) }
    }

    // When an API key changes, refresh that one provider's list.
    fun keyChanged(p: Provider) {
        // Each keystroke-level key change restarts the 1200 ms wait, so only the last key typed is
        // checked, and forced past the day-old cache rule.
        settingsChanged(); refreshModels(p, force = true, delayMs = 1200)
    }

    fun toggleMenu() { menuHidden = !menuHidden; settings.menuHidden = menuHidden }

    // The open chat's draft, saved per chat id; non-empty text is saved after a short pause.
    var chatDraft: String
        get() = chatDraftState
        set(v) {
            chatDraftState = v; draftSave?.cancel()
            // The chat id is captured now, so a save that lands 600 ms later still goes to the
            // chat being typed in, even if another chat was opened meanwhile.
            val id = currentChatId
            draftFor = id
            // An empty draft is written at once, so clearing the box cannot be lost to a cancelled
            // pending save.
            if (v.isEmpty()) settings.setChatDraft(id, v) else {
                draftSave = viewModelScope.launch { delay(600); settings.setChatDraft(id, v) }
            }
        }

    // Pairs this phone with the desktop using a one-time code; the desktop answers with a token.
    fun pairDesktop(code: String) {
        if (settings.desktopBase().isBlank() || settings.key(Provider.DESKTOP).isBlank()) { desktopPairStatus = "Enter the PC ID and access code first."; return }
        desktopPairStatus = "Checking…"
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching {
                val c = (URL("${settings.desktopBase()}/ember/pair").openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true; connectTimeout = 20_000; readTimeout = 30_000
                    setRequestProperty("Content-Type", "application/json"); setRequestProperty("Authorization", "Bearer ${settings.key(Provider.DESKTOP)}"); emberDevice(this, settings) }
                c.outputStream.use { it.write(JSONObject().put("code", code.trim()).put("name", Build.MODEL).toString().toByteArray()) }
                // If there is no body stream, the text is empty, no JSON parses, and the error
                // falls back to "Error" plus the HTTP code.
                val ok = c.responseCode in 200..299; val s = if (ok) c.inputStream else c.errorStream; val t = s?.bufferedReader()?.readText() ?: ""; val j = runCatching { JSONObject(t) }.getOrNull()
                if (!ok) throw Exception(j?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "Error ${c.responseCode}")
                // A success response without a non-blank token still counts as a failure.
                j?.optString("token")?.takeIf { it.isNotBlank() } ?: throw Exception("No token came back")
            }
            // The outcome is applied on the main thread because it updates observed state.
            withContext(Dispatchers.Main) { verifyDesktopPairing(r) }
        }
    }

    private fun flushDraft() {
        draftSave?.let {
            // Only a save still pending is cancelled and written now; a finished save has already
            // stored the draft.
            if (it.isActive) { it.cancel(); settings.setChatDraft(draftFor, chatDraftState) }
        }
    }

    fun updateClaudeRemoteOn(v: Boolean) {
        claudeRemoteOn = v
        settings.setClaudeRemoteOn(v)
        // Remote chats are loaded only when the switch turns on.
        if (v) loadRemoteChats()
    }

    /** The phone's own agents while they are parked. */
    var parkedAgents: List<ModelChoice>? = null

    /** Sets the phone's agents: into the parked list while one is parked, else into [alsoAsk]. */
    private fun setPhoneAgents(list: List<ModelChoice>) {
        // While agents are parked, the new list waits there and the visible panel is left alone.
        if (parkedAgents != null) parkedAgents = list
        else { alsoAsk.clear(); alsoAsk.addAll(list) }
    }

    /** The machine an agent id refers to, in one comparable form: the "@pc" on a PC
     *  id, else — for a Claude model — the desktop URL set in Settings.
     *  Other models live on no machine. */
    private fun machineOf(m: String): String = when {
        // "@Desk/opus" gives "desk": the part between "@" and the first "/", lowercased so case
        // doesn't split one PC into two.
        m.startsWith("@") -> m.substring(1).substringBefore('/').lowercase()
        // Every Claude model maps to the same desktop URL, trimmed and lowercased to compare like
        // the PC form.
        m.startsWith("claude-cli/") -> settings.desktopUrl.trim().lowercase()
        else -> ""
    }

    /** Two ids name the same agent when they're the same model on the same machine.
     *  A Claude model that isn't a numbered copy also matches by its label. */
    private fun sameAgent(a: String, b: String): Boolean {
        // The machines must match before anything else, so the same model on two PCs is two
        // agents.
        val ma = machineOf(a); val mb = machineOf(b)
        if (ma != mb) return false
        val ea = a.substringAfterLast('/'); val eb = b.substringAfterLast('/')
        if (ea == eb) return true
        // A '#' marks a numbered copy, which matches only by its exact tail ("x#2" never equals
        // "x"), not by label.
        fun claude(x: String) = x.contains("claude-cli/") && !x.contains('#')
        return claude(a) && claude(b) && claudeModelLabel(ea) == claudeModelLabel(eb)
    }

    /** Drop every also-asked agent; the main one answers alone. */
    fun answerAlone() { alsoAsk.clear() }

    /** Deselect one agent by id, together with every agent equivalent to it. */
    fun dropAgent(model: String) { alsoAsk.removeAll { sameAgent(it.model, model) } }

    /** Drop the main agent: the first also-asked agent takes its place. With
     *  nothing also asked there is nothing to drop it to, so it stays put. */
    fun dropMain(): Boolean {
        // With nothing also asked, this returns false and leaves the main agent in place.
        val first = alsoAsk.firstOrNull() ?: return false
        // Removed first, so the promoted agent isn't both main and also-asked.
        alsoAsk.removeAt(0)
        selectModel(first)
        return true
    }

    /** Whether the agents in the panel reply together; remembered in settings. */
    var together: Boolean
        get() = togetherState
        set(v) {
            togetherState = v
            settings.setReplyTogether(v)
        }

    /** Bumps whenever a chat's mode pair changes, so readers redraw right away. */
    private var modeVersion by mutableStateOf(0)

    /** The key of the chat you're looking at: the open remote chat, else the local one. */
    private fun modeKey(): String =
        remoteOpen?.let { pcKey(it, remoteOpenId) } ?: currentChatId

    /** Which mode pair a chat key points at. The read of [modeVersion] is what makes
     *  a composable reading these redraw when a pair changes. */
    fun chatModeOf(key: String): String { modeVersion; return settings.chatModeFor(key) }
    /**
     * Each of these reads modeVersion only to subscribe to it; the value itself comes from
     * settings.
     */
    fun chatFirstOf(key: String): String { modeVersion; return settings.chatFirstFor(key) }
    fun chatLeadOf(key: String): String { modeVersion; return settings.chatLeadFor(key) }
    fun hostOffOf(key: String): Boolean { modeVersion; return settings.hostOffFor(key) }

    /** Whether the host is off for the chat you're looking at, remembered per chat. */
    var hostOff: Boolean
        get() = hostOffOf(modeKey())
        set(v) { settings.setHostOffFor(modeKey(), v); modeVersion++ }

    /** The mode of the chat you're looking at, remembered per chat. */
    var chatMode: String
        get() = chatModeOf(modeKey())
        set(v) { settings.setChatModeFor(modeKey(), v); modeVersion++ }

    /** Who answers first in the chat you're looking at, remembered per chat. */
    var chatFirst: String
        get() = chatFirstOf(modeKey())
        set(v) { settings.setChatFirstFor(modeKey(), v); modeVersion++ }

    /** The lead of the chat you're looking at, remembered per chat. */
    var chatLead: String
        get() = chatLeadOf(modeKey())
        set(v) { settings.setChatLeadFor(modeKey(), v); modeVersion++ }

    /** Make an agent the main answerer, dropping it from the also-asked ones. */
    fun switchTo(c: ModelChoice) {
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        selectModel(c)
    }

    /** Make an agent answer first, dropping it from the also-asked ones; the agent that
     *  answered first until now stays in the panel and answers after it. */
    fun answerFirst(c: ModelChoice) {
        val was = ModelChoice(active, activeModel)
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        if (!sameAgent(was.model, c.model) && !isAlsoAsked(was)) alsoAsk.add(0, was)
        selectModel(c)
        chatFirst = c.model
    }

    /** Add or remove one agent from "ask also". */
    fun toggleAlsoAsk(c: ModelChoice) {
        // Removal takes every equivalent id, not just this one; numbered copies have a different
        // tail and stay.
        if (isAlsoAsked(c)) alsoAsk.removeAll { sameAgent(it.model, c.model) }
        else alsoAsk.add(c)
        keepAgents()
    }

    /** Once the chat has a user message, save it so the panel change is remembered. */
    private fun keepAgents() {
        // A chat without any user message isn't saved just because the panel changed.
        if (messages.any { it.role == "user" }) persist()
    }

    fun isAlsoAsked(c: ModelChoice) = alsoAsk.any { sameAgent(it.model, c.model) }

    /** The numbered copies of one agent among the also-asked ones. */
    fun copiesOf(c: ModelChoice): List<ModelChoice> =
        alsoAsk.filter { it.provider == c.provider && it.model.substringBefore('#') == c.model && '#' in it.model }

    /** Ask this agent once more, as a copy numbered after the highest one so far. */
    fun addCopy(c: ModelChoice) {
        // Numbering comes from the highest existing copy: copies "#2" and "#3" give "#4"; with no
        // copies it is 1 + 1, so the first copy is "#2". A suffix that isn't a number counts as 1.
        val next = (copiesOf(c).maxOfOrNull { it.model.substringAfter('#').toIntOrNull() ?: 1 } ?: 1) + 1
        alsoAsk.add(ModelChoice(c.provider, c.model + "#" + next))
        keepAgents()
    }

    fun removeCopy(copy: ModelChoice) {
        // Unlike dropAgent, this removes one matching entry, so the other copies stay.
        alsoAsk.remove(copy)
        keepAgents()
    }

    /** The follow-up suggestions shown in the composer. */
    var suggestions: List<String> by mutableStateOf(emptyList())

    /** The PC chat open in the transcript, or null for a normal local chat. */
    var remoteOpen: String? by mutableStateOf(null)
        private set
    /** Refresh a session's activity stamp. */
    fun touchRemote(title: String) {
        val base = remoteChats ?: return
        val now = System.currentTimeMillis()
        // Every session with this title gets the new stamp; a fresh list is assigned so readers of
        // the state see the change. With no sessions loaded this does nothing.
        remoteChats = base.map { if (it.title == title) RemoteChat(it.title, it.status, now, it.id) else it }
    }

    /** Pagination for the two drawer sections. */
    var showRemote by mutableStateOf(10)
    var showLocal by mutableStateOf(10)

    /** Adds the picture request and an assistant reply to the transcript, then makes
     *  the picture in the background. */
    fun pictureFrom(r: PictureRequest) {
        messages += UiMsg("user", r.prompt)
        val a = UiMsg("assistant", "", initialModel = r.label)
        a.status = "Creating the picture…"; messages += a
        viewModelScope.launch { loadPictures(this, a, r) }
    }

    // Renaming chats, looking up chats held by other PCs, and tracking the chat opened
    // from a remote PC.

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
        val hereChats = (remoteChats ?: emptyList()).filter { it.id.startsWith("cursor:") }.map { here to it }
        val elsewhere = otherPcChats.entries.flatMap { (url, list) ->
            list.filter { it.id.startsWith("cursor:") }.map { url to it }
        }
        // Local chats come first, so distinctBy keeps the in-use PC's copy when the same id also
        // appears on another PC. Sorting happens after that choice.
        return (hereChats + elsewhere)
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
        archiveVersion = archiveVersion + 1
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

        viewModelScope.launch(Dispatchers.IO) { tellDesktopsAboutPcsJob(stack) }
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

    /**
     * The setter only updates the on-screen state; this also persists it.
     */
    fun updateRemoteShowSteps(v: Boolean) { remoteShowSteps = v; settings.remoteShowSteps = v }

    fun updateRemoteShowThinking(v: Boolean) { remoteShowThinking = v; settings.remoteShowThinking = v }

    // ── Kokoro voice ─────────────────────────────────────────────────────────

    // Reading VoiceInstall.changed makes readers recompose when the install state moves.
    val kokoroInstalled: Boolean get() { VoiceInstall.changed; return KokoroVoice.isInstalled(getApplication()) }
    val kokoroProgress: String? get() = VoiceInstall.label.ifEmpty { null }
    val kokoroFraction: Float get() = VoiceInstall.fraction
    var kokoroError: String get() = VoiceInstall.error; set(v) { VoiceInstall.error = v }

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

    fun chooseKokoroVoice(v: Int) { settings.kokoroVoice = v; kokoroVoice = v; Speaker.testKokoro(v) }

    /** Last local-install error; empty when there is none. */
    var localError by mutableStateOf("")

    fun chooseImageProvider(ip: ImageProvider) {
        settings.setImageProvider(ip); imageProvider = ip
    }

    /** Begin downloading a local model in the background. Progress streams into
     *  [localProgress] and [localFraction]. Does nothing if it is already downloading. */
    fun installLocal(m: LocalLlm.Model) {
        // An id stays in localProgress from here until the completion post removes it, so this
        // blocks a second download of the same model while one is running.
        if (m.id in localProgress) return
        localError = ""
        localProgress[m.id] = "Starting download…"
        val ctx = getApplication<Application>()
        // installLocal (InstallLocal.kt) posts the progress, the outcome and any failure to the main thread.
        viewModelScope.launch(Dispatchers.IO) { installLocal(ctx, m, this@ChatViewModel) }
    }

    fun cancelLocal(m: LocalLlm.Model) = LocalLlm.cancelInstall(m)

    fun deleteLocal(m: LocalLlm.Model) {
        // Deleting is refused while busy.
        if (busy) return
        LocalLlm.delete(getApplication(), m); settingsChanged()
    }

    fun attach(uri: Uri) {
        attachError = ""
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val a = Images.load(getApplication(), uri)
                // pending is Compose-observed, so it is only changed on the main thread.
                main.post { pending.add(a) }
            } catch (e: Exception) {
                main.post { attachError = e.message ?: "Couldn't load that picture" }
            }
        }
    }

    /** A video picked for this chat: the linked PC writes it out, and its notes go with the next message. */
    fun attachVideo(ctx: Context, uri: Uri) {
        attachError = ""
        val chat = chatId
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { readDoc(ctx, uri) }
                .onSuccess { transcribeForAgents(settings, chat, listOf(it)) }
                .onFailure { main.post { attachError = it.message ?: "Couldn't read that file" } }
        }
    }

    /** Marks whether the screen is in the foreground; on resume it refreshes the chats. */
    fun setResumed(value: Boolean) {
        resumed.value = value
        if (value) {
            startNewDayIfNeeded()
            loadRemoteChats()
            syncChats()
            // Release slots that went stale while backgrounded.
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) {
                // Reads and releases run off the main thread, and this does not delay the refresh
                // calls above.
                Pcs.of(ctx).all().filter { Pcs.slotStale(it) }.forEach { Pcs.releaseSlot(ctx, it) }
            }
        }
    }

    /** Whether provider [p] is set up enough to offer its models. */
    private fun usable(p: Provider): Boolean = when {
        p == Provider.CHATGPT -> tokens != null
        p == Provider.LOCAL -> LocalLlm.available && LocalLlm.installed(getApplication()).isNotEmpty()
        p == Provider.CUSTOM -> settings.customUrl.isNotBlank()
        p == Provider.DESKTOP -> settings.desktopUrl.isNotBlank()
        // SSH needs a host, a user and a key.
        p == Provider.SSH -> settings.sshHost.isNotBlank() && settings.sshUser.isNotBlank() &&
                SshKeys.hasKey(settings)
        else -> settings.key(p).isNotBlank()
    }

    /** Model choices for the picker, built fresh on every call from the usable
     *  providers and the other saved PCs. */
    fun modelChoices(): List<ModelChoice> {
        // Bare model names already reached through your own providers; the desktop
        // list drops these so the same model is not shown twice.
        val ownProviders = Provider.entries.filter { it != Provider.DESKTOP && usable(it) }
        // Only the part after the last slash is kept. For example, "vendor/name" becomes "name",
        // so a desktop id "x/name" is treated as already owned.
        val ownModels = ownProviders.flatMap { settings.models(it) }
            .map { it.substringAfterLast('/') }.toSet()
        return (Provider.entries
            // ChatGPT leads the list.
            .sortedBy { it != Provider.CHATGPT }
            .filter { usable(it) }
            .flatMap { p ->
                val fetched = if (p == Provider.LOCAL) LocalLlm.installed(getApplication()).map { it.id }
                              else settings.models(p).filterNot {
                                  // Ids routed through a desktop host are kept out of the other
                                  // providers' lists.
                                  it.startsWith("claude-desktop/") || it.startsWith("ollama/")
                              }
                // Whether the active desktop PC is an Ember CLI host.
                val pc = settings.savedPcs().firstOrNull {
                    // The saved PC matches the active desktop URL after trimming, ignoring case.
                    it.url.equals(settings.desktopUrl.trim(), ignoreCase = true)
                }
                val cliOnly = pc?.kind?.contains("Ember CLI") == true
                val mine = if (p == Provider.DESKTOP)
                    // Drop models you already have, and on an Ember CLI host also direct
                    // ids like "name:tag" without a slash and cursor/ ids.
                    fetched.filterNot {
                        // For example, "name:tag" is dropped on an Ember CLI host, but
                        // "a/name:tag" is kept unless "name:tag" is among your own models.
                        it.substringAfterLast('/') in ownModels ||
                        (cliOnly && it.contains(':') && !it.contains('/')) ||
                        (cliOnly && it.startsWith("cursor/"))
                    }
                else fetched
                // No models listed: still offer the provider with its default model.
                val names = if (mine.isEmpty() && p != Provider.LOCAL && p != Provider.DESKTOP
                    && p.defaultModel.isNotBlank()) listOf(p.defaultModel) else mine
                names.map { ModelChoice(p, it) }
            } + otherPcModels())
            .filterNot { PrivateModels.isModai(it.model) && !PrivateModels.modai }
    }

    /** Chat models on your other saved PCs, as @host-tagged choices. */
    private fun otherPcModels(): List<ModelChoice> {
        if (settings.savedPcs().isEmpty()) return emptyList()
        val discovered = settings.pcsShown().filter { it.has.contains("ollama") || it.kind.contains("Ember CLI") }
            .flatMap { pc -> settings.pcModels(pc.url).map { ModelChoice(Provider.DESKTOP, "@${pc.url}/$it") } }
        // Claude CLI models on the other shown PCs that run claude-cli or Ember CLI;
        // the active PC is left out.
        val cliClaude = settings.pcsShown().filter {
            !it.url.equals(settings.desktopUrl.trim(), true) && settings.pcShown(it.url) &&
            (it.has.contains("claude-cli") || it.kind.contains("Ember CLI"))
        }.flatMap { pc -> listOf("opus", "sonnet", "haiku", "fable")
            .map { ModelChoice(Provider.DESKTOP, "@${pc.url}/claude-cli/$it") } }
        // Discovered PC models come first, then the fixed claude-cli names for each qualifying PC.
        return discovered + cliClaude
    }

    /** Discover the models of every other shown PC in the background; the active
     *  PC is left out. */
    fun learnAllPcs() {
        val active = settings.desktopUrl.trim()
        val others = settings.pcsShown().filter { !it.url.equals(active, true) }
        if (others.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) { learnAllPcs(others, this@ChatViewModel) }
    }

    fun setOllama(url: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val note = try {
                val conn = URL("${settings.baseForPc(url)}/ember/ollama/${if (on) "start" else "stop"}")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(url)}")
                conn.outputStream.use { it.write("{}".toByteArray()) }
                // A 404 is checked before reading the body because inputStream throws on error
                // codes.
                if (conn.responseCode == 404) {
                    "Update Ember on that computer to start and stop Ollama from here"
                } else {
                    val body = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(body)
                    // Compose state is only written from the main thread, so results from the IO
                    // thread are posted there.
                    main.post { ollamaOn[url] = json.optBoolean("running") }
                    json.optString("note")
                }
            } catch (e: Throwable) {
                e.message ?: "Couldn't reach it"
            }
            // The caller's callback runs on the main thread, even when the request failed.
            main.post { onNote(note) }
            refreshOtherPcModels()
        }
    }

    private fun ollamaPath(pc: SavedPc, what: String): String {
        val base = settings.baseForPc(pc.url)
        // Ember CLI forwards to Ollama's own API on its default port 11434; Ember Desktop serves
        // its own ollama routes.
        return if (pc.kind.contains("Ember CLI")) "$base/ember/media/tool/11434/api/$what"
        else "$base/ember/ollama/$what"
    }

    fun refreshOllamaLoaded(pc: SavedPc) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val conn = URL(ollamaPath(pc, "ps")).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                if (conn.responseCode in 200..299) {
                    val body = conn.inputStream.bufferedReader().readText()
                    // A reply without "models" gives an empty set, which clears that computer's
                    // list.
                    val names = JSONObject(body).optJSONArray("models")?.let { arr ->
                        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") }
                    }.orEmpty().toSet()
                    main.post { ollamaLoaded[pc.url] = names }
                }
            } catch (e: Throwable) {
                // An unreachable computer keeps its last known list
            }
        }
    }

    fun loadOllamaModel(pc: SavedPc, model: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val cli = pc.kind.contains("Ember CLI")
            val note = try {
                val conn = URL(ollamaPath(pc, if (cli) "generate" else "load"))
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                // Loading a large model can take minutes, so this allows 10 × 60,000 = 600,000 ms.
                conn.readTimeout = 10 * 60_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                conn.setRequestProperty("Content-Type", "application/json")
                // Ollama's generate with no prompt only loads the model: keep_alive -1 keeps it
                // loaded, 0 unloads it at once.
                val body = if (cli) JSONObject().put("model", model)
                    .put("keep_alive", if (on) -1 else 0).put("stream", false)
                else JSONObject().put("model", model).put("on", on)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                when (conn.responseCode) {
                    in 200..299 -> ""
                    404 -> "Update Ember Desktop on that computer to load and unload models from here"
                    502 -> "Ollama isn't running there"
                    else -> conn.errorStream?.bufferedReader()?.readText()?.take(200)
                        ?: "Couldn't do it"
                }
            } catch (e: Throwable) {
                e.message ?: "Couldn't reach it"
            }
            main.post { onNote(note) }
            // Re-reads the loaded list after success or failure so the UI matches the computer.
            refreshOllamaLoaded(pc)
        }
    }

    fun refreshOtherPcModels() {
        PcNames.byUrl = settings.savedPcs().associate { it.url.lowercase() to it.name }
        CursorNames.byId = settings.cursorNames()
        val pcs = settings.pcsShown().filter {
            it.has.contains("ollama") || it.kind.contains("Ember CLI")
        }
        if (pcs.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Each call launches its own coroutine, so computers are queried in parallel.
            for (pc in pcs) refreshOllamaLoaded(pc)
            refreshOtherPcModels(pcs)
        }
    }

    internal fun desktopRoute(model: String): Triple<String, String, String> {
        if (model.startsWith("@")) {
            val pc = PcLinks.pcOfModel(model, settings.pcLookup())
                ?: throw Exception(tr("That computer isn't linked to this phone."))
            return Triple(settings.baseForPc(pc), settings.keyForPc(pc),
                model.substringAfter('/'))
        }
        // Names without "@" go to the default desktop.
        return Triple(settings.desktopBase(), settings.desktopKey(), model)
    }

    /** Title of the chat on the PC linked to the active chat, or blank if there is none. */
    fun claudeOnPc(): String = settings.pcChat(currentChatId)

    /** The conversation as a plain-text transcript, skipping markers and blank messages. */
    private fun asPlainText(): String = buildString {
        appendLine("Here is a conversation I had with another assistant. Carry on from here.")
        appendLine()
        for (m in messages) {
            if (m.isMarker || m.text.isBlank()) continue
            appendLine(if (m.role == "user") "Me:" else "${m.model.ifBlank { "Assistant" }}:")
            appendLine(m.text.trim())
            appendLine()
        }
    }

    /** Can this chat be handed to Claude on the user's PC? Only when the desktop provider
     *  has both a URL and a key. */
    fun canHandOver(): Boolean =
        settings.desktopUrl.isNotBlank() && settings.key(Provider.DESKTOP).isNotBlank()

    /** Bring this whole conversation into a chat on the user's PC.
     *
     *  First the context is handed over, then the model switch is issued into that same chat,
     *  so the agent over there runs the model picked on the phone. */
    fun joinClaudeOnPc(model: String, answerHere: Boolean = false, then: (String) -> Unit) {
        // Only one join may run at a time; the flag is cleared on the main thread when the attempt
        // ends.
        if (joiningClaude) return
        // Captured once so the link is saved for the chat that started the join, even if the
        // active chat changes meanwhile.
        val chatId = currentChatId
        val already = settings.pcChat(chatId)
        // The transcript is built here, before the coroutine starts, so it reflects the messages
        // as they were when the join began.
        val context = asPlainText()
        joiningClaude = true
        // Shown while joining; removed once the attempt ends.
        val progress = UiMsg("assistant", "Bringing Claude on your PC into this chat\u2026").also { it.notice = true }
        messages.add(progress)

        // Work out which chat on the PC belongs to this conversation: the new chat is found by
        // diffing what existed before the hand-over against what exists now.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // A chat already linked to this one skips the hand-over and only gets the model
                // switch.
                var title = already
                if (title.isBlank()) {
                    // A failed listing counts as no existing chats rather than a failed join.
                    val before = runCatching { fetchChats(settings).map { it.title }.toSet() }.getOrDefault(emptySet())
                    handOverToClaude(settings, context)
                    // Polls up to 12 times, 2.5 s apart, giving the PC about 30 s to show the new
                    // chat. If several new titles appear, the most recently active one wins.
                    for (i in 0 until 12) {
                        delay(2500)
                        // A failed listing just means another retry. A chat that never shows up
                        // here is still a failure below.
                        title = (runCatching { fetchChats(settings) }.getOrElse { emptyList() })
                            .filter { it.title !in before }
                            .maxByOrNull { it.lastActivity }
                            ?.title ?: continue
                        break
                    }
                    if (title.isBlank()) throw Exception("Claude didn’t open the chat on your PC")
                    settings.setPcChat(chatId, title)
                }
                // Best-effort: a failed model switch doesn't fail the join.
                if (model.isNotBlank()) {
                    runCatching { deliver(settings, title, "/model $model", emptyList()) }
                }
                title
            }
            // The work runs on the IO dispatcher, but messages and selection state are changed
            // only on the main thread.
            main.post {
                joiningClaude = false
                messages.remove(progress)
                val title = result.getOrNull()
                if (title == null) {
                    messages.add(UiMsg("assistant", "Claude on your PC didn’t join: ${result.exceptionOrNull()?.message ?: "Couldn’t reach your PC"}").also { it.notice = true })
                }
                if (title != null) {
                    val choice = ModelChoice(Provider.DESKTOP, "claude-desktop/$title")
                    // Either answer here with the PC chat, or ask it alongside the active model.
                    if (answerHere) {
                        // Removed from alsoAsk so the PC chat isn't asked twice once it becomes
                        // the selected model.
                        alsoAsk.removeAll { it.model == choice.model }
                        selectModel(choice)
                    } else if (!isAlsoAsked(choice) && !(active == choice.provider && activeModel == choice.model)) {
                        alsoAsk.add(choice)
                    }
                    messages.add(UiMsg("marker", "Claude on your PC joined this chat", initialModel = "claude-desktop"))
                    persist()
                    // Refresh the remote chats so the drawer gains the new entry.
                    loadRemoteChats()
                }
                // An empty string tells the caller the join succeeded.
                then(result.exceptionOrNull()?.message ?: "")
            }
        }
    }

    /** Hand this conversation to Claude on the PC as plain text, then refresh the remote chats. */
    fun handOverToClaude(model: String, then: (String) -> Unit) {
        val context = asPlainText()
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { handOverToClaude(settings, context); delay(4000); main.post { loadRemoteChats() } }
            main.post { then(r.exceptionOrNull()?.message ?: "") }
        }
    }

    /** Makes [c] the answering model; in a computer chat other agents only join alongside Claude. */
    fun selectModel(c: ModelChoice) {
        // In a computer chat, picking a non-Claude agent only adds it to alsoAsk. The answering
        // model stays as it is.
        if (isPcChat() && !c.model.startsWith("claude-desktop")) {
            if (!isAlsoAsked(c)) alsoAsk.add(c)
            if (messages.any { !it.isMarker }) {
                if (messages.lastOrNull()?.isMarker == true) messages.removeAt(messages.lastIndex)
                messages.add(UiMsg(role = "marker", initial = "${agentName(c.model)} joined · " +
                    "Claude still answers here", initialModel = "claude-desktop"))
                persist()
            }
            return
        }
        val previous = ModelChoice(active, activeModel)
        active = c.provider
        activeModel = c.model
        settings.active = c.provider
        settings.activeModel = c.model
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        // In image mode the model still changes, but no marker is added and nothing is saved.
        if (imageMode) return
        // A chat holding only markers gets no marker and is not saved.
        if (!messages.any { !it.isMarker }) return // nothing to interrupt
        // A trailing marker is replaced rather than stacked, so repeated switches with no messages
        // between them leave one marker.
        if (messages.lastOrNull()?.isMarker == true) messages.removeAt(messages.lastIndex)
        // Checked after removing the trailing marker: if the marker still in force already names
        // this model, no new one is added.
        if (effectiveModel() != c.model) {
            val others = if (alsoAsk.isEmpty()) "" else
                " · with " + alsoAsk.joinToString(", ") { agentName(it.model) }
            messages.add(UiMsg(role = "marker", initial = "${agentName(c.model)} is answering$others", initialModel = c.model))
        }
        persist()
    }

    /** Which agent is answering the conversation as it stands, per the markers. */
    private fun effectiveModel() = messages.lastOrNull { it.isMarker }?.model

    /** Picks up settings changes, moving off an active model that is no longer listed. */
    fun settingsChanged() {
        settingsVersion++
        val visible = if (active == Provider.LOCAL) LocalLlm.installed(getApplication<Application>()).map { it.id }
            else settings.models(active)
        // ids starting with "@" and cursor models are kept as they are
        if (activeModel !in visible && !activeModel.startsWith("@") && !activeModel.contains("cursor/")) {
            activeModel = visible.firstOrNull() ?: settings.model(active)
            settings.activeModel = activeModel
        }
        dropGoneModels()
    }

    /** Replaces also-asked models their provider no longer lists with its first model,
        dropping the pick instead when that model is already asked. */
    fun dropGoneModels() {
        // Read once, so a pick is compared with the first agent as it stood on entry.
        val first = chatFirst
        // Iterates over a copy because the loop replaces or removes entries in alsoAsk.
        for (pick in alsoAsk.toList()) {
            if (pick.provider == Provider.LOCAL || pick.provider == Provider.DESKTOP ||
                pick.provider == Provider.SSH) continue
            val live = settings.models(pick.provider)
            // Any "#" suffix is ignored when matching. A provider listing no models leaves the
            // pick alone, since there is nothing to fall back to.
            if (live.isEmpty() || pick.model.substringBefore("#") in live) continue
            val fallback = ModelChoice(pick.provider, live.first())
            // The index is looked up again on each pass because earlier removals shift positions.
            val slot = alsoAsk.indexOf(pick)
            if (alsoAsk.any { it.model == fallback.model }) alsoAsk.removeAt(slot) // avoid duplicates
            else alsoAsk[slot] = fallback
            if (first == pick.model) chatFirst = fallback.model
            keepAgents()
        }
    }

    // ── history drawer ────────────────────────────────────────────────────

    /** Which conversation is showing. MutableState so dependents recompose when it changes.
        Switching chats flushes the outgoing draft and loads the incoming chat's one. */

    val currentChatId: String get() = currentChatIdState

    private fun setCurrentChatId(v: String) {
        // Flushed before the id changes so the draft is saved under the chat being left.
        flushDraft()
        currentChatIdState = v
        chatDraftState = settings.chatDraft(v)
    }

    /** Saved conversations for the drawer. */
    val chatList = mutableStateListOf<ChatSummary>()

    /** [items] in the user's saved order for [list]: items without a saved place first, then the ordered ones. */
    fun <T> inYourOrder(list: String, items: List<T>, key: (T) -> String): List<T> {
        val mine = order[list] ?: return items
        val byKey = items.associateBy(key)
        val kept = mine.mapNotNull { byKey[it] }
        // Items with no saved place come first, then saved keys in saved order; saved keys with no
        // matching item are skipped. Saved [b, a] with items [a, b, c] gives [c, b, a].
        return items.filter { key(it) !in mine } + kept
    }

    /** Saves the user's order for [list] and stores all orders as JSON. */
    fun reorder(list: String, keys: List<String>) {
        order[list] = keys
        val o = JSONObject()
        // Every list's order is rewritten each time, e.g. {"chats":["a","b"]}.
        for ((k, v) in order) o.put(k, JSONArray(v))
        settings.chatOrder = o.toString()
    }

    fun chatName() = currentTitle()

    fun chatTitle(id: String) = chatList.firstOrNull { it.id == id }?.title ?: "that chat"

    /** The chat's own title, or else the first line of its first user message. */
    private fun currentTitle(): String =
        customTitle.ifBlank { null }
            ?: messages.firstOrNull { it.role == "user" }?.text?.lineSequence()?.firstOrNull()
                ?.take(60)?.takeIf { it.isNotBlank() } ?: "a chat"

    /** Shows a loaded conversation and makes it the current chat. */
    internal fun showChat(id: String, loaded: Pair<Long, List<SavedMsg>>) {
        suggestions = emptyList()
        val saved = ChatStore.agents(getApplication<Application>(), id).drop(1)
        val list = modelChoices()
        setPhoneAgents(saved.filterNot(::isMachineModel).mapNotNull { m ->
            list.find { it.model == m } ?:
                if (m.startsWith("@") || m.contains("cursor/")) ModelChoice(Provider.DESKTOP, m) else null
        })
        customTitle = ChatStore.customTitle(getApplication<Application>(), id)
        messages.clear()
        for (m in loaded.second) {
            // Images that fail to decode are dropped instead of failing the whole load.
            val atts = m.images.mapNotNull { runCatching { Images.fromBase64(it) }.getOrNull() }
            messages.add(UiMsg(m.role, m.text, atts, m.id, m.time, oneAgent(m.model)).also {
                it.error = m.error
                it.notice = m.notice
                it.isStep = m.step
                it.details.addAll(m.details)
                it.sizes.addAll(m.sizes)
                it.searched = m.searched
                it.sources.addAll(m.sources)
            })
        }
        // a question whose turn already has its answer reads as seen
        messages.indices.filter { messages[it].role == "user" }.forEach { i ->
            val reply = messages.drop(i + 1).firstOrNull { !it.isStep && !it.isMarker }
            // A reply with an error or notice leaves the question unseen. Steps and markers
            // between the question and its reply are skipped.
            if (reply?.role == "assistant" && !reply.error && !reply.notice) messages[i].seen = true
        }
        chatId = id
        setCurrentChatId(id)
        refreshBusy()
        settings.lastChatId = id
        chatCreated = loaded.first
        sessionId = UUID.randomUUID().toString()
        // Runs after setCurrentChatId because it reads currentChatId for the computer binding.
        useChatsOwnModel()
    }

    /** Switches to the model this chat last answered with. A chat bound to a Claude session
        on the computer uses that binding instead. */
    private fun useChatsOwnModel() {
        // falls back to a model that can answer when the chat's own one can't
        fun anyoneAvailable() {
            if (modelChoices().any { it.model == activeModel }) return
            val pick = modelChoices().firstOrNull() ?: return
            settings.active = pick.provider
            settings.activeModel = pick.model
            active = pick.provider
            activeModel = pick.model
        }

        // A computer binding wins over whatever model the markers name.
        val there = settings.pcChat(currentChatId)
        if (there.isNotBlank()) {
            active = Provider.DESKTOP
            activeModel = "claude-desktop/$there"
            settings.active = active
            settings.activeModel = activeModel
            return
        }
        // Uses the last marker, else the newest message that has a model. With neither, the
        // current model is kept.
        val wanted = effectiveModel() ?: messages.lastOrNull { !it.model.isNullOrBlank() }?.model ?: return
        if (wanted == activeModel) return
        val match = if (wanted.startsWith("claude-desktop")) {
            val id = settings.pcChat(currentChatId)
            if (id.isBlank()) { anyoneAvailable(); return }
            ModelChoice(Provider.DESKTOP, "claude-desktop/$id")
        } else {
            modelChoices().firstOrNull { it.model == wanted }
                ?: if (wanted.startsWith("@") || wanted.contains("cursor/")) ModelChoice(Provider.DESKTOP, wanted) else { anyoneAvailable(); return }
        }
        active = match.provider; activeModel = match.model
        settings.active = active; settings.activeModel = activeModel
    }

    /** Set once the user opens a chat themselves; stops the new-day switch. */
    private var pickedByYou = false

    /** A share waits here for the user to go quiet - many small sends
     *  become one sync. */
    private var shareJob: kotlinx.coroutines.Job? = null

    internal fun persist(deleted: List<String> = emptyList()) {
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
        // Tells the PC and the account, so the next sync doesn't bring the chat back.
        viewModelScope.launch(Dispatchers.IO) { deleteChat(ctx, id) }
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
        viewModelScope.launch(Dispatchers.IO) { keepStrayReply(ctx, owner, stray, this@ChatViewModel) }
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

    fun setDateRange(from: Long?, to: Long?) {
        dateFrom = from; dateTo = to
        runSearch()
    }
    fun updateSearch(q: String) {
        searchQuery = q
        runSearch()
    }

    var settingsStart: String = ""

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
                compareByDescending<ChatHits> { it.time }.thenByDescending { it.count }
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

    fun sideFolded(part: String): Boolean {
        archiveVersion // read so the result follows archive changes
        return settings.sideHidden("fold:$part")
    }

    // Collapse/expand a side-panel section.
    fun toggleSideFold(part: String) {
        settings.setSideHidden("fold:$part", !settings.sideHidden("fold:$part"))
        archiveVersion++
    }

    fun togglePin(key: String) {
        settings.setPinned(key, key !in settings.pinned())
        archiveVersion++
        syncChats()
    }

    fun ofAccountInUse(c: ChatSummary): Boolean {
        settingsVersion // read so the result follows account changes
        if (c.accounts.isNotEmpty()) return c.accounts.any { tag ->
            val p = tag.substringBefore(':').uppercase().let { v -> runCatching { Provider.valueOf(v) }.getOrNull() } ?: return@any true
            val id = tag.substringAfter(':')
            val all = settings.aiAccounts(p)
            // A tagged account hides the chat only when its provider has two or more accounts, the
            // id is one of them, and it isn't picked. An unrecognised provider tag always counts
            // as in use.
            !(all.size >= 2 && all.any { it.id == id } && id !in settings.accountsPicked(p))
        }
        // Untagged chats fall back to the brand's providers: hidden when any has two or more
        // accounts and the first of them isn't picked.
        return brandProviders(chatBrand(c.model)).none { p ->
            val all = settings.aiAccounts(p)
            all.size >= 2 && all.first().id !in settings.accountsPicked(p)
        }
    }

    fun accountNames(c: ChatSummary): String {
        // Single-account chats get no label.
        if (c.accounts.size < 2) return ""
        return c.accounts.map { tag ->
            settings.accountName(tag).ifBlank { tr("Another device's account") }
        }.distinct().joinToString(" + ")
    }

    fun pickAccount(pr: Provider, id: String) { settings.pickAiAccount(pr, id); settingsVersion++; keyChanged(pr) }

    fun useAccount(pr: Provider, id: String) { settings.useAiAccount(pr, id); settingsVersion++; keyChanged(pr) }

    fun visibleChats(): List<ChatSummary> {
        archiveVersion
        // Chats bound to a PC and archived chats are always left out.
        val mine = chatList.filterNot { !settings.pcChat(it.id).isBlank() || settings.isArchived(it.id) }.filter { ofAccountInUse(it) }
        // With no start date there is no date filter at all, even if an end date is set.
        val from = dateFrom ?: return mine
        val to = dateTo ?: Long.MAX_VALUE
        // Keeps chats whose created-to-updated span overlaps the range, e.g. created on day 1 and
        // updated on day 5 still matches a range of days 3–4.
        return mine.filter { it.createdAt <= to && it.updatedAt >= from }
    }

    fun signIn(activity: Activity) {
        signInStatus = "Opening ChatGPT sign-in…"
        val ctx: Application = getApplication()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val (url, verifier, state) = Auth.authUrl()
                val intent = CustomTabsIntent.Builder().build().apply {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.launchUrl(ctx, Uri.parse(url))
                // Gives up after 90 s; the TimeoutCancellationException is caught by runCatching
                // and shown as the time-out message.
                val cb = withTimeout(90_000) { Auth.awaitCallback(state) }
                // A callback without "code=" yields an empty code, so the require below fails and
                // its message becomes signInStatus.
                val code = cb.substringAfter("code=", "").substringBefore("&")
                require(code.isNotBlank()) { tr("No authorization code returned") }
                withContext(Dispatchers.Main) { signInStatus = "Finishing sign-in…" }
                val tokens = exchangeWithRetry(code, verifier)
                withContext(Dispatchers.Main) { Auth.save(ctx, tokens); this@ChatViewModel.tokens = tokens; signInStatus = ""; refreshModels(Provider.CHATGPT, true) }
            }.onFailure { e ->
                main.post { signInStatus = when (e) {
                    is IOException -> tr("Couldn't reach") + " auth.openai.com. " + tr("Check your connection and try again.")
                    is kotlinx.coroutines.TimeoutCancellationException -> tr("Sign-in timed out. Try again.")
                    else -> e.message ?: tr("Sign-in failed.")
                } }
            }
        }
    }

    /**
     * Two quick tries one second apart; if both fail with IOException, wait until `resumed` turns
     * true, then four more tries 1.5 s apart before rethrowing the last IOException. Any other
     * exception ends the exchange at once.
     */
    internal suspend fun exchangeWithRetry(code: String, verifier: String): Auth.Tokens {
        repeat(2) {
            try { return Auth.exchange(code, verifier) } catch (e: IOException) { delay(1000L) }
        }
        withContext(Dispatchers.Main) { signInStatus = tr("You're offline — reconnect, then tap anywhere to continue") }
        resumed.first { it }
        withContext(Dispatchers.Main) { signInStatus = tr("Finishing sign-in…") }
        var lastError: IOException? = null
        repeat(4) {
            try { return Auth.exchange(code, verifier) } catch (e: IOException) { lastError = e; delay(1500L) }
        }
        throw lastError ?: IOException(tr("Couldn't reach") + " auth.openai.com.")
    }

    fun signOut() {
        Auth.clear(getApplication<Application>()); tokens = null; settingsVersion++
    }

    fun newChat() {
        Speaker.stop(); setPhoneAgents(emptyList())
        messages.clear(); pending.clear()
        // chatId must change before refreshBusy runs so the busy state is read for the new chat.
        chatId = UUID.randomUUID().toString(); refreshBusy(); setCurrentChatId(chatId)
        chatCreated = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        customTitle = ""
    }

    // Start a new chat seeded with an assistant message from another source, then switch to a matching Claude model.
    fun branchFromText(text: String, from: String) {
        if (busy) return
        branchFrom(UiMsg("assistant", text))
        customTitle = "Branched from $from"
        val models = modelChoices()
        // Only a remote PC whose URL differs, ignoring case, from the local desktop URL is tried.
        val onRemote = remoteOpenPc.takeIf { it.isNotBlank() && !it.equals(settings.desktopUrl.trim(), true) }
        val old = (pcModels[from] ?: "").lowercase()
        // First family found in the old model name wins; with no match, opus is used.
        val family = listOf("opus", "sonnet", "haiku", "fable").firstOrNull { old.contains(it) } ?: "opus"
        val pc = onRemote?.let { url -> models.firstOrNull { it.model == "@$url/claude-cli/$family" } ?: models.firstOrNull { it.model.startsWith("@$url/claude-cli/") } }
        val reply = pc ?: models.firstOrNull { it.model == "claude-cli/$family" }
            ?: models.firstOrNull { it.model == "claude-cli/opus" }
            ?: models.firstOrNull { it.model.startsWith("claude-cli/") }
            ?: models.firstOrNull { chatBrand(it.model) == "Claude Desktop" }
        // Clears the extra models so only the chosen reply model stays selected.
        if (reply != null) { alsoAsk.clear(); selectModel(reply) }
        persist()
    }

    // Open a message as the root of a new chat.
    fun branchFrom(m: UiMsg) {
        if (busy) return
        // The seed gets a fresh id, so it never shares identity with the source message.
        val title = "Branched from ${currentTitle()}"; val seed = UiMsg(m.role, m.text, m.attachments.toList(), UUID.randomUUID().toString(), m.time, m.model).also { it.searched = m.searched; it.sources.addAll(m.sources) }
        Speaker.stop(); pending.clear()
        messages.clear()
        // The marker goes before the seed so the seed is shown under its own model.
        if (m.model.isNotBlank()) messages.add(UiMsg("marker", m.model, initialModel = m.model)) // inherit the seed's model
        messages.add(seed)
        chatId = UUID.randomUUID().toString(); refreshBusy(); setCurrentChatId(chatId)
        chatCreated = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        customTitle = title
        persist() // marker + seed
    }

    fun isPcChat(): Boolean { val r = claudeOnPc(); return r.isNotBlank() && activeModel == "claude-desktop/$r" }

    // ── PC chats ──

    /**
     * Open a chat from the PC, reusing the local chat already linked to its PC id or, failing
     * that, the one kept for its title.
     */
    fun openPcChat(title: String, pcId: String = "") {
        val existing = if (pcId.isBlank()) "" else settings.chatForPcId(pcId)
        val id = existing.ifBlank { settings.localForPc(title) }
        viewModelScope.launch(Dispatchers.IO) { openPcChatLoad(id, title, pcId) }
    }

    /** Refresh — re-pull the current PC chat from the start. */
    fun reloadPcChat() {
        val title = claudeOnPc()
        if (title.isBlank() || pcSyncing) return
        remoteChatsError = ""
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
                got.onFailure { e -> remoteChatsError = e.message ?: "Couldn’t reach your PC" }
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
                    initialAttachments = atts,
                    initialModel = if (isUser) "" else "claude-desktop",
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

    private val queueFile get() = File(getApplication<Application>().filesDir, "ember-queue.json")

    /** Keeps the queue in its file, in the form the start-up restore reads. */
    private fun saveQueue(items: List<Queued>) {
        val a = JSONArray(items.map { q ->
            JSONObject().put("text", q.text).put("pictures", JSONArray(q.pictures.map { it.base64 }))
                .put("files", JSONArray(q.files.map { JSONObject().put("name", it.name).put("mime", it.mime).put("base64", it.base64) }))
        })
        val file = queueFile
        viewModelScope.launch(queueWrites) { runCatching { file.writeText(a.toString()) } }
    }

    /** One write at a time, in order, so an older queue never lands over a newer one. */
    private val queueWrites = Dispatchers.IO.limitedParallelism(1)

    private fun watchQueue() {
        if (queueWatch?.isActive == true) return
        queueWatch = viewModelScope.launch {
            while (queued.isNotEmpty()) {
                kotlinx.coroutines.delay(700)
                // The model must stay free on two checks in a row, about 1.4 seconds apart, before
                // the next queued message goes out.
                if (busy || joiningClaude) continue
                kotlinx.coroutines.delay(700)
                if (busy || joiningClaude) continue
                // Taking from the front keeps queued messages going out in the order they were
                // written.
                val next = queued.removeAt(0)
                // The queued attachments go back into the pending lists so that send() picks them
                // up exactly as if they had just been attached.
                pending.addAll(next.pictures); pendingFiles.addAll(next.files)
                send(next.text)
            }
        }
    }

    // Hands the message to Claude on the PC, then polls every 3 seconds (up to 60 times) for its answer.
    private fun sendToPc(text: String) {
        val title = claudeOnPc()
        val chatId = currentChatId
        // The pictures are copied before pending is cleared, so the delivery still sends them.
        val sent = pending.toList()
        messages.add(UiMsg("user", text.trim(), sent))
        pending.clear()
        startAnswering(chatId)
        val thinking = UiMsg("assistant", "", initialModel = "claude-desktop")
        messages.add(thinking)
        viewModelScope.launch(Dispatchers.IO) {
            val posted = runCatching {
                deliver(settings, title, text.trim(), sent.map { it.base64 }, settings.pcChatId(chatId))
            }
            if (posted.isFailure) {
                main.post {
                    doneAnswering(chatId)
                    messages.remove(thinking)
                    messages.add(UiMsg("assistant", posted.exceptionOrNull()?.message ?: "Couldn’t reach your PC")
                        .apply { error = true })
                }
                return@launch
            }
            main.post { thinking.status = "Claude is reading it on your PC…" }
            var answered = false
            // This waits at most 60 × 3 s = 180 s for an answer.
            for (i in 0 until 60) {
                delay(3000)
                // The user moved to another chat: stop waiting here.
                if (currentChatId != chatId) {
                    main.post {
                        messages.remove(thinking)
                        doneAnswering(chatId)
                    }
                    return@launch
                }
                answered = runCatching {
                    // The callback removes the placeholder as soon as the answer arrives.
                    pullPc(title, chatId) { main.post { messages.remove(thinking) } }
                }.getOrDefault(false)
                if (answered) break
            }
            main.post {
                doneAnswering(chatId)
                messages.remove(thinking)
                if (!answered) {
                    messages.add(UiMsg("assistant",
                        "Claude on your PC hasn’t answered yet. It will appear here when it does.")
                        .apply { notice = true })
                } else askTheOthers()
            }
        }
    }

    fun send(text: String) {
        if (text.isBlank() && pending.isEmpty() && pendingFiles.isEmpty()) return
        // Typed commands must never reach a model. Dispatch first, and stop.
        if (pending.isEmpty() && pendingFiles.isEmpty()) {
            // Typed commands are only checked when nothing is attached, so a message with
            // attachments always goes on to a model.
            if (TypedCall.take(getApplication(), text)) return
        }
        PersonalHistory.rememberIfAsked(text)

        // Sending while busy queues the message instead of dropping it. It goes
        // out on its own once Ember frees up, in the order it was written.
        if (busy || joiningClaude) {
            // Copies are stored because the pending lists are cleared right after.
            queued.add(Queued(text.trim(), pending.toList(), pendingFiles.toList()))
            pending.clear()
            pendingFiles.clear()
            watchQueue()
            return
        }

        suggestions = emptyList()

        if (isPcChat() && activeModel.startsWith("claude-desktop/")) { sendToPc(text); return }

        // This check comes before anything is added or cleared, so the user can switch models and
        // send the same message again.
        if (pending.isNotEmpty() && !seesPictures(activeModel)) {
            messages.add(UiMsg("assistant",
                "$activeModel can't see pictures. Pick GPT, Claude or Gemini from the model list to send this one.")
                .apply { notice = true })
            return
        }

        // Taken first: a new day's chat starts with pending cleared.
        val sentPictures = pending.toList()
        startNewDayIfNeeded()

        val provider = active
        val model = activeModel
        val makeImage = imageMode
        if (!makeImage) {
            val left = effectiveModel()
            // With no earlier model, the marker goes at the very top of the chat.
            if (left == null) messages.add(0, UiMsg("marker", model, initialModel = model))
            else if (left != model) messages.add(UiMsg("marker", "Switched to $model", initialModel = model))
        }

        val sentFiles = pendingFiles.toList()
        pendingFiles.clear()
        // For example, "hi" with a.pdf shows as "hi\n📄 a.pdf", and a blank text with a.pdf shows
        // as "📄 a.pdf".
        val shown = (text.trim() + sentFiles.joinToString("") { "\n📄 ${it.name}" }).trim()
        val user = UiMsg("user", shown, sentPictures).also { msg ->
            sentFiles.forEach { d -> fileText(d)?.let { msg.details.add("file:${d.name}\n$it") } }
            // What the PC wrote out of the videos sent here, not yet told to the agents.
            videoNotes(chatId).map { "${FILE_TAG}video\n$it" }.filter { n -> messages.none { n in it.details } }.forEach { msg.details.add(it) }
        }
        messages.add(user)
        pending.clear()
        if (sentPictures.isNotEmpty()) {
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) { saveSentAttachments(sentPictures, ctx) }
        }

        // The history is built before the empty reply placeholder is added.
        val apiHistory = apiHistory(messages.size - 1)
        val imgProv = imageProvider

        // The other chosen models answer one after another, in order.
        if (!makeImage && alsoAsk.isNotEmpty() && !together && (chatMode != "equal" || chatFirst.isNotBlank() && chatFirst != model)) {
            val search = !provider.searchesOnItsOwn && !runsOnComputer(model) && (webSearchMode == "always" || webSearchMode == "auto" && SearchPolicy.needsSearch(text))
            inOrder(ModelChoice(provider, model), search)
            return
        }
        val showAs = if (makeImage) (if (imgProv == ImageProvider.CHATGPT) "ChatGPT image" else settings.imageModel(imgProv)) else model
        val reply = UiMsg("assistant", "", initialModel = showAs)
        messages.add(reply)

        // No separate web search for images, for providers that search on
        // their own, or for models running on the computer.
        val search = !makeImage && !provider.searchesOnItsOwn && !runsOnComputer(model) &&
            (webSearchMode == "always" || (webSearchMode == "auto" && SearchPolicy.needsSearch(text)))

        val wantRace = !makeImage && alsoAsk.isNotEmpty()

        if (wantRace && together) {
            // The reply has already been added, so size − 2 is the same bound that was given to
            // apiHistory above.
            val sentUpTo = messages.size - 2
            respond(reply, apiHistory, provider, model, makeImage, imgProv, search)
            for (ch in alsoAsk.toList()) {
                val extra = UiMsg("assistant", "", initialModel = ch.model)
                messages.add(extra)
                respond(extra, apiHistoryAs(sentUpTo, ch.model), ch.provider, ch.model, false, imageProvider, false)
            }
        } else respond(reply, apiHistory, provider, model, makeImage, imgProv, search, wantRace)
    }

    /**
     * The one place a reply is made. It checks that [pr] can answer, then streams the answer
     * (or, with [makeImage], the picture) into [reply], draws the pictures the answer asks
     * for, saves the chat and calls [onFinished] on the main thread. With [race], the agents
     * asked along answer after it, one after another.
     */
    internal fun respond(
        reply: UiMsg, history: List<ChatApi.Msg>, pr: Provider, model: String, makeImage: Boolean,
        ip: ImageProvider, search: Boolean, race: Boolean = false, onFinished: () -> Unit = {},
    ) {
        val chat = chatId
        val asked = history.lastOrNull { it.role == "user" }
        val prompt = asked?.text.orEmpty()
        val images = asked?.images.orEmpty()
        setupError(pr, model, makeImage, ip, prompt, images)?.let {
            reply.text = it; reply.error = true
            persist(); onFinished(); return
        }
        startAnswering(chat)
        val steps = watchCliSteps(chat, pr, model, reply)
        viewModelScope.launch(Dispatchers.IO) {
            val said = StringBuilder()
            val r = runCatching {
                if (makeImage) {
                    main.post { reply.making = true }
                    drawPicture(prompt, images) { showPicture(reply, it) }
                } else {
                    // What Ember knows about the person goes along quietly, ahead of the chat.
                    val known = PersonalHistory.forPrompt().trim()
                    val sent = (if (known.isEmpty()) history else listOf(ChatApi.Msg("system", known)) + history)
                        .let { if (search) withWebResults(reply, it, prompt) else it }
                    askAgent(ModelChoice(pr, model), sent, onImage = { showPicture(reply, it) },
                        onImageStart = { main.post { reply.making = true } }, session = chat,
                        onSource = { s -> main.post { reply.searched = true; reply.sources.add(s) } }) { d ->
                        // Stop is seen as the next piece arrives; throwing ends the stream there.
                        if (chat in stopped) throw Exception(tr("Stopped."))
                        said.append(d)
                        main.post { reply.status = ""; reply.text += d }
                    }
                    drawAsked(reply, said.toString())
                }
            }
            steps?.cancel()
            main.post {
                doneAnswering(chat)
                val wasStopped = chat in stopped
                // The stop is spent once nothing else is answering in that chat.
                if (answering[chat] == null) stopped.remove(chat)
                reply.status = ""; reply.making = false
                val paidNote = if (makeImage && ip == ImageProvider.CHATGPT) tr("\n\nCreating pictures with a ChatGPT sign-in needs a paid ChatGPT plan. On a free account, pick another source in Settings → Image creation (Gemini, OpenAI or Grok with an API key).") else ""
                val nothing = reply.text.isBlank() && reply.attachments.isEmpty()
                r.onFailure { e ->
                    when {
                        wasStopped -> if (nothing) reply.text = tr("Stopped.")
                        nothing -> { reply.error = true; reply.text = e.plainly() + paidNote }
                        else -> reply.text += "\n\n(" + e.plainly() + ")"
                    }
                }.onSuccess {
                    if (nothing && makeImage) { reply.error = true; reply.text = tr("no picture came back") + paidNote }
                    else if (nothing) reply.text = tr("(empty reply)")
                }
                // A reply whose chat was left while it came is saved into that chat.
                if (chat == chatId) persist() else keepStrayReply(chat, reply)
                if (!reply.error && !wasStopped) {
                    if (autoSpeak && chat == chatId) Speaker.speak(reply.id, reply.text, model)
                    Notify.reply(getApplication(), "chat:$chat", if (chat == chatId) currentTitle() else chatTitle(chat),
                        agentName(model), reply.text, "chat" to chat)
                    if (!makeImage && chat == chatId && PersonalHistory.due(chat)) learnAboutYou(pr, model)
                    if (!makeImage && chat == chatId && settings.suggestReplies) askForSuggestions(pr, model, prompt, reply.text)
                }
                if (race && !wasStopped && chat == chatId) askTheOthers()
                onFinished()
            }
        }
    }

    /** Shows a picture that came with a reply and keeps it in the "Ember Created" album. */
    private fun showPicture(reply: UiMsg, b64: String) {
        runCatching { Images.fromBase64(b64) }.onSuccess { main.post { reply.attachments.add(it) } }
        savePictureToGallery(b64)
    }

    /** [history] with what the web says about [q] put just before the question; the reply
     *  shows each step and keeps the pages as its sources. */
    private fun withWebResults(reply: UiMsg, history: List<ChatApi.Msg>, q: String): List<ChatApi.Msg> {
        main.post { reply.status = tr("Searching the web…") }
        val hits = runCatching { WebSearch.find(q.take(300)) }.getOrDefault(emptyList())
        if (hits.isEmpty()) {
            main.post { reply.status = tr("No web results — answering without them…") }
            return history
        }
        main.post { reply.status = tr("Reading the results…") }
        val found = WebSearch.read(hits)
        main.post { reply.searched = true; reply.sources.addAll(hits.map { it.source }) }
        val note = ChatApi.Msg("system", "Web search results for the next message, to use where they help:\n\n$found")
        val at = history.indexOfLast { it.role == "user" }.let { if (it < 0) history.size else it }
        return history.subList(0, at) + note + history.subList(at, history.size)
    }

    /** Draws the pictures [text] asks for with "[image: …]" lines, each taking its line's place. */
    private fun drawAsked(reply: UiMsg, text: String) {
        val wanted = PICTURE_ASKED.findAll(text).map { it.groupValues[1].trim() }.toList()
        if (wanted.isEmpty()) return
        var shown = PICTURE_ASKED.replace(text, "").trim()
        main.post { reply.text = shown; reply.status = tr("Drawing it…"); reply.making = true }
        for (what in wanted) {
            var got = false
            val r = runCatching { drawPicture(what) { got = true; showPicture(reply, it) } }
            if (r.isFailure || !got) {
                shown += tr("\n\n(Couldn't draw the picture: ") + (r.exceptionOrNull()?.plainly() ?: tr("no picture came back")) + ")"
                val now = shown
                main.post { reply.text = now }
            }
        }
    }

    private fun askTheOthers() {
        // The list is copied now, so later changes to the choices don't affect this round.
        val others = alsoAsk.toList()
        viewModelScope.launch { askTheOthers(others) }
    }

    /**
     * Run the group in order: every agent taking part answers, one after
     * another.
     */
    private fun inOrder(main: ModelChoice, search: Boolean) {
        val asked = listOf(main) + alsoAsk
        // main comes first in the list, so if it is also asked along, its own entry is the one
        // that survives.
        val agents = asked.distinctBy { it.model }
        // The agent set to go first answers first; the rest follow.
        val first = agents.find { it.model == chatFirst } ?: main
        // Whoever is first is listed once, and the rest keep their order from agents.
        val order = listOf(first) + agents.filterNot { it.model == first.model }
        val mode = chatMode
        // If chatLead isn't taking part, the main agent leads.
        val lead = agents.find { it.model == chatLead } ?: main
        val leadName = agentName(lead.model)
        val you = speaker()
        // Everything is read before launching, so changes made while the run goes on don't alter
        // it.
        viewModelScope.launch { inOrder(order, mode, lead, you, leadName, search) }
    }

    /**
     * Search the web again for a question that was already answered. This adds
     * a fresh reply beneath, it doesn't replace what's there, and it goes to
     * the agent you're talking to, exactly like a new question would.
     */
    fun searchAgain(old: UiMsg) {
        if (busy) return
        val at = messages.indexOf(old)
        // If old isn't in the list, indexOf gives -1, the range is empty and nothing is sent. The
        // same happens when no user message comes before it.
        val qIdx = (at - 1 downTo 0).firstOrNull { messages[it].role == "user" } ?: return
        val pr = active
        val model = activeModel
        val reply = UiMsg("assistant", "", initialModel = model)
        // The new reply goes at the very end of the list, not right below old.
        messages.add(reply)
        // The history stops at the question itself, so the earlier reply and anything after it
        // aren't sent.
        respond(reply, apiHistory(qIdx), pr, model, makeImage = false, imageProvider, search = true, false) {}
    }

    /** What the agents are sent: the whole conversation up to a message. */
    private fun apiHistory(lastIndex: Int): List<ChatApi.Msg> = apiHistoryAs(lastIndex, activeModel)

    /**
     * Is this chat one with several agents in it: others asked along, or two
     * different agents answering back to back?
     */
    fun isGroupChat(): Boolean {
        // Anyone asked along makes it a group.
        if (alsoAsk.isNotEmpty()) return true
        // Markers and other roles are dropped first, so two replies separated only by a marker
        // still count as back to back.
        val answers = messages.filter { !it.isMarker && (it.role == "user" || it.role == "assistant") }
        return answers.zipWithNext().any { (a, b) ->
            a.role == "assistant" && b.role == "assistant" &&
                a.model.isNotBlank() && b.model.isNotBlank() && a.model != b.model
        }
    }

    /** The name you give yourself in a group chat — defaulting to "Me". */
    fun speaker(): String = settings.yourName.ifBlank { "Me" }

    /**
     * What an agent is sent. In a conversation with several agents in it, a
     * message has to say who wrote it: the agent is looking at the words, not
     * at whose box they came out of, and without this it has nothing to tell
     * "the agents disagreed" from "you disagreed with yourself".
     */
    internal fun apiHistoryAs(lastIndex: Int, asModel: String): List<ChatApi.Msg> {
        // The range includes lastIndex. An index past the end throws.
        val kept = messages.subList(0, lastIndex + 1)
            // A failed reply is no answer, and neither is an error, a divider, or a
            // step marker: the agent being asked must not see backstage or a call
            // that found nothing as if they had been part of what was said.
            .filter { !it.error && !it.isMarker && !it.isStep && (it.role != "assistant" || it.text.isNotEmpty() || it.attachments.isNotEmpty()) }
        // A picture goes only where there is something to read it.
        val canSee = seesPictures(asModel)

        // A picture an agent made is shown to an agent that can see, as if you had sent it.
        fun madePicture(canSee: Boolean, m: UiMsg): ChatApi.Msg? {
            if (!canSee || m.role != "assistant" || m.attachments.isEmpty()) return null
            val by = agentName(m.model).ifBlank { "an assistant" }
            return ChatApi.Msg(
                "user",
                "(the picture $by just made, in this conversation)",
                m.attachments.map { it.base64 }
            )
        }

        // With no one else asked along, the history goes as it is, unlabelled.
        if (alsoAsk.isEmpty()) return kept.flatMap { m ->
            val images = if (m.role == "user" && canSee) m.attachments.map { it.base64 } else emptyList()
            // A user message, or an assistant message with no picture, yields just one entry.
            listOfNotNull(
                ChatApi.Msg(m.role, withFiles(m), images),
                madePicture(canSee, m)
            )
        }

        // Everyone taking part, the agent being asked among them.
        val everyone = listOf(activeModel) + alsoAsk.map { it.model }
        // distinct runs before the names are looked up, so the active model listed again in
        // alsoAsk is named once.
        val who = everyone.distinct().map { agentName(it) }.joinToString(", ")
        // It is told who is here and which of them it is.
        val header = ChatApi.Msg(
            "system",
            "This is a group conversation. The person you are talking to is ${speaker()}, " +
                "and several assistants are taking part: $who. Every turn is labelled with who " +
                "said it. You are ${agentName(asModel)} — answer only as yourself, never as " +
                "another assistant, and don't put your own name at the start of your reply; " +
                "Ember adds that."
        )
        // The history, each turn labelled so this agent can tell who was speaking.
        val real = kept.flatMap { m ->
            // Your turns carry your name; an agent's carry its own.
            val name = if (m.role == "user") speaker()
                else agentName(m.model).ifBlank { "Assistant" }
            // Another agent's words go back as a quotation in a user turn, not as
            // this agent's own turn.
            val theirs = m.role == "assistant" && m.model.substringBefore('#') != asModel.substringBefore('#')
            // Only the part before '#' is compared, so any model id sharing that prefix with
            // asModel counts as this agent's own turn and keeps its assistant role.
            listOfNotNull(
                if (theirs) ChatApi.Msg("user", AgentSaid.quote(name, m.text))
                else ChatApi.Msg(
                    m.role,
                    "$name: ${withFiles(m)}",
                    if (m.role == "user" && canSee) m.attachments.map { it.base64 } else emptyList()
                ),
                madePicture(canSee, m)
            )
        }
        // A Cursor agent gets your latest message last, after whatever came in
        // since you sent it.
        if (asModel.contains("cursor/")) {
            val lead = "${speaker()}: "
            // This finds your turn by its "name: " label, so a user-role turn whose text doesn't
            // start with that label is passed over.
            val j = real.indexOfLast { it.role == "user" && it.text.startsWith(lead) }
            // Nothing moves when your turn is already last or when no turn carries your label.
            if (j >= 0 && j < real.lastIndex) {
                val call = real[j]
                // Moves your latest turn to the end, keeping the order of the rest. For example,
                // [A, you, B, C] becomes [A, B, C, you].
                return listOf(header) + real.subList(0, j) + real.subList(j + 1, real.size) + call
            }
        }
        return listOf(header) + real
    }

    /**
     * What stands in the way of sending, as a sentence the person can act
     * on. Null means you're cleared to send.
     */
    private fun setupError(
        pr: Provider,
        model: String,
        makeImage: Boolean,
        ip: ImageProvider,
        prompt: String,
        inputImages: List<String>
    ): String? {
        if (makeImage) {
            // Image creation returns here and skips the agent checks below. Missing credentials
            // are reported before an empty prompt.
            return if (ip == ImageProvider.CHATGPT && tokens == null) "Not signed in. Open Settings and tap “Sign in with ChatGPT” to create images with your subscription."
            else if (ip == ImageProvider.GEMINI && settings.key(Provider.GEMINI).isBlank()) "No Gemini API key. Add it under Gemini API in Settings."
            else if (ip == ImageProvider.OPENAI && settings.key(Provider.OPENAI).isBlank()) "No OpenAI API key. Add it under OpenAI API in Settings."
            else if (ip == ImageProvider.GROK && settings.key(Provider.GROK).isBlank()) "No Grok API key. Add it under Grok (xAI) API in Settings."
            else if (ip == ImageProvider.STABILITY && settings.imageKey(ip).isBlank()) "No Stability AI key. Add it under Image creation in Settings."
            else if (prompt.isBlank() && inputImages.isEmpty()) "Describe the image you want."
            else null
        }
        // The on-device checks come first: a model that can't run is never offered, so the general
        // check below would hide why.
        if (pr == Provider.LOCAL && !LocalLlm.available) return "On-device models aren't supported on this device."
        // An unknown id and a model that isn't installed both end up here.
        if (pr == Provider.LOCAL && LocalLlm.byId(model)?.let { LocalLlm.isInstalled(getApplication<Application>(), it) } != true) return "That on-device model isn't downloaded. Get it in Settings → On this device."
        // The model has to be offered under this same provider. A name that matches under another
        // provider isn't enough.
        if (model.isBlank() || modelChoices().none { it.provider == pr && it.model == model }) return "No AI agent connected. Go to Settings to add one and try again."
        if (pr == Provider.CHATGPT && tokens == null) return "Not signed in. Open Settings and tap “Sign in with ChatGPT”."
        if (pr == Provider.CUSTOM && settings.customUrl.isBlank()) return "No address set for the custom API. Open Settings to add it."
        if (pr == Provider.DESKTOP && settings.desktopUrl.isBlank()) return "No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window."
        if (pr == Provider.DESKTOP && settings.key(pr).isBlank()) return "No access code for Ember Desktop. Copy it from the Ember Desktop window into Settings."
        if (pr == Provider.SSH && (settings.sshHost.isBlank() || settings.sshUser.isBlank())) return "No PC address or username set for SSH. Open Settings to add them."
        if (pr == Provider.SSH && !SshKeys.hasKey(settings)) return "No SSH key set up yet. Open Settings to generate one."
        // These four providers are checked above in their own way. DESKTOP with a blank key has
        // already returned at its own check.
        if (pr != Provider.CHATGPT && pr != Provider.CUSTOM && pr != Provider.LOCAL && pr != Provider.SSH && settings.key(pr).isBlank()) return String.format(tr("No API key for %s. Open Settings to add it."), pr.title)
        return null
    }

    private fun startAnswering(id: String) { answering[id] = (answering[id] ?: 0) + 1; refreshBusy() }
    private fun doneAnswering(id: String) {
        // An extra done call never stores zero or a negative count. The entry is removed instead.
        val n = (answering[id] ?: 0) - 1
        if (n > 0) answering[id] = n else answering.remove(id)
        refreshBusy()
    }
    /**
     * Busy means a reply is still coming in the open chat. The counter keeps it
     * busy until every reply in that chat is done.
     */
    private fun refreshBusy() { busy = (answering[chatId] ?: 0) > 0 }

    /** Stop the reply, then remove your last message and everything after it. */
    fun cancelLast() {
        stopReply()
        // Without any user message nothing is removed, but the reply has still been stopped.
        val at = messages.indexOfLast { it.role == "user" }
        if (at < 0) return
        // The ids of what is removed, so the saved chat drops them too.
        val deleted = messages.drop(at).map { it.id }
        // Removing from the end keeps the indices still to be removed valid.
        while (messages.size > at) messages.removeAt(messages.size - 1)
        persist(deleted)
    }

    /** Stop the reply that is still coming; a Claude CLI agent answering on the PC is stopped there too. */
    fun stopReply() {
        if (!busy) return
        stopped.add(chatId)
        val chat = chatId
        val agents = listOf(ModelChoice(active, activeModel)) + alsoAsk
        viewModelScope.launch(Dispatchers.IO) { agents.forEach { runCatching { stopAgentRun(it, chat) } } }
    }

    // Hands the last turns of the chat to a background job so Ember can learn about you.
    private fun learnAboutYou(pr: Provider, model: String) {
        // The last 12 usable turns, each cut to 1500 chars: at most 18,000 chars of text plus the
        // role labels.
        val text = messages
            .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() && !it.error }
            .takeLast(12)
            .joinToString("\n") { "${if (it.role == "user") "Them" else "Agent"}: ${it.text.take(1500)}" }
        // With no usable turns there is nothing to learn from, so no job starts.
        if (text.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            learnAboutYou(text, pr, this@ChatViewModel, model)
        }
    }

    // Asks the model for follow-up suggestions in the background.
    private fun askForSuggestions(pr: Provider, model: String, asked: String, answered: String) {
        viewModelScope.launch(Dispatchers.IO) {
            ProgressiveIdeaSuggestions.askForSuggestionsTask(asked, answered, this@ChatViewModel, pr, model)
        }
    }

    internal fun drawPicture(prompt: String, images: List<String> = emptyList(), phoneOnly: Boolean = false, onImage: (String) -> Unit) {
        when (imageProvider) {
            ImageProvider.GEMINI -> ImageGen.gemini(settings.key(Provider.GEMINI), settings.imageModel(imageProvider), prompt, images) { }.forEach(onImage)
            ImageProvider.OPENAI -> ImageGen.openai(settings.key(Provider.OPENAI), settings.imageModel(imageProvider), prompt).forEach(onImage)
            ImageProvider.GROK -> ImageGen.grok(settings.key(Provider.GROK), settings.imageModel(imageProvider), prompt).forEach(onImage)
            ImageProvider.STABILITY -> ImageGen.stability(settings.imageKey(imageProvider), settings.imageModel(imageProvider), prompt).forEach(onImage)
            ImageProvider.CHATGPT -> if (tokens != null) {
                // Signed in on this phone: draw with its own ChatGPT tokens.
                streamChatGpt(settings.model(Provider.CHATGPT), listOf(ChatApi.Msg("user", prompt, images)), StringBuilder(), {}, onImage, true)
            } else if (phoneOnly) {
                // Phone-only drawing has no desktop to fall back to.
                throw Exception("sign in to ChatGPT in Ember on the phone, or pick another image source in Settings → Image creation")
            } else {
                // Without tokens here, the desktop draws through its first chatgpt/ model.
                if (settings.desktopBase().isBlank() || settings.desktopKey().isBlank())
                    throw Exception("sign in to ChatGPT, or pick another image source in Settings → Image creation")
                val base = settings.desktopBase()
                // Used when the desktop lists no chatgpt/ model.
                val model = settings.models(Provider.DESKTOP).firstOrNull { it.startsWith("chatgpt/") } ?: "chatgpt/gpt-5"
                OpenAiCompat.stream(base, settings.desktopKey(), model, listOf(ChatApi.Msg("user", "Create this image with the image generation tool, no text reply needed: $prompt")), onImage, onDelta = {})
            }
        }
    }

    fun activeChoice(): ModelChoice = ModelChoice(active, activeModel)

    // True when the model runs on the user's own computer rather than in the cloud.
    private fun runsOnComputer(model: String): Boolean = model.contains("cursor/") || model.contains("claude-cli/") ||
        model.contains("codex-cli/") ||
        model.startsWith("claude-desktop")

    fun cursorSession(chat: String, model: String): Map<String, String> = mapOf(
        "ember_session" to chat,
        "ember_model" to model.substringAfterLast("cursor/"),
    )

    // Polls the desktop for Claude CLI steps every few seconds while the reply runs,
    // only for claude-cli models and only when the Settings toggle is on.
    private fun watchCliSteps(
        chatId: String,
        pr: Provider,
        ownerModel: String,
        msg: UiMsg,
    ): Job? {
        // Null means nothing is polled and there is nothing to cancel.
        if (pr != Provider.DESKTOP || !ownerModel.contains("claude-cli/") || !settings.remoteShowSteps)
            return null
        return viewModelScope.launch(Dispatchers.IO) {
            // The loop runs until the returned Job is cancelled. runCatching keeps one failed poll
            // from ending it, while cancellation still lands at delay.
            delay(4000)
            while (true) {
                runCatching { showCliSteps(chatId, ownerModel, msg) }
                delay(4000)
            }
        }
    }

    private fun showCliSteps(chatId: String, ownerModel: String, msg: UiMsg) {
        // The toggle is read again on each poll, so switching it off stops updates without
        // stopping the loop.
        if (!settings.remoteShowSteps) return
        // Anything after '#' is dropped, so every variant of the model shares one route and one
        // Claude session id.
        val m = ownerModel.substringBefore('#')
        val (base, key) = desktopRoute(m)
        val session = claudeSession(chatId, m)
        val conn = (URL("$base/ember/claude/history?id=$session&steps=1").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $key")
        }
        // This comes before responseCode, which sends the request. Anything set on conn after that
        // would be too late.
        emberDevice(conn, settings, base)
        val code = conn.responseCode
        // A failed answer just skips this round, and the next poll tries again.
        if (code !in 200..299) return
        val body = conn.inputStream.bufferedReader().readText()
        val all = JSONObject(body).optJSONArray("messages") ?: return
        val rows = List(all.length()) { all.getJSONObject(it) }
        // Only steps after the newest user turn count. With no user turn at all, nothing is shown.
        val i = rows.indexOfLast { it.optString("role") == "user" }
        if (i < 0) return
        // An unreadable "at" falls back to 0, which always fails the age check below, so such a
        // turn shows no steps.
        val sent = runCatching {
            java.time.Instant.parse(rows[i].optString("at")).toEpochMilli()
        }.getOrDefault(0L)
        // Steps from a turn well before this reply belong to another run.
        if (sent < msg.time - 120_000) return
        val steps = rows.drop(i + 1).filter { it.optString("role") == "step" }
        if (steps.isEmpty()) return
        // All steps since the last user turn, joined into one line.
        val text = steps.joinToString("\n") { it.optString("text") }
        val details = steps.flatMap { s ->
            s.optJSONArray("details")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: emptyList()
        }
        val sizes = steps.flatMap { s ->
            s.optJSONArray("sizes")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: emptyList()
        }
        main.post {
            // The post runs later on the main thread. By then the user may have opened another
            // chat or the reply may be gone, so both are checked again.
            if (this.chatId != chatId) return@post
            val at = messages.indexOf(msg)
            if (at < 0) return@post
            // Reuse the step line right above the reply, or insert one, and rewrite it in place.
            val mine = messages.getOrNull(at - 1)
                ?.takeIf { it.isStep && it.model == msg.model }
            val note = mine ?: UiMsg("assistant", "", initialModel = msg.model).also {
                it.isStep = true
                // Inserting at the reply's index pushes the reply down by one, so the new step
                // line sits right above it.
                messages.add(at, it)
            }
            // Unchanged steps skip the rewrite and persist, so an idle poll every 4 s writes
            // nothing.
            if (note.text == text) return@post
            note.text = text
            note.details.clear()
            note.details += details
            note.sizes.clear()
            note.sizes += sizes
            persist()
        }
    }

    // The Claude CLI session id for a chat and model: a name-based UUID, so the
    // same pair always gets the same id.
    private fun claudeSession(chatId: String, model: String): String =
        UUID.nameUUIDFromBytes("$chatId:$model".toByteArray()).toString()

    // The Claude CLI's usage limits, fetched from the desktop. Null off the CLI
    // or when the desktop answers with an error.
    fun claudeLimits(c: ModelChoice): JSONObject? {
        if (c.provider != Provider.DESKTOP || !c.model.contains("claude-cli/")) return null
        val (base, key) = desktopRoute(c.model)
        val conn = (URL("$base/ember/claude/usage").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $key")
        }
        // A model pinned to one computer ("@...") names that computer's base.
        emberDevice(
            conn, settings,
            c.model.takeIf { it.startsWith("@") }
                ?.let { PcLinks.pcOfModel(it, settings.pcLookup()) }
                ?.let { settings.baseForPc(it) },
        )
        // Any non-2xx reply gives null, the same as an unsupported model.
        if (conn.responseCode !in 200..299) return null
        val body = conn.inputStream.bufferedReader().readText()
        return JSONObject(body).optJSONObject("limits")
    }

    internal var loginServer: ServerSocket? = null

    // Stop a Claude CLI run on the desktop connector (no-op if not using desktop Claude CLI).
    @Throws(Exception::class)
    fun stopAgentRun(c: ModelChoice, chat: String) {
        if (Provider.DESKTOP != c.provider || !c.model.contains("claude-cli/")) return
        if (chat.isBlank()) return
        val (base, key) = desktopRoute(c.model)
        val conn = URL("$base/ember/claude/stop").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $key")
        emberDevice(conn, settings, base)
        conn.outputStream.use {
            it.write(JSONObject().put("chat", claudeSession(chat, c.model)).toString().toByteArray())
        }
        // Reading the status sends the request and waits for a reply; the code itself isn't
        // checked.
        conn.responseCode
    }

    // Tags the reply, and the user message before it, so the computer can keep them.
    private fun keepOnComputer(chat: String, reply: UiMsg): Map<String, String> {
        // If reply isn't in the list, indexOf gives -1, which is coerced to 0, so the sublist is
        // empty and no user message is tagged.
        val ask = messages.toList().let { list ->
            list.subList(0, list.indexOf(reply).coerceAtLeast(0)).lastOrNull { it.role == "user" }
        }
        return mapOf("ember_chat" to chat, "ember_reply" to reply.id, "ember_reply_at" to reply.time.toString()) +
            if (ask != null) mapOf("ember_said" to ask.id, "ember_said_at" to ask.time.toString()) else emptyMap()
    }

    @Throws(Exception::class)
    fun askAgent(c: ModelChoice, history: List<ChatApi.Msg>, onImage: (String) -> Unit = {},
                 onImageStart: () -> Unit = {}, session: String = "", workFolder: String = "",
                 onAlive: () -> Unit = {}, onSource: (Source) -> Unit = {}, onDelta: (String) -> Unit) {
        // Only the ChatGPT branch fills this buffer; an empty buffer means no text has reached
        // onDelta, which is what allows the single 401 retry.
        val sb = StringBuilder()
        when (c.provider) {
            Provider.CHATGPT -> streamChatGpt(
                c.model, history, sb, { sb.append(it); onDelta(it) }, onImage,
                onSource = onSource, onImageStart = onImageStart, onAlive = onAlive,
            )
            Provider.CLAUDE -> ClaudeApi.stream(settings.key(c.provider), c.model, history) {
                onDelta(it)
            }
            Provider.DESKTOP -> {
                val (base, key, model) = desktopRoute(c.model)
                // The session id gets a model suffix, so session "abc" with model "x/codex-cli/y"
                // becomes "abc:x/codex-cli/y". Only codex-cli is given the work folder.
                val extra = (if (c.model.contains("cursor/") && session.isNotBlank()) cursorSession(session, c.model)
                    else if (c.model.contains("codex-cli/") && session.isNotBlank()) mapOf("ember_session" to "$session:${c.model}")
                    else if (c.model.contains("claude-cli/") && session.isNotBlank()) mapOf("ember_session" to claudeSession(session, c.model))
                    else emptyMap()) +
                    (if (c.model.contains("codex-cli/") && workFolder.isNotBlank()) mapOf("ember_folder" to workFolder) else emptyMap())
                OpenAiCompat.stream(base, key, model, history, onImage,
                    extra = extra, onAlive = onAlive, onDelta = { onDelta(it) })
            }
            // An unknown local model id returns without output.
            Provider.LOCAL -> LocalLlm.chat(getApplication<Application>(), LocalLlm.byId(c.model) ?: return, history) {
                onDelta(it)
            }
            Provider.SSH -> SshChat.stream(settings, history) { onDelta(it) }
            Provider.CUSTOM -> OpenAiCompat.stream(
                settings.customUrl, settings.key(c.provider), c.model, history,
                onDelta = { onDelta(it) },
            )
            else -> OpenAiCompat.stream(
                c.provider.baseUrl, settings.key(c.provider), c.model, history,
                onDelta = { onDelta(it) },
            )
        }
    }

    // Warms the Codex link only after more than two idle minutes.
    private fun warmGpt() {
        // When gptUsedAt is 0, the first call always counts as idle and warms.
        val idle = System.currentTimeMillis() - gptUsedAt > 120_000
        gptUsedAt = System.currentTimeMillis()
        if (idle) CodexLink.warm()
    }

    @Throws(Exception::class)
    internal fun streamChatGpt(model: String, history: List<ChatApi.Msg>, sb: StringBuilder,
                      onDelta: (String) -> Unit, onImage: (String) -> Unit, force: Boolean = false,
                      onSource: (Source) -> Unit = {}, onImageStart: () -> Unit = {}, onAlive: () -> Unit = {}) {
        val signedIn = tokens ?: throw Exception("GPT isn't signed in on this phone. " +
            "Sign in again in Settings › AI & Models › ChatGPT.")
        // Renews once fewer than 60 s remain before expiry, so a token expiring 30 s from now is
        // refreshed before the request starts.
        val current = if (signedIn.expiresAt - System.currentTimeMillis() < 60_000) refresh(signedIn) else signedIn
        warmGpt()
        try {
            ChatApi.stream(current, model, sessionId, history, onDelta, onImage, force, onSource, onImageStart, onAlive)
        } catch (e: ChatApi.HttpError) {
            // A 400 naming an unsupported model forces a model-list refresh and then fails instead
            // of retrying.
            if (e.code == 400 && e.message.orEmpty().contains("not supported", true)) {
                refreshModels(Provider.CHATGPT, true)
                throw Exception("OpenAI no longer offers $model with a ChatGPT sign-in. " +
                    "Pick another GPT model in My agents.")
            }
            // Retry once with renewed tokens, but only if nothing has been streamed into the reply yet.
            if (e.code == 401 && sb.isEmpty()) {
                ChatApi.stream(refresh(current), model, sessionId, history, onDelta, onImage, force, onSource, onImageStart, onAlive)
            } else throw e
        }
    }

    /**
     * Holding the lock makes concurrent callers renew one at a time.
     */
    private fun refresh(tokens: Auth.Tokens): Auth.Tokens = synchronized(renewing) {
        // Tokens already renewed elsewhere and still valid are used as they are.
        val onDisk = Auth.load(getApplication<Application>())
        // A different refresh token on disk with more than 60 s left means another caller already
        // renewed, so the stored pair is used rather than renewing the old one again.
        if (onDisk != null && onDisk.refresh != tokens.refresh && onDisk.expiresAt - System.currentTimeMillis() > 60_000) {
            return onDisk
        }
        runCatching { Auth.refresh(tokens) }.map { fresh ->
            Auth.save(getApplication<Application>(), fresh)
            // The tokens field is assigned on the main thread; this call returns the fresh tokens
            // without waiting for that assignment.
            main.post { this.tokens = fresh }
            fresh
        }.getOrElse { err ->
            throw if (err.message.orEmpty().let { it.contains("refresh_token_invalidated") || it.contains("refresh_token_expired") }) {
                Exception("GPT's sign-in has ended. Sign in again in Settings › " +
                    "AI & Models › ChatGPT.")
            } else err
        }
    }

    override fun onCleared() {
        loginServer?.close()
    }
}

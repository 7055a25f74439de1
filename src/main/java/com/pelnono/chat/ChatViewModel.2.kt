package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Group names are migrated before any initializer below reads settings, including the chat
     * order parsed further down.
     */
    val settings = ProviderSettings(app).also { it.migrateGroupNames() }

    val main = Handler(Looper.getMainLooper())

    /** Session id, a fresh random UUID. */
    var sessionId = java.util.UUID.randomUUID().toString(); private set

    val resumed = kotlinx.coroutines.flow.MutableStateFlow(false)

    var tokens by mutableStateOf(Auth.load(app))
    var active by mutableStateOf(settings.active)
    var activeModel by mutableStateOf(settings.activeModel)
    var busy by mutableStateOf(false)
    var signInStatus by mutableStateOf("")
    var desktopPairStatus by mutableStateOf("")

    val messages = androidx.compose.runtime.mutableStateListOf<UiMsg>()
    val pending = androidx.compose.runtime.mutableStateListOf<Attachment>()

    /** Why the last attach failed; empty = no error. */
    var attachError by mutableStateOf("")
        private set

    val pendingFiles = androidx.compose.runtime.mutableStateListOf<PickedDoc>()
    var imageMode by mutableStateOf(false)
    var imageProvider by mutableStateOf(settings.imageProvider)

    /** Auto-speak: read replies aloud as they arrive. */
    var autoSpeak by mutableStateOf(settings.autoSpeak)
    var settingsVersion by mutableStateOf(0); private set
    var webSearchMode by mutableStateOf(settings.webSearchMode)

    /** Per-provider catalog sync status. */
    val catalogStatus = androidx.compose.runtime.mutableStateMapOf<String, String>()
    private val catalogJobs = mutableMapOf<Provider, Job>()

    var syncedAt by mutableStateOf(0L)
    var syncProblem by mutableStateOf("")
    var pcOnline by mutableStateOf<Boolean?>(null)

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
    val alsoAsk = androidx.compose.runtime.mutableStateListOf<ModelChoice>()
    var pcListUrl by mutableStateOf("")
    var pcListKind by mutableStateOf("")
    var autoPanelOpen by mutableStateOf(false)
    var togetherState by mutableStateOf(settings.replyTogether)
    var modeVersion by mutableStateOf(0)

    var suggestions by mutableStateOf<List<String>>(emptyList()); private set
    /** Remote chat summaries, seeded from the cache; null while the cache is empty. */
    var remoteChats by mutableStateOf<List<RemoteChat>?>(cachedChats(settings).takeIf { it.isNotEmpty() }); private set

    init {
        setBoxVm(this)
    }

    var remoteOpen by mutableStateOf<RemoteChat?>(null)
    var showRemote by mutableStateOf(0)
    var showLocal by mutableStateOf(0)
    var remoteOpenId by mutableStateOf("")
    var remoteOpenedAt by mutableLongStateOf(0L)
    private var remoteOpenPc = ""
    var remoteChatsError by mutableStateOf("")
    var remoteLoadingNow by mutableStateOf(false)
    private val chatKinds = ConcurrentHashMap<String, String>()
    private val lastSeenAt = ConcurrentHashMap<String, Long>()
    val otherPcChats = androidx.compose.runtime.mutableStateMapOf<String, List<RemoteChat>>()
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
    var localError by mutableStateOf("") ; private set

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

    /** Saved chats. */
    private val chatList = androidx.compose.runtime.mutableStateListOf<ChatSummary>()

    /** Saved grouping (group -> ordered chat ids). */
    val order = androidx.compose.runtime.mutableStateMapOf<String, List<String>>().apply {
        // An empty or malformed chatOrder leaves the map empty, keeping any groups read before the
        // error. For example, {"Work":["a","b"]} gives order["Work"] = [a, b].
        runCatching { org.json.JSONObject(settings.chatOrder).let { o -> o.keys().forEach { g -> val a = o.getJSONArray(g); put(g, (0 until a.length()).map { a.getString(it) }) } } }
    }

    var scrollTarget: String? by mutableStateOf(null)

    init {
        viewModelScope.launch(Dispatchers.IO) { runChatSync(app, this@ChatViewModel) }
    }

    var customTitle: String = ""

    var syncing by mutableStateOf(false)
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    var dateFrom by mutableStateOf<Long?>(null)
    var dateTo by mutableStateOf<Long?>(null)
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()
    var carrySearch by mutableStateOf("")
    var searching by mutableStateOf(false)
    var forwardPick by mutableStateOf<UiMsg?>(null)
    var landing by mutableStateOf<String?>(null)
    var archiveVersion by mutableStateOf(0)
    var codexChats by mutableStateOf<List<RemoteChat>>(emptyList())
    var codexChatsOn by mutableStateOf<Map<String, Boolean>>(emptyMap())
    var codexPc by mutableStateOf("")
    private var settingsStart = ""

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
                if (items.isNotEmpty()) watchQueue()
            }
        }
    }

    private val answering = mutableMapOf<String, Int>()
    private val renewing = Any()
}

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
import androidx.lifecycle.AndroidViewModel
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /** A message waiting to be sent. */
    class Queued(val text: String, val pictures: List<Attachment>, internal val files: List<PickedDoc> = emptyList())

    private var draftSave: Job? = null
    /**
     * Volatile makes each write visible to other threads at once, but a read followed by a write
     * is still not atomic.
     */
    @Volatile private var gptUsedAt = 0L
    private var loginServer: ServerSocket? = null
    private var parkedAgents: List<ModelChoice>? = null
    private var pcsToldAt = 0L
    private var pickedByYou = false
    private var queueWatch: Job? = null
    private var remoteLoading = false
    private var searchJob: Job? = null
    private var shareJob: Job? = null
    private var syncMisses = 0
    private var watchingVoice = false

    private val queuedOnPc = mutableStateListOf<String>()
    private val takenByPc = mutableStateListOf<String>()
    private val settings = ProviderSettings(app)
    private val main = Handler(Looper.getMainLooper())
    private var sessionId = ""
    /**
     * Holds only the latest value, and setting it to the value it already has does not notify
     * collectors again.
     */
    private val resumed = MutableStateFlow(false)
    var tokens by mutableStateOf(0)
    var active by mutableStateOf<ModelChoice?>(null)
    var activeModel by mutableStateOf("")
    var busy by mutableStateOf(false)
    var signInStatus by mutableStateOf<String?>(null)
    var desktopPairStatus by mutableStateOf<String?>(null)

    private val messages = mutableStateListOf<UiMsg>()
    private val pending = mutableStateListOf<Attachment>()
    var attachError by mutableStateOf<String?>(null)
    private val pendingFiles = mutableStateListOf<PickedDoc>()
    var imageMode by mutableStateOf(false)
    var imageProvider by mutableStateOf<Provider?>(null)
    var autoSpeak by mutableStateOf(false)
    var settingsVersion by mutableStateOf(0)
    var webSearchMode by mutableStateOf(false)
    private val catalogStatus = mutableStateMapOf<String, String>()
    /**
     * A plain map rather than state, so adding or removing a job never triggers recomposition.
     */
    private val catalogJobs = mutableMapOf<Provider, Job>()
    var syncedAt by mutableStateOf(0L)
    var syncProblem by mutableStateOf<String?>(null)
    var pcOnline by mutableStateOf(false)
    private val ollamaOn = mutableStateMapOf<String, Boolean>()
    private val drawingForPc = mutableSetOf<String>()
    var menuHidden by mutableStateOf(false)
    var chatDraftState by mutableStateOf("")
    private var draftFor: String? = null
    var claudeRemoteOn by mutableStateOf(false)
    private val alsoAsk = mutableStateListOf<ModelChoice>()
    var pcListUrl by mutableStateOf<String?>(null)
    var pcListKind by mutableStateOf<String?>(null)
    var autoPanelOpen by mutableStateOf(false)
    var togetherState by mutableStateOf(false)
    var modeVersion by mutableStateOf(0)
    var suggestions by mutableStateOf<List<String>>(emptyList())
    var remoteChats by mutableStateOf<List<RemoteChat>>(emptyList())
    var remoteOpen by mutableStateOf(false)
    var showRemote by mutableStateOf(false)
    var showLocal by mutableStateOf(true)
    var remoteOpenId by mutableStateOf<String?>(null)
    /**
     * The Long specialisation stores the value without boxing it on every write.
     */
    var remoteOpenedAt by mutableLongStateOf(0L)
    private var remoteOpenPc: String? = null
    var remoteChatsError by mutableStateOf<String?>(null)
    var remoteLoadingNow by mutableStateOf(false)
    /**
     * Readable and writable off the main thread without a lock. Neither keys nor values may be
     * null.
     */
    private val chatKinds = ConcurrentHashMap<String, String>()
    private val lastSeenAt = ConcurrentHashMap<String, Long>()

    /** Chats listed by other PCs, keyed by PC. */
    private val otherPcChats = mutableStateMapOf<String, List<RemoteChat>>()
    private var remoteChatsPc: String? = null
    var startingClaude by mutableStateOf(false)
    var remoteShowSteps by mutableStateOf(false)
    var remoteShowThinking by mutableStateOf(false)
    var useKokoro by mutableStateOf(false)
    var kokoroVoice by mutableStateOf("")
    private val localProgress = mutableStateMapOf<String, String>()
    private val localFraction = mutableStateMapOf<String, Float>()
    var localError by mutableStateOf<String?>(null)
    private val ollamaLoaded = mutableStateMapOf<String, Set<String>>()
    var joiningClaude by mutableStateOf(false)

    /**
     * The id is the creation time in milliseconds, so two view models created in the same
     * millisecond start with the same id.
     */
    private var chatId = "chat-${System.currentTimeMillis()}"

    /** When this chat was opened. */
    private var chatCreated = System.currentTimeMillis()
    /**
     * Starts equal to chatId. It is separate Compose state, so it stays equal only if it is set
     * wherever chatId changes.
     */
    var currentChatIdState by mutableStateOf(chatId)
    private val chatList = mutableStateListOf<ChatSummary>()
    private val order = mutableStateMapOf<String, List<String>>()
    var scrollTarget by mutableStateOf<Long?>(null)
    private var customTitle: String? = null
    var syncing by mutableStateOf(false)
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    var dateFrom by mutableStateOf<Long?>(null)
    var dateTo by mutableStateOf<Long?>(null)
    private val searchHits = mutableStateListOf<SearchHit>()
    private val chatHits = mutableStateListOf<ChatHits>()
    var carrySearch by mutableStateOf(false)
    var searching by mutableStateOf(false)
    var forwardPick by mutableStateOf(false)
    var landing by mutableStateOf(true)
    var archiveVersion by mutableStateOf(0)
    var codexChats by mutableStateOf<List<RemoteChat>>(emptyList())
    var codexChatsOn by mutableStateOf(false)
    var codexPc by mutableStateOf<String?>(null)
    private var settingsStart: String? = null
    var brandOpen by mutableStateOf(false)
    var pcSyncing by mutableStateOf(false)

    private val queued = mutableStateListOf<Queued>()
    /**
     * A plain map, so count changes are not observed by the UI.
     */
    private val answering = mutableMapOf<String, Int>()
    /**
     * Backed by a ConcurrentHashMap, so ids can be added, removed and checked from any thread
     * without a lock. Null ids are rejected.
     */
    private val stopped = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val renewing = Any()
}

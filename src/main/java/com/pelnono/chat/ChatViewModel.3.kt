package com.pelnono.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    val queuedOnPc = mutableStateListOf<String>()
    val takenByPc = mutableStateListOf<String>()
    lateinit var settings: ProviderSettings
        private set
    private lateinit var main: Handler

    var tokens by mutableStateOf<Auth.Tokens?>(null)
    var active by mutableStateOf(Provider.LOCAL)
    var activeModel by mutableStateOf("")
    var settingsVersion by mutableStateOf(0)
    var busy by mutableStateOf(false)
    var signInStatus by mutableStateOf("")
    var desktopPairStatus by mutableStateOf("")

    val messages = mutableStateListOf<UiMsg>()
    val pending = mutableStateListOf<Attachment>()
    var attachError by mutableStateOf("")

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

    var imageMode by mutableStateOf(false)
    var imageProvider by mutableStateOf(ImageProvider.entries.first())

    // Read replies aloud; turning it off stops any speech in progress.
    var autoSpeak by mutableStateOf(false)
    fun updateAutoSpeak(on: Boolean) {
        settings.autoSpeak = on; autoSpeak = on
        if (!on) Speaker.stop()
    }

    var webSearchMode by mutableStateOf("")
    fun updateWebSearchMode(mode: String) {
        settings.webSearchMode = mode; webSearchMode = mode
    }

    // What each cloud provider's model menu holds right now: "live", or a status note.
    val catalogStatus = mutableStateMapOf<String, String>()

    // Model menus come live: for a usable cloud provider, fetch its catalog
    // when the cached copy is empty or older than a day, or when forced.
    private val catalogJobs = mutableMapOf<Provider, Job>()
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
            if (delayMs > 0) delay(delayMs)
            // A failed fetch is dropped without changing the provider's status note.
            runCatching {
                val (msg, list, artifact) = refreshCatalog(p, settings)
                main.post {
                    catalogStatus[p.id] = when {
                        list.isNotEmpty() -> {
                            // Bumping settingsVersion tells observers the saved catalog changed.
                            settings.setCatalog(p, list); settingsVersion++; "live"
                        }
                        // an artifact is remembered only when no real list backs it
                        artifact && settings.catalog(p).isEmpty() -> "Only review artifacts were found"
                        else -> msg
                    }
                }
            }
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

    var syncedAt by mutableStateOf(0L)
    var syncProblem by mutableStateOf("")
    var pcOnline by mutableStateOf<Boolean?>(null)
    val ollamaOn = mutableStateMapOf<String, Boolean>()

    var menuHidden by mutableStateOf(false)

    fun toggleMenu() { menuHidden = !menuHidden; settings.menuHidden = menuHidden }

    // The open chat's draft, saved per chat id; non-empty text is saved after a short pause.
    private var chatDraftState by mutableStateOf("")
    private var draftFor: String? = null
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
    private var draftSave: Job? = null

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
            withContext(Dispatchers.Main) { applyPairResult(r, this@ChatViewModel) }
        }
    }
}

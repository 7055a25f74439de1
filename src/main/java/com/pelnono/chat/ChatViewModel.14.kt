package com.pelnono.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = ProviderSettings(application)
    private val main = Handler(Looper.getMainLooper())
    private var sessionId = UUID.randomUUID().toString()
    private val resumed = MutableStateFlow(false)

    private val messages = mutableStateListOf<UiMsg>()
    private val pending = mutableStateListOf<Attachment>()

    private val alsoAsk = mutableStateListOf<ModelChoice>()
    private var remoteOpenPc = ""

    private var chatId = UUID.randomUUID().toString()
    private var chatCreated = System.currentTimeMillis()

    private val chatList = mutableStateListOf<ChatSummary>()
    private var customTitle = ""

    var brandOpen: String by mutableStateOf("")

    var pcSyncing by mutableStateOf(false)
        private set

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
                signInStatus = "Finishing sign-in…"
                val tokens = exchangeWithRetry(code, verifier)
                withContext(Dispatchers.Main) { Auth.save(ctx, tokens); this@ChatViewModel.tokens = tokens; signInStatus = "" }
            }.onFailure { e ->
                signInStatus = when (e) {
                    is IOException -> tr("Couldn't reach") + " auth.openai.com. " + tr("Check your connection and try again.")
                    is kotlinx.coroutines.TimeoutCancellationException -> tr("Sign-in timed out. Try again.")
                    else -> e.message ?: tr("Sign-in failed.")
                }
            }
        }
    }

    /**
     * Two quick tries one second apart; if both fail with IOException, wait until `resumed` turns
     * true, then four more tries 1.5 s apart before rethrowing the last IOException. Any other
     * exception ends the exchange at once.
     */
    private suspend fun exchangeWithRetry(code: String, verifier: String): Auth.Tokens {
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
        Speaker.stop(); phoneAgents = emptyList()
        messages.clear(); pending.clear()
        // chatId must change before refreshBusy runs so the busy state is read for the new chat.
        chatId = UUID.randomUUID().toString(); refreshBusy(); currentChatId = chatId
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
        if (m.model.isNotBlank()) messages.add(UiMsg("marker", m.model, model = m.model)) // inherit the seed's model
        messages.add(seed)
        chatId = UUID.randomUUID().toString(); refreshBusy(); currentChatId = chatId
        chatCreated = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        customTitle = title
        persist() // marker + seed
    }

    fun isPcChat(): Boolean { val r = claudeOnPc(); return r.isNotBlank() && activeModel == "claude-desktop/$r" }
}

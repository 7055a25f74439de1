package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var settings: ProviderSettings
    private val renewing = Any()
    internal var loginServer: ServerSocket? = null
    internal val main = Handler(Looper.getMainLooper())
    private lateinit var sessionId: String
    private val messages: SnapshotStateList<UiMsg> = mutableStateListOf()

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
                 onAlive: () -> Unit = {}, onDelta: (String) -> Unit) {
        // Only the ChatGPT branch fills this buffer; an empty buffer means no text has reached
        // onDelta, which is what allows the single 401 retry.
        val sb = StringBuilder()
        when (c.provider) {
            Provider.CHATGPT -> streamChatGpt(
                c.model, history, sb, { sb.append(it); onDelta(it) }, onImage,
                onImageStart = onImageStart, onAlive = onAlive,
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
                OpenAiCompat.stream(base, key, model, history,
                    extraBody = extra, onAlive = onAlive, onDelta = { onDelta(it) })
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

    @Volatile
    private var gptUsedAt = 0L

    // Warms the Codex link only after more than two idle minutes.
    private fun warmGpt() {
        // When gptUsedAt is 0, the first call always counts as idle and warms.
        val idle = System.currentTimeMillis() - gptUsedAt > 120_000
        gptUsedAt = System.currentTimeMillis()
        if (idle) CodexLink.warm()
    }

    @Throws(Exception::class)
    private fun streamChatGpt(model: String, history: List<ChatApi.Msg>, sb: StringBuilder,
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

    class Queued(val text: String, val pictures: List<Attachment>, internal val files: List<PickedDoc> = emptyList())
}

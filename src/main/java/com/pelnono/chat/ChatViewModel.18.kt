package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = ProviderSettings(app)

    private var chatId: String? = null
    private val messages: SnapshotStateList<UiMsg> = mutableStateListOf()

    internal val main = Handler(Looper.getMainLooper())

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
            LearnAboutYou.learnAboutYouTask(text, pr, this@ChatViewModel, model)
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
                OpenAiCompat.stream(base, settings.desktopKey(), model, listOf(ChatApi.Msg("user", "Create this image with the image generation tool, no text reply needed: $prompt")), onImage, onText = {})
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
            s.optJSONArray("details")?.let { it0 -> List(it0.length()) { it0.optString(it) } } ?: emptyList()
        }
        val sizes = steps.flatMap { s ->
            s.optJSONArray("sizes")?.let { it0 -> List(it0.length()) { it0.optString(it) } } ?: emptyList()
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
            val note = mine ?: UiMsg("assistant", "", model = msg.model).also {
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
}

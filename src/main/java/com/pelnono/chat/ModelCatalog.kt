/*
 * Discovers model ids per provider and splits them into chat and image lists. The CHATGPT and
 * CLAUDE providers delegate to CodexLink and ClaudeApi, and LOCAL returns empty lists. Every other
 * provider gets a GET on "{base}/models" with an optional bearer key, and the ids are read from
 * the JSON "data" array. Failures surface as thrown exceptions, and defaults() narrows the chat
 * list afterwards.
 */
package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Live model discovery plus defaults, keyed off the configured keys/sign-in. */
object ModelCatalog {
    /**
     * Each list holds model ids as returned by the provider, with any "models/" prefix removed.
     */
    class Result(val chat: List<String>, val image: List<String>)

    /** Curated OpenRouter defaults. */
    private val OPENROUTER_PICKS = listOf(
        "openai/gpt-5", "anthropic/claude-opus-5", "anthropic/claude-sonnet-5",
        "google/gemini-2.5-pro", "deepseek/deepseek-chat", "x-ai/grok-4",
        "meta-llama/llama-4-maverick", "qwen/qwen3-235b-a22b",
    )

    /**
     * Matches any substring, ignoring case; for example, "text-embedding-3-small" contains "embed"
     * and is dropped from the chat list.
     */
    private val NOT_CHAT = Regex("embed|whisper|tts|audio|speech|transcri|moderation|dall-e|image|imagen|veo|sora|rerank|realtime|babbage|davinci|search-preview|computer-use|aqa|lyria|learnlm|native-audio|live", RegexOption.IGNORE_CASE)
    /**
     * The image list is filtered from all ids on its own, not from the chat list.
     */
    private val IMAGE = Regex("gpt-image|dall-e|-image|imagen|grok-2-image|grok-imagine", RegexOption.IGNORE_CASE)

    fun fetch(s: ProviderSettings, p: Provider, chatgpt: Auth.Tokens?): Result = when (p) {
        Provider.CHATGPT -> {
            // A null token set throws "Sign in first" instead of sending a request.
            val tk = chatgpt ?: throw Exception("Sign in first")
            Result(CodexLink.models(tk), emptyList())
        }
        Provider.CLAUDE -> Result(ClaudeApi.models(s.key(p)), emptyList())
        Provider.LOCAL -> Result(emptyList(), emptyList())
        else -> {
            val base = when (p) {
                Provider.CUSTOM -> s.customUrl
                Provider.DESKTOP -> s.desktopBase()
                else -> p.baseUrl
            }
            val c = URL("${base.trimEnd('/')}/models").openConnection() as HttpURLConnection
            val apiKey = if (p == Provider.DESKTOP) s.desktopKey() else s.key(p)
            // With a blank key, no Authorization header is sent at all.
            if (apiKey.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${apiKey}")
            val body = read(c)
            val arr = JSONObject(body).getJSONArray("data")
            // For example, "models/gemini-2.5-pro" becomes "gemini-2.5-pro"; distinct() keeps the
            // first occurrence of each id.
            val ids = (0 until arr.length()).map { arr.getJSONObject(it).getString("id").removePrefix("models/") }.distinct()
            if (p == Provider.DESKTOP) {
                // claude-desktop/ ids are left out; no shape filter, no image list.
                Result(ids.filterNot { it.startsWith("claude-desktop/") }, emptyList())
            } else {
                Result(ids.filterNot { NOT_CHAT.containsMatchIn(it) }.sorted(), ids.filter { IMAGE.containsMatchIn(it) }.sorted())
            }
        }
    }

    fun defaults(p: Provider, chat: List<String>): List<String> = when (p) {
        // Keeps the curated ids that the provider actually lists, in curated order; if none are
        // present, it falls back to the first five chat ids.
        Provider.OPENROUTER -> OPENROUTER_PICKS.filter { it in chat }.ifEmpty { chat.take(5) }
        else -> chat
    }

    private fun read(c: HttpURLConnection): String {
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        val code = c.responseCode
        // A missing error stream yields an empty body instead of a null.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        // Uses error.message from a JSON error body if one parses, and otherwise the first 200
        // characters of the raw body.
        if (code !in 200..299) throw Exception("HTTP $code: ${runCatching { JSONObject(body).getJSONObject("error").getString("message") }.getOrNull() ?: body.take(200)}")
        return body
    }
}

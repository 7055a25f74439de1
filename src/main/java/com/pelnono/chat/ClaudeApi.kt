/*
 * Talks to the Claude Messages API using an API key. models lists model ids, and stream posts a
 * chat, passing each piece of text to a callback as server-sent events arrive. Both build their
 * connection through open and run check before reading, so any non-2xx status becomes an exception
 * with the API's message. stream turns the shared chat history into the request's system string
 * and content blocks.
 */
package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Anthropic's Messages API with an API key: the model list and streamed replies (SSE). */
object ClaudeApi {
    private fun open(key: String, path: String) =
        (URL(Provider.CLAUDE.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            // The read timeout limits each single read, not the whole reply, so a long streamed
            // answer only fails if the events pause too long.
            connectTimeout = 20_000; readTimeout = 180_000
            setRequestProperty("x-api-key", key)
            setRequestProperty("anthropic-version", "2023-06-01")
        }

    /** Throws the API's own error message on a non-2xx answer. */
    private fun check(c: HttpURLConnection) {
        if (c.responseCode in 200..299) return
        val err = c.errorStream?.bufferedReader()?.readText().orEmpty()
        // When the error body is not JSON with error.message, msg is null and the first 400
        // characters of the raw body are shown instead.
        val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
        throw Exception("Error ${c.responseCode}: ${msg ?: err.take(400)}")
    }

    fun models(key: String): List<String> {
        val c = open(key, "/models?limit=1000")
        check(c)
        val arr = JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("data")
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }
    }

    /** Streams [model]'s answer to [history]; system turns join the system prompt, and a
     *  user turn's pictures go along as image blocks. */
    fun stream(key: String, model: String, history: List<ChatApi.Msg>, onDelta: (String) -> Unit) {
        // For example, two system turns give SYSTEM_PROMPT followed by each of their texts,
        // separated by blank lines.
        val system = (listOf(SYSTEM_PROMPT) + history.filter { it.role == "system" }.map { it.text }).joinToString("\n\n")
        val messages = JSONArray()
        for (m in history.filter { it.role != "system" }) {
            val content = JSONArray()
            // Images go before the text in a user turn, and assistant turns carry text only.
            if (m.role == "user") for (img in m.images) content.put(JSONObject().put("type", "image").put("source",
                JSONObject().put("type", "base64").put("media_type", Images.mimeOf(img)).put("data", img)))
            if (m.text.isNotBlank()) content.put(JSONObject().put("type", "text").put("text", m.text))
            // A turn with no images and blank text is left out, so no message is sent with empty
            // content.
            if (content.length() > 0) messages.put(JSONObject().put("role", m.role).put("content", content))
        }
        val body = JSONObject().put("model", model).put("max_tokens", 8192).put("system", system)
            .put("messages", messages).put("stream", true)
        val c = open(key, "/messages").apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
        }
        // The body has to be written before check, because reading responseCode sends the request.
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        check(c)
        c.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            for (line in reader.lineSequence()) {
                if (!line.startsWith("data:")) continue
                // Data lines that are not valid JSON are skipped.
                val ev = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull() ?: continue
                // Only non-empty text deltas reach onDelta, and message_stop returns before the
                // stream ends.
                when (ev.optString("type")) {
                    "content_block_delta" -> ev.optJSONObject("delta")?.takeIf { it.optString("type") == "text_delta" }
                        ?.optString("text")?.takeIf { it.isNotEmpty() }?.let(onDelta)
                    "error" -> throw Exception(ev.optJSONObject("error")?.optString("message") ?: "Stream error")
                    "message_stop" -> return
                }
            }
        }
    }
}

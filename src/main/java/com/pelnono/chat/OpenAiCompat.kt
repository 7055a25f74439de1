/*
 * Sends the chat history, preceded by a fixed system prompt, as a streaming completion request to
 * the given base URL, then reads the server-sent-events reply line by line on the calling thread.
 * Text fragments reach onDelta in arrival order and ember_image events go to onImage. onOpen runs
 * once after a 2xx status, and onAlive runs on every non-blank line. A non-2xx status or an error
 * object inside the stream is thrown as an Exception carrying the server's message when it can be
 * parsed.
 */
package com.pelnono.chat

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Generic OpenAI-compatible streaming chat client (/chat/completions + SSE format). */
object OpenAiCompat {
    fun stream(
        baseUrl: String,
        apiKey: String,
        model: String,
        history: List<ChatApi.Msg>,
        onImage: (String) -> Unit = {},
        // Extra body fields merged onto the request.
        extra: Map<String, String> = emptyMap(),
        // Connection lifecycle: onAlive fires on every non-blank line received, onOpen once when a 2xx answer
        // is accepted.
        onAlive: () -> Unit = {}, onOpen: () -> Unit = {},
        onDelta: (String) -> Unit
    ) {
        // Multimodal: a user turn carrying images uses the OpenAI "content parts" array (text + image_url);
        // other turns stay a plain string.
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
        for (m in history) {
            // Only user turns with images become content-part arrays; an assistant turn with
            // images sends just its text.
            if (m.images.isNotEmpty() && m.role == "user") {
                val content = JSONArray()
                // Blank text is left out, so an image-only turn sends only image parts.
                if (m.text.isNotBlank()) content.put(JSONObject().put("type", "text").put("text", m.text))
                for (img in m.images) {
                    // The image string is inserted as-is after ";base64,", so it must already be
                    // base64-encoded.
                    val url = "data:${Images.mimeOf(img)};base64,$img"
                    content.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url)))
                }
                messages.put(JSONObject().put("role", m.role).put("content", content))
            } else messages.put(JSONObject().put("role", m.role).put("content", m.text))
        }
        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put("stream", true)
        // Extra fields are applied last, so a key such as "model" or "stream" overrides the
        // standard value, always as a string.
        extra.forEach { (k, v) -> body.put(k, v) }
        // Trimming means bases ending in "/v1/" and "/v1" both produce ".../v1/chat/completions".
        val conn = (URL(baseUrl.trimEnd('/') + "/chat/completions").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // The read timeout applies to each read, so a stream silent for over 180 s fails.
            connectTimeout = 20_000; readTimeout = 180_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
            if (apiKey.isNotBlank()) setRequestProperty("Authorization", "Bearer $apiKey")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode; if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            // Falls back to the first 400 characters of the raw body when it isn't shaped like
            // {"error":{"message":...}}.
            val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
            throw Exception("Error $code: ${msg ?: err.take(400)}")
        }
        onOpen()
        conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            for (raw in reader.lineSequence()) {
                if (raw.isNotBlank()) onAlive()
                // Only data lines carry payload; event, id and comment lines count solely as
                // liveness.
                if (!raw.startsWith("data:")) continue
                val data = raw.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // Unparseable data lines are skipped silently.
                val obj = runCatching { JSONObject(data) }.getOrNull() ?: continue
                obj.optJSONObject("error")?.let { e -> throw Exception(e.optString("message", "Stream error")) }
                // Ember's image annotation (ember_image) rides the stream as its own event.
                obj.optString("ember_image").takeIf { it.isNotEmpty() }?.let { onImage(it); continue }
                // Only the first choice is read.
                val delta = obj.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta") ?: continue
                // A JSON null can come back as the text "null", so that literal is dropped along
                // with empty fragments.
                delta.optString("content", "").takeIf { it.isNotEmpty() && it != "null" }?.let(onDelta)
            }
        }
    }
}

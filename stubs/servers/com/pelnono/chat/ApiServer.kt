// Stand-in for the AI APIs the app talks to (a provider's /v1 root, a custom server, a PC's model
// routes, Anthropic, the image APIs, the web search page), on loopback; fixed https hosts reach it
// through LoopbackHosts. It answers from what it was sent:
// - GET …/models lists the models it was started with (OpenAI's and Anthropic's shape alike);
// - POST …/chat/completions (OpenAI) and POST …/messages (Anthropic) answer [replyTo] the model's
//   name, the last user message and the pictures in it, word by word as SSE when "stream" is true
//   ([pace] ms apart), else as one JSON answer;
// - POST …/images/generations (OpenAI, Grok), …/stable-image/generate/<service> (Stability) and
//   …/models/<model>:generateContent or :predict (Gemini, Imagen) give the [picture] of the prompt;
// - a chat or picture model it doesn't hold gets the API's 404 error;
// - GET /html/?q= is a web search results page (its links lead to /web/<n> here), and /web/<n>
//   a page about q.
// Every request is kept in [asked].
package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val models: List<String> = listOf("stand-in"), private val pace: Long = 0) : AutoCloseable {
    /** [key]: the API key the request carried (x-api-key, or the bearer token). */
    class Asked(val method: String, val path: String, val body: String, val key: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port
    /** The API root to put in settings. */
    val url: String get() = "http://127.0.0.1:$port/v1"
    val asked: MutableList<Asked> = Collections.synchronizedList(mutableListOf())

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { answer(ex) }; ex.close() }
        server.start()
    }

    /** What [model] answers when last told [said] with [pictures] pictures. Asked to keep a note
     *  of a chat (the text holds a <chat> extract), it answers with the note: a "- " line for
     *  each thing the person ("Them") said. */
    fun replyTo(model: String, said: String, pictures: Int = 0): String {
        Regex("(?s)<chat>\n(.*)\n</chat>").find(said)?.let { chat ->
            return chat.groupValues[1].lines().filter { it.startsWith("Them: ") }.joinToString("\n") { "- " + it.removePrefix("Them: ") }
        }
        return "$model heard: $said" + if (pictures > 0) " (and saw $pictures pictures)" else ""
    }

    /** The picture drawn for [prompt], as base64 PNG: stripes as many as its words, in a colour
     *  taken from its text. */
    fun picture(prompt: String): String {
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val colour = prompt.hashCode() and 0xFFFFFF
        val stripes = prompt.split(Regex("\\s+")).count { it.isNotBlank() }.coerceIn(1, 16)
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, if (y * stripes * 2 / 32 % 2 == 0) colour else 0xFFFFFF)
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        val key = ex.requestHeaders.getFirst("x-api-key") ?: ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        asked += Asked(ex.requestMethod, path, body, key)
        val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
            ?.let { URLDecoder.decode(it.removePrefix("q="), "UTF-8") }.orEmpty()
        val post = ex.requestMethod == "POST"
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") ->
                send(ex, 200, JSONObject().put("data", JSONArray(models.map { JSONObject().put("id", it).put("type", "model") })))
            post && path.endsWith("/chat/completions") -> chat(ex, JSONObject(body), anthropic = false)
            post && path.endsWith("/messages") -> chat(ex, JSONObject(body), anthropic = true)
            post && path.endsWith("/images/generations") -> JSONObject(body).let { j ->
                if (held(ex, j.getString("model")))
                    send(ex, 200, JSONObject().put("data", JSONArray().put(JSONObject().put("b64_json", picture(j.getString("prompt"))))))
            }
            post && "/stable-image/generate/" in path -> {
                val prompt = Regex("(?s)name=\"prompt\"\r\n\r\n(.*?)\r\n").find(body)!!.groupValues[1]
                send(ex, 200, JSONObject().put("image", picture(prompt)).put("finish_reason", "SUCCESS"))
            }
            post && path.endsWith(":predict") -> if (held(ex, path.substringAfter("/models/").substringBefore(':'))) {
                val prompt = JSONObject(body).getJSONArray("instances").getJSONObject(0).getString("prompt")
                send(ex, 200, JSONObject().put("predictions", JSONArray().put(
                    JSONObject().put("bytesBase64Encoded", picture(prompt)).put("mimeType", "image/png"))))
            }
            post && path.endsWith(":generateContent") -> if (held(ex, path.substringAfter("/models/").substringBefore(':'))) {
                val parts = JSONObject(body).getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                val prompt = (0 until parts.length()).map { parts.getJSONObject(it) }.joinToString(" ") { it.optString("text") }.trim()
                send(ex, 200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model")
                    .put("parts", JSONArray().put(JSONObject().put("text", "Here it is."))
                        .put(JSONObject().put("inlineData", JSONObject().put("mimeType", "image/png").put("data", picture(prompt)))))))))
            }
            ex.requestMethod == "GET" && path == "/html/" -> page(ex, (1..3).joinToString("") { n ->
                val link = URLEncoder.encode("http://127.0.0.1:$port/web/$n?q=" + URLEncoder.encode(q, "UTF-8"), "UTF-8")
                "<div class=\"result\"><a class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=$link&amp;rut=$n\">$q, part $n</a>" +
                    "<a class=\"result__snippet\" href=\"#\">What part $n says about <b>$q</b></a></div>"
            })
            ex.requestMethod == "GET" && path.startsWith("/web/") -> page(ex, "<p>Page ${path.substringAfterLast('/')} on $q.</p>")
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    /** A model it doesn't hold gets the 404 error such APIs give. */
    private fun held(ex: HttpExchange, model: String, anthropic: Boolean = false): Boolean {
        if (model in models) return true
        val error = JSONObject().put("message", "The model $model does not exist")
        send(ex, 404, if (anthropic) JSONObject().put("type", "error").put("error", error.put("type", "not_found_error"))
            else JSONObject().put("error", error))
        return false
    }

    private fun chat(ex: HttpExchange, j: JSONObject, anthropic: Boolean) {
        val model = j.getString("model")
        if (!held(ex, model, anthropic)) return
        val msgs = j.getJSONArray("messages")
        val last = (msgs.length() - 1 downTo 0).map { msgs.getJSONObject(it) }.first { it.optString("role") == "user" }
        val content = last.opt("content")
        val parts = if (content is JSONArray) (0 until content.length()).map { content.getJSONObject(it) } else emptyList()
        val said = if (content is JSONArray) parts.filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") } else content.toString()
        val text = replyTo(model, said, parts.count { it.optString("type") == (if (anthropic) "image" else "image_url") })
        val pieces = text.split(Regex("(?<= )"))
        when {
            !j.optBoolean("stream") && anthropic -> send(ex, 200, JSONObject().put("type", "message").put("role", "assistant").put("model", model)
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text))).put("stop_reason", "end_turn"))
            !j.optBoolean("stream") -> send(ex, 200, JSONObject().put("model", model).put("choices", JSONArray().put(
                JSONObject().put("message", JSONObject().put("role", "assistant").put("content", text)))))
            anthropic -> sse(ex, listOf(event("message_start", JSONObject().put("message", JSONObject().put("role", "assistant").put("model", model))),
                event("content_block_start", JSONObject().put("index", 0).put("content_block", JSONObject().put("type", "text").put("text", "")))) +
                pieces.map { event("content_block_delta", JSONObject().put("index", 0).put("delta", JSONObject().put("type", "text_delta").put("text", it))) } +
                listOf(event("content_block_stop", JSONObject().put("index", 0)),
                    event("message_delta", JSONObject().put("delta", JSONObject().put("stop_reason", "end_turn"))), event("message_stop", JSONObject())))
            else -> sse(ex, pieces.map { piece ->
                "data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", piece))))
            } + "data: [DONE]")
        }
    }

    /** One Anthropic stream event. */
    private fun event(type: String, data: JSONObject) = "event: $type\ndata: ${data.put("type", type)}"

    /** Sends [events] as server-sent events, [pace] ms apart. */
    private fun sse(ex: HttpExchange, events: List<String>) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            for (e in events) { out.write("$e\n\n".toByteArray()); out.flush(); if (pace > 0) Thread.sleep(pace) }
        }
    }

    private fun page(ex: HttpExchange, html: String) {
        val b = "<html><body>$html</body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    override fun close() = server.stop(0)
}

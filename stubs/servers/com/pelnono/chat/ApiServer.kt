// Stand-in for an OpenAI-compatible chat API (a provider's /v1 root, a custom server, a PC's
// model routes), on loopback: GET …/models lists the models it was started with, and
// POST …/chat/completions answers from what it was sent — the model's name and the last user
// message ([replyTo]) — word by word as SSE when "stream" is true, else as one JSON answer. A model
// it doesn't hold gets the 404 error such APIs give. Every request is kept in [asked].
package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val models: List<String> = listOf("stand-in")) : AutoCloseable {
    class Asked(val method: String, val path: String, val body: String)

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

    /** What [model] answers when last told [said]. */
    fun replyTo(model: String, said: String) = "$model heard: $said"

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        asked += Asked(ex.requestMethod, path, body)
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") ->
                send(ex, 200, JSONObject().put("data", JSONArray(models.map { JSONObject().put("id", it) })))
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> {
                val j = JSONObject(body)
                val model = j.getString("model")
                if (model !in models) {
                    send(ex, 404, JSONObject().put("error", JSONObject().put("message", "The model $model does not exist")))
                    return
                }
                val msgs = j.getJSONArray("messages")
                val last = (msgs.length() - 1 downTo 0).map { msgs.getJSONObject(it) }.first { it.optString("role") == "user" }
                val said = when (val c = last.opt("content")) {
                    is JSONArray -> (0 until c.length()).map { c.getJSONObject(it) }
                        .filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") }
                    else -> c.toString()
                }
                val text = replyTo(model, said)
                if (!j.optBoolean("stream")) {
                    send(ex, 200, JSONObject().put("model", model).put("choices", JSONArray().put(
                        JSONObject().put("message", JSONObject().put("role", "assistant").put("content", text)))))
                    return
                }
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out ->
                    for (piece in text.split(Regex("(?<= )"))) {
                        val delta = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", piece))))
                        out.write("data: $delta\n\n".toByteArray()); out.flush()
                    }
                    out.write("data: [DONE]\n\n".toByteArray())
                }
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun send(ex: HttpExchange, code: Int, j: JSONObject) {
        val b = j.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    override fun close() = server.stop(0)
}

// Stand-in for OpenAI's sign-in host (auth.openai.com, reached through LoopbackHosts). GET
// /oauth/authorize is the page after the person signs in: it sends the browser back to the
// redirect_uri with a fresh code and the state it was given. POST /oauth/token trades a code
// (checking the PKCE verifier against the challenge the page got) or a refresh token for
// tokens made from what it was sent; the id token names [account] as the ChatGPT account.
// It also stands in for ChatGPT's Codex backend (chatgpt.com/backend-api/codex): with a token it
// gave out and that account, GET …/models lists [models] and POST …/responses streams, as SSE
// events, the answer to the last user message it was sent ([replyTo]), citing the pages [found] when
// the request carries the web_search tool; anything else gets a 401.
package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AuthServer(val account: String = "acct-" + UUID.randomUUID(), private val models: List<String> = listOf("gpt-5")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port
    private val challenges = ConcurrentHashMap<String, String>()
    private val issued = ConcurrentHashMap.newKeySet<String>()
    /** The pages (title to address) its web search finds: an answer to a request that carries the web_search tool cites each. */
    val found: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/oauth/authorize") { ex ->
            val q = form(ex.requestURI.rawQuery.orEmpty())
            val code = "code-" + UUID.randomUUID()
            challenges[code] = q["code_challenge"].orEmpty()
            ex.responseHeaders.add("Location", q["redirect_uri"] + "?code=$code&state=" + URLEncoder.encode(q["state"].orEmpty(), "UTF-8"))
            ex.sendResponseHeaders(302, -1); ex.close()
        }
        server.createContext("/oauth/token") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val q = if (body.trimStart().startsWith("{")) JSONObject(body).let { j -> j.keys().asSequence().associateWith { j.getString(it) } } else form(body)
            when (q["grant_type"]) {
                "authorization_code" -> {
                    val sent = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(MessageDigest.getInstance("SHA-256").digest(q["code_verifier"].orEmpty().toByteArray()))
                    if (challenges.remove(q["code"].orEmpty()) != sent) send(ex, 400, JSONObject().put("error", "invalid_grant"))
                    else send(ex, 200, tokens("access-for-" + q["code"]))
                }
                "refresh_token" -> send(ex, 200, tokens("access-for-" + q["refresh_token"]))
                else -> send(ex, 400, JSONObject().put("error", "unsupported_grant_type"))
            }
        }
        server.createContext("/backend-api/codex/") { ex ->
            runCatching { codex(ex) }; ex.close()
        }
        server.start()
    }

    /** What [model] answers when last told [said]. */
    fun replyTo(model: String, said: String) = "$model heard: $said"

    private fun codex(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in issued ||
            ex.requestHeaders.getFirst("chatgpt-account-id") != account) {
            send(ex, 401, JSONObject().put("detail", "Unauthorized")); return
        }
        if (ex.requestMethod == "GET" && path.endsWith("/models")) {
            send(ex, 200, JSONObject().put("models", JSONArray(models.map { JSONObject().put("slug", it).put("visibility", "list") })))
            return
        }
        if (ex.requestMethod != "POST" || !path.endsWith("/responses")) { ex.sendResponseHeaders(404, -1); return }
        val j = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val input = j.getJSONArray("input")
        val last = (input.length() - 1 downTo 0).map { input.getJSONObject(it) }.first { it.optString("role") == "user" }
        val text = replyTo(j.getString("model"), last.getJSONArray("content").getJSONObject(0).getString("text"))
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun event(e: JSONObject) { out.write("event: ${e.getString("type")}\ndata: $e\n\n".toByteArray()); out.flush() }
            for (piece in text.split(Regex("(?<= )"))) event(JSONObject().put("type", "response.output_text.delta").put("delta", piece))
            val tools = j.optJSONArray("tools") ?: JSONArray()
            if ((0 until tools.length()).any { tools.getJSONObject(it).optString("type") == "web_search" }) found.toList().forEach { (title, url) ->
                event(JSONObject().put("type", "response.output_text.annotation.added")
                    .put("annotation", JSONObject().put("type", "url_citation").put("title", title).put("url", url)))
            }
            event(JSONObject().put("type", "response.completed").put("response", JSONObject().put("status", "completed")))
        }
    }

    private fun tokens(access: String): JSONObject {
        issued += access
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("https://api.openai.com/auth", JSONObject().put("chatgpt_account_id", account))
        val idToken = b64.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray()) + "."
        return JSONObject().put("access_token", access).put("refresh_token", "refresh-" + UUID.randomUUID())
            .put("id_token", idToken).put("expires_in", 3600)
    }

    private fun form(s: String) = s.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    override fun close() = server.stop(0)
}

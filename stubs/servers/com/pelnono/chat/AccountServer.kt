// Stand-in for the Ember account service (service.example/bridge/account, and its chat store at
// chat-sync.example/bridge/account/chats, both reached through LoopbackHosts). POST /code "mails" a
// fresh code (kept in [mailed]); POST /verify trades the right one for a token and the account,
// named by the username sent (paid false: this stand-in says unpaid); GET /me, POST /signout and
// GET/POST /pc go with that token. The chat store keeps the chats it is sent: GET /chats lists ids
// and times, POST /chats keeps the newer copy and answers with it, GET /chats/one?id= gives one,
// POST /chats/forget drops one. Given [pcKey], it also answers the same chat calls under /ember/
// as the user's PC does (the phone's chat sync with Ember Desktop). Every request's path and
// X-Ember-App tag are kept in [asked].
package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AccountServer(private val pcKey: String? = null) : AutoCloseable {
    class Asked(val path: String, val tag: String?)
    class Who(var username: String, val email: String, val joined: Long = System.currentTimeMillis()) {
        var pc: Pair<String, String>? = null
        fun json() = JSONObject().put("username", username).put("email", email).put("paid", false).put("joined", joined)
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port
    val asked: MutableList<Asked> = Collections.synchronizedList(mutableListOf())
    /** The last code sent to each email. */
    val mailed: MutableMap<String, String> = ConcurrentHashMap()
    val accounts: MutableMap<String, Who> = ConcurrentHashMap()
    /** Signed-in tokens and whose they are. */
    val signedIn: MutableMap<String, Who> = ConcurrentHashMap()
    /** The chats kept, by id. */
    val chats: MutableMap<String, JSONObject> = ConcurrentHashMap()

    init {
        server.createContext("/") { ex -> runCatching { synchronized(this) { answer(ex) } }; ex.close() }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        asked += Asked(path, ex.requestHeaders.getFirst("X-Ember-App"))
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val pc = pcKey != null && path.contains("/ember/")
        val route = if (pc) path.substringAfter("/ember/") else path.substringAfter("/bridge/account/")
        val who = signedIn[bearer]
        when {
            route == "code" -> {
                val email = body.getString("email")
                mailed[email] = (100000..999999).random().toString()
                send(ex, 200, JSONObject().put("newAccount", email !in accounts))
            }
            route == "verify" -> {
                val email = body.getString("email")
                if (mailed[email] == null || mailed[email] != body.optString("code")) return fail(ex, 400, "That code isn't right.")
                mailed.remove(email)
                val w = accounts.getOrPut(email) { Who(email.substringBefore('@'), email) }
                body.optString("username").takeIf { it.isNotBlank() }?.let { w.username = it }
                val token = "tok-" + UUID.randomUUID()
                signedIn[token] = w
                send(ex, 200, JSONObject().put("token", token).put("account", w.json()))
            }
            if (pc) bearer != pcKey else who == null -> fail(ex, 401, "Not signed in")
            route == "me" -> send(ex, 200, who!!.json())
            route == "signout" -> { signedIn.remove(bearer); send(ex, 200, JSONObject()) }
            route == "pc" && ex.requestMethod == "POST" -> {
                who!!.pc = body.getString("pc") to body.getString("code"); send(ex, 200, JSONObject())
            }
            route == "pc" -> send(ex, 200, who!!.pc?.let { JSONObject().put("pc", it.first).put("code", it.second) } ?: JSONObject())
            route == "chats" && ex.requestMethod == "POST" -> {
                val id = body.getString("id")
                val kept = chats[id]?.takeIf { it.optLong("updatedAt") > body.optLong("updatedAt") } ?: body
                chats[id] = kept
                send(ex, 200, kept)
            }
            route == "chats" -> send(ex, 200, JSONObject().put("chats", JSONArray(chats.values.map {
                JSONObject().put("id", it.getString("id")).put("updatedAt", it.optLong("updatedAt"))
            })))
            route == "chats/one" -> chats[q["id"]]?.let { send(ex, 200, it) } ?: fail(ex, 404, "No such chat")
            route == "chats/forget" -> { chats.remove(q["id"] ?: body.getString("id")); send(ex, 200, JSONObject()) }
            else -> fail(ex, 404, "Not found")
        }
    }

    private fun fail(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JSONObject().put("error", JSONObject().put("message", message)))

    override fun close() = server.stop(0)
}

package com.pelnono.chat

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ChatGPT sign-in: OpenAI's OAuth code flow with PKCE, the same client the Codex CLI signs in
 * as (CodexLink speaks its wire format). The sign-in page sends the browser back to a small
 * server on this phone's loopback, which takes the code. Tokens live in the "auth" store.
 */
object Auth {
    private const val ISSUER = "https://auth.openai.com"
    private const val CLIENT_ID = "app_EMoamEEZ73f0CkXaXp7hrann"
    private const val PORT = 1455
    private const val REDIRECT = "http://localhost:$PORT/auth/callback"

    data class Tokens(val access: String, val accountId: String, val refresh: String, val expiresAt: Long)

    /** A sign-in under way: the page to open and the secret its code is exchanged with. */
    class Pending(val url: String, val verifier: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun load(ctx: Context): Tokens? {
        val p = prefs(ctx)
        val access = p.getString("access", null) ?: return null
        return Tokens(access, p.getString("account_id", "") ?: "", p.getString("refresh", "") ?: "", p.getLong("expires_at", 0L))
    }

    fun save(ctx: Context, t: Tokens) {
        prefs(ctx).edit().putString("access", t.access).putString("account_id", t.accountId)
            .putString("refresh", t.refresh).putLong("expires_at", t.expiresAt).apply()
    }

    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }

    /** The sign-in page's address, with the PKCE verifier and the state it must come back with. */
    fun authUrl(): Triple<String, String, String> {
        val verifier = random(64)
        val state = random(32)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val q = form(mapOf(
            "response_type" to "code", "client_id" to CLIENT_ID, "redirect_uri" to REDIRECT,
            "scope" to "openid profile email offline_access", "code_challenge" to challenge,
            "code_challenge_method" to "S256", "id_token_add_organizations" to "true",
            "codex_cli_simplified_flow" to "true", "state" to state,
        ))
        return Triple("$ISSUER/oauth/authorize?$q", verifier, state)
    }

    fun begin(): Pending = authUrl().let { (url, verifier, _) -> Pending(url, verifier) }

    /** The loopback server the sign-in page sends the browser back to. */
    fun openServer(): ServerSocket = ServerSocket().apply {
        // A sign-in tried again soon after the last one must still get the port.
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))
    }

    /** Waits, cancellably, for the browser to come back; returns the callback address with its code. */
    suspend fun awaitCallback(state: String): String = withContext(Dispatchers.IO) {
        openServer().use { server ->
            // Short waits, so a cancelled sign-in lets go of the port at once.
            server.soTimeout = 1000
            var got: Pair<String, Tokens?>? = null
            while (got == null) {
                ensureActive()
                got = try { answer(server, state) { null } } catch (_: SocketTimeoutException) { null }
            }
            "$REDIRECT?code=${got.first}&state=$state"
        }
    }

    /** Waits on [server] for the browser to come back from [pending]'s page. [onCode] gets the
     *  code before the page answers, so the page can say whether the sign-in went through. */
    fun awaitCode(pending: Pending, server: ServerSocket, onCode: (String) -> Tokens?): Pair<String, Tokens?> {
        val state = query(pending.url.substringAfter('?'))["state"].orEmpty()
        while (true) answer(server, state, onCode)?.let { return it }
    }

    /** Answers one request to the loopback server. The callback carrying [state] gives its code
     *  and what [onCode] made of it; anything else gets a 404 and null. */
    private fun answer(server: ServerSocket, state: String, onCode: (String) -> Tokens?): Pair<String, Tokens?>? =
        server.accept().use { s ->
            s.soTimeout = 10_000
            val lines = s.getInputStream().bufferedReader()
            val path = lines.readLine().orEmpty().split(' ').getOrNull(1).orEmpty()
            // The headers are read to the end, so closing the socket doesn't cut the browser off.
            while (lines.readLine()?.isNotEmpty() == true) Unit
            val q = query(path.substringAfter('?', ""))
            val callback = path.startsWith("/auth/callback")
            val code = q["code"].orEmpty()
            val problem = when {
                !callback -> null
                q["error"] != null -> q["error_description"] ?: q["error"]
                q["state"] != state -> tr("Sign-in state mismatch. Try again from the app.")
                code.isEmpty() -> tr("No code returned")
                else -> null
            }
            val got = if (callback && problem == null) code to onCode(code) else null
            val page = when {
                !callback -> null
                problem != null -> problem
                got?.second != null -> tr("Signed in")
                else -> tr("Finishing sign-in…")
            }
            val status = if (page == null) "404 Not Found" else "200 OK"
            s.getOutputStream().write(("HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                "<html><body style=\"font-family:sans-serif\"><h2>${page.orEmpty()}</h2></body></html>").toByteArray())
            if (problem != null) throw Exception(problem)
            got
        }

    /** Trades the code from the sign-in page for tokens. A network failure is an IOException. */
    fun exchange(code: String, verifier: String): Tokens = tokens(post(form(mapOf(
        "grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT,
        "client_id" to CLIENT_ID, "code_verifier" to verifier,
    )), "application/x-www-form-urlencoded"), null)

    /** New tokens for [t]; a refused refresh names its reason (e.g. refresh_token_expired). */
    fun refresh(t: Tokens): Tokens = tokens(post(JSONObject().put("client_id", CLIENT_ID)
        .put("grant_type", "refresh_token").put("refresh_token", t.refresh)
        .put("scope", "openid profile email").toString(), "application/json"), t)

    private fun post(body: String, type: String): JSONObject {
        val c = (URL("$ISSUER/oauth/token").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 20_000; readTimeout = 30_000
            setRequestProperty("Content-Type", type)
        }
        c.outputStream.use { it.write(body.toByteArray()) }
        val ok = c.responseCode in 200..299
        val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        // The raw answer goes into the message: it names why a refresh was refused.
        if (!ok) throw Exception("Sign-in failed (${c.responseCode}): ${text.take(400)}")
        return JSONObject(text)
    }

    /** Tokens from the token endpoint's answer; what a refresh leaves out is kept from [old]. */
    private fun tokens(j: JSONObject, old: Tokens?): Tokens {
        val access = j.optString("access_token").ifEmpty { throw IOException("No access token came back") }
        val account = claims(j.optString("id_token")).optJSONObject("https://api.openai.com/auth")
            ?.optString("chatgpt_account_id").orEmpty().ifEmpty { old?.accountId.orEmpty() }
        val life = j.optLong("expires_in", 0L)
        val expires = if (life > 0) System.currentTimeMillis() + life * 1000
            else claims(access).optLong("exp", 0L) * 1000
        return Tokens(access, account, j.optString("refresh_token").ifEmpty { old?.refresh.orEmpty() }, expires)
    }

    /** A JWT's claims; anything unreadable gives none. */
    private fun claims(jwt: String): JSONObject = runCatching {
        JSONObject(String(Base64.decode(jwt.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    }.getOrDefault(JSONObject())

    private fun random(bytes: Int) = b64(ByteArray(bytes).also { SecureRandom().nextBytes(it) })
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun form(m: Map<String, String>) = m.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    private fun query(q: String): Map<String, String> = q.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

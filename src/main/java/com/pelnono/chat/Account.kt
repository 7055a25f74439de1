package com.pelnono.chat

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// The account service: sign-in by emailed code, who we are, and sign out.
object Account {

    class Who(
        val username: String,
        val email: String,
        val paid: Boolean,
        val joined: Long = 0
    )

    // Ask for the code. True if the email has no account yet.
    fun askForCode(email: String): Boolean {
        val r = call("/code", JSONObject().put("email", email))
        return r.optBoolean("newAccount")
    }

    // Check the code, sending the username along, and store the account
    // that comes back.
    fun verify(s: ProviderSettings, email: String, code: String, username: String = ""): Who {
        val r = call("/verify", JSONObject().put("email", email)
            .put("code", code).put("username", username))
        return keep(s, r)
    }

    // Re-read who we are. Returns null when nobody is signed in or the
    // call fails.
    fun refresh(s: ProviderSettings): Who? {
        if (s.accountToken.isBlank()) return null
        return runCatching {
            val r = call("/me", null, token = s.accountToken)
            val w = who(r)
            s.accountName = w.username
            s.accountEmail = w.email
            s.accountPaid = w.paid
            // optLong gives 0 when joined is missing, so a known join time is never overwritten
            // with 0.
            if (w.joined > 0) s.accountJoined = w.joined
            w
        }.getOrNull()
    }

    // Clear the stored account, then ask the server to drop the token.
    fun signOut(s: ProviderSettings) {
        val token = s.accountToken
        // The token is read first so the server call below can still send it. Local state clears
        // even if that call fails.
        s.accountToken = ""
        s.accountName = ""
        s.accountEmail = ""
        // Any server failure is swallowed, and the user stays signed out locally.
        if (token.isNotBlank()) runCatching { call("/signout", JSONObject(), token = token) }
    }

    // Store the account and token that came back.
    private fun keep(s: ProviderSettings, r: JSONObject): Who {
        // A reply without an account object yields a Who of empty strings and paid false, and
        // those blanks are stored.
        val w = who(r.optJSONObject("account") ?: JSONObject())
        s.accountPaid = w.paid
        if (w.joined > 0) s.accountJoined = w.joined
        s.accountToken = r.optString("token")
        s.accountName = w.username
        s.accountEmail = w.email
        if (s.email.isBlank()) s.email = w.email
        return w
    }

    // The PC linked to this account: its pc id and code.
    // Null when none or not signed in.
    fun pcOf(token: String): Pair<String, String>? {
        if (token.isBlank()) return null
        // A failed call reads the same as no linked PC.
        val r = runCatching { call("/pc", null, token = token) }.getOrNull() ?: return null
        val pc = r.optString("pc")
        val code = r.optString("code")
        if (code.isBlank() || !PcLinks.isPcId(pc)) return null
        return pc to code
    }

    // Remember the paired PC on the account. No-op without a token.
    fun rememberPc(token: String, pc: String, code: String) {
        if (token.isBlank() || pc.isBlank() || code.isBlank()) return
        runCatching { call("/pc", JSONObject().put("pc", pc).put("code", code), token = token) }
    }

    private fun who(o: JSONObject) = Who(
        o.optString("username"), o.optString("email"),
        o.optBoolean("paid"), o.optLong("joined"))

    // POSTs the JSON body, or GETs when there is none, with the bearer
    // token and the client tag. A failed call throws with the server's
    // message.
    private fun call(path: String, body: JSONObject?, token: String = ""): JSONObject {
        val c = URL("https://service.example/bridge/account$path")
            .openConnection() as HttpURLConnection
        c.requestMethod = if (body == null) "GET" else "POST"
        c.connectTimeout = 20000
        c.readTimeout = 30000
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        // without a token, tag with the stored account token
        EmberClient.tag(c, token.ifBlank { ProviderSettings(EmberApp.context).accountToken })
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // On failure the error stream may be null, and the reply then reads as empty.
        val ok = c.responseCode in 200..299
        val reply = (if (ok) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        // A body that isn't JSON becomes an empty object, so callers see defaults and errors fall
        // back to the status code.
        val json = runCatching { JSONObject(reply) }.getOrNull() ?: JSONObject()
        if (!ok) throw Exception(
            json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "Error ${c.responseCode}")
        return json
    }
}

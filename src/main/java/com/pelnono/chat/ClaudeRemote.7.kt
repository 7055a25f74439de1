package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// === Claude Code remote control on the PC ===============================

fun cancelOnPc(s: ProviderSettings, text: String, chat: String) {
    // Best effort: any failure, including a non-2xx reply, is swallowed and the caller is never
    // told.
    runCatching {
        val c = URL(s.desktopBase() + "/ember/claude/cancel").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
        emberDevice(c, s)
        c.outputStream.use { it.write(JSONObject().put("text", text).put("chat", chat).toString().toByteArray()) }
        // Reading responseCode is what actually sends the request and waits for the reply; without
        // it the cancel might never go out.
        c.responseCode
    }
}

// Stops Claude on the PC for this chat (or the Codex desktop session for Codex chats).
fun stopClaudeOnPc(s: ProviderSettings, chat: String) {
    // Codex chats never reach the Claude stop endpoint.
    if (isCodexDesktop(chat)) { codexDesktopStop(s); return }
    val c = URL(s.desktopBase() + "/ember/claude/stop").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    c.readTimeout = 60_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write(JSONObject().put("chat", chat).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        // errorStream can be null, giving an empty body and so the fallback message.
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        // Only a body shaped like {"error":{"message":...}} gives a server message; anything else
        // falls back to the generic text.
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { if (c.responseCode == 404) "Update Ember Desktop on your PC to stop Claude from here" else "Error ${c.responseCode}" }
        throw Exception(err)
    }
}

// Asks the PC to start Claude.
fun startClaudeOnPc(s: ProviderSettings) {
    val c = URL(s.desktopBase() + "/ember/claude/start").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    c.readTimeout = 60_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write("{}".toByteArray()) }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Couldn't open Claude on your PC (${c.responseCode})" }
        throw Exception(err)
    }
}

// Polls whether the PC's Claude is waiting on a question for this chat and passes any
// notices to [notices]. Empty choices means no question is pending.
fun fetchAsking(s: ProviderSettings, chat: String = "", notices: (List<String>) -> Unit = {}): Pair<String, List<String>> {
    if (isCodexDesktop(chat)) return codexDesktopAsking(chat)
    var path = "/ember/claude/asking"
    // A blank chat leaves out the query parameter entirely. The chat value is URL-encoded so
    // characters like & cannot split the query.
    if (chat.isNotBlank()) path += "?chat=" + URLEncoder.encode(chat, "UTF-8")
    val c = URL(s.desktopBase() + path).openConnection() as HttpURLConnection
    c.connectTimeout = 10_000
    c.readTimeout = 20_000
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    // A non-2xx reply is treated as "no question pending" rather than an error, and notices are
    // not delivered.
    if (c.responseCode !in 200..299) return "" to emptyList()
    // A body that isn't valid JSON gives the same empty result, so a polling caller simply tries
    // again.
    val j = runCatching { JSONObject(c.inputStream.bufferedReader().readText()) }.getOrNull() ?: return "" to emptyList()
    // Notices arrive independently of the question, so deliver them before the choices check.
    val list = j.optJSONArray("notices")?.let { n ->
        (0 until n.length()).map { n.getString(it) }
    } ?: emptyList()
    notices(list)
    // Without a choices array the result counts as no question, but notices have already been
    // passed on.
    val arr = j.optJSONArray("choices") ?: return "" to emptyList()
    // A missing question string becomes "", while choices can still be non-empty.
    return j.optString("question") to (0 until arr.length()).map { arr.getString(it) }
}

// Sends the picked choice to the PC.
fun answerAsking(s: ProviderSettings, chat: String, choice: String) {
    if (isCodexDesktop(chat)) { codexDesktopAnswer(s, chat, choice); return }
    val c = URL(s.desktopBase() + "/ember/claude/answer").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 10_000
    c.readTimeout = 30_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use {
        it.write(JSONObject().put("chat", chat).put("choice", choice).toString().toByteArray())
    }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Error ${c.responseCode}" }
        throw Exception(err)
    }
}

val CLAUDE_MODELS = listOf("default", "sonnet", "opus", "haiku")

// Starts a new Claude session on the PC with the given text.
fun handOverToClaude(s: ProviderSettings, text: String) {
    val c = URL(s.desktopBase() + "/ember/claude/new").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    // New sessions may block for up to two minutes waiting for a reply.
    c.readTimeout = 120_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Error ${c.responseCode}" }
        throw Exception(err)
    }
}

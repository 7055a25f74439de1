/*
 * Lists, reads, sends to and stops Codex chats by calling the computer over HTTP, with every
 * request going through codexApi. Chat ids carry the CODEX prefix inside the app and are sent
 * without it. codexHistory stores each chat's model in codexModels under the prefixed id.
 * codexSend falls back on that entry when given a blank model, so sending without a model works
 * only after that chat's history has loaded.
 */
package com.pelnono.chat

import java.net.HttpURLConnection
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

// ── CODEX CHATS ON THE COMPUTER ──────────────────────────────────────────────
//  Codex chats are reached through the computer's /ember/codex/ routes
//  (chats / history / send / stop). Their ids carry the "codex:" prefix.

const val CODEX = "codex:"

fun isCodex(id: String): Boolean = id.startsWith(CODEX)

/**
 * Sends a GET when body is null and POSTs body as JSON otherwise, allowing 600 s to read a POST
 * answer against 60 s for a GET. A non-2xx reply throws the server's error.message, or "Codex CLI:
 * Error" with the code if there is none. A 2xx reply that is not a JSON object also throws.
 */
private fun codexApi(s: ProviderSettings, path: String, body: JSONObject? = null): JSONObject {
  val c = (java.net.URL("${s.desktopBase()}/ember/codex/$path")
    .openConnection() as HttpURLConnection).apply {
    connectTimeout = 20000; readTimeout = if (body == null) 60000 else 600000
    setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(s)
  }
  if (body != null) {
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toString().toByteArray()) }
  }
  val ok = c.responseCode in 200..299
  val t = (if (ok) c.inputStream else c.errorStream)
    ?.bufferedReader()?.readText() ?: ""
  val j = runCatching { JSONObject(t) }.getOrNull()
  if (!ok) throw Exception(j?.optJSONObject("error")?.optString("message")
    ?.takeIf { it.isNotBlank() } ?: "Codex CLI: Error ${c.responseCode}")
  return j ?: throw Exception("The computer sent an unreadable Codex answer.")
}

// Last known model per Codex chat id; filled by codexHistory and used by
// codexSend when no model is given.
val codexModels = ConcurrentHashMap<String, String>()

/**
 * Blank or unparsable timestamps become 0, which places such chats at the epoch.
 */
private fun atIso(iso: String): Long =
  if (iso.isBlank()) 0L
  else runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

fun codexChats(s: ProviderSettings): List<RemoteChat> {
  val a = codexApi(s, "chats").optJSONArray("chats") ?: JSONArray()
  return (0 until a.length()).map { i ->
    val o = a.getJSONObject(i)
    RemoteChat(
      chatTitle(o.optString("title").ifBlank { "Codex chat" }),
      if (o.optBoolean("running")) "Running" else "",
      atIso(o.optString("updated_at")),
      CODEX + o.optString("id"),
    )
  }
}

fun codexHistory(s: ProviderSettings, id: String): Pair<List<RemoteMsg>, Int> {
  // The prefix is stripped only for the query, while the model is stored under the prefixed id,
  // which is the id codexSend looks up.
  val j = codexApi(s, "history?id=${java.net.URLEncoder.encode(id.removePrefix(CODEX), "UTF-8")}")
  j.optString("model").takeIf { it.isNotBlank() }?.let { codexModels[id] = it }
  val a = j.optJSONArray("messages") ?: JSONArray()
  val out = (0 until a.length()).map { i ->
    val o = a.getJSONObject(i)
    RemoteMsg(o.optString("role"), unwrapPasted(o.optString("text")),
      images = o.optJSONArray("images")?.let { arr ->
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
      } ?: emptyList(), model = o.optString("model"))
  }
  return out to out.size
}

fun codexSend(s: ProviderSettings, id: String, text: String, model: String): Boolean {
  // A blank model with no stored entry throws before any request is made.
  val m = model.ifBlank { codexModels[id] ?: "" }
  if (m.isBlank()) throw Exception("Choose a Codex model for this chat first.")
  codexApi(s, "send", JSONObject().put("id", id.removePrefix(CODEX)).put("text", text).put("model", m))
  return false
}

fun codexStop(s: ProviderSettings, id: String): Boolean =
  codexApi(s, "stop", JSONObject().put("id", id.removePrefix(CODEX))).optBoolean("stopped")

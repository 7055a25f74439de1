package com.pelnono.chat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.Pair
import kotlin.Triple

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The chat list last seen on the paired desktop (parsed JSON array). */
fun cachedChats(s: ProviderSettings): List<RemoteChat> = runCatching {
    // Any bad entry, such as one missing "title", empties the whole list instead of skipping that
    // entry.
    val a = org.json.JSONArray(s.remoteChatsCache)
    (0 until a.length()).map {
        val o = a.getJSONObject(it)
        RemoteChat(
            title = o.getString("title"),
            status = o.optString("status"),
            lastActivity = o.optLong("lastActivity"),
            id = o.optString("id"),
            model = o.optString("model"),
            brand = o.optString("brand"),
        )
    }
}.getOrElse { emptyList() }

/** Persists the latest chat list into the cache slot. */
fun cacheChats(s: ProviderSettings, list: List<RemoteChat>) {
    val a = org.json.JSONArray()
    list.forEach {
        a.put(
            JSONObject().put("title", it.title).put("status", it.status)
                .put("lastActivity", it.lastActivity).put("id", it.id)
                .put("model", it.model).put("brand", it.brand)
        )
    }
    s.remoteChatsCache = a.toString()
}

/** Claude chats of the paired desktop, followed by the Codex chats when those can be read. */
fun fetchChats(s: ProviderSettings): List<RemoteChat> {
    // This PC's own Claude chats first, then the Codex ones.
    val local = run {
        val conn = (URL(s.desktopBase() + "/ember/claude/chats").openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
            emberDevice(s)
        }
        val ok = conn.responseCode in 200..299
        val o = runCatching {
            // A missing error stream or a body that isn't JSON leaves o null, so the message falls
            // back to "Error <code>".
            JSONObject((if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty())
        }.getOrNull()
        if (!ok) throw Exception(o?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "Error ${conn.responseCode}")
        val a = o?.optJSONArray("chats") ?: JSONArray()
        (0 until a.length()).map {
            val c = a.getJSONObject(it)
            RemoteChat(chatTitle(c.getString("title")), atWork(c.optString("status")),
                c.optLong("lastActivity"), c.optString("id"), c.optString("model"), c.optString("brand"))
        }
    }
    // A Codex failure only drops the Codex chats, while a desktop failure above throws before
    // Codex is read.
    val codex = runCatching { codexChats(s) }.getOrElse { emptyList() }
    return local + codex
}

/** Sends this PC the list of saved PCs with their keys, names and kinds. */
@Throws(IOException::class, JSONException::class)
fun tellPcAboutPcs(s: ProviderSettings, pc: ProviderSettings.SavedPc, pcs: List<ProviderSettings.SavedPc>) {
    val conn = (URL(s.baseForPc(pc.url) + "/ember/pcs").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 15_000; readTimeout = 20_000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        setRequestProperty("Content-Type", "application/json")
        emberDevice(s, pc.url)
    }
    val arr = JSONArray()
    // Each PC is sent under its trimmed, lowercased url, but its key is looked up with the url as
    // saved.
    pcs.forEach { arr.put(JSONObject().put("pc", it.url.trim().lowercase()).put("code", s.keyForPc(it.url)).put("name", it.name).put("kind", it.kind)) }
    conn.outputStream.use { it.write(JSONObject().put("pcs", arr).toString().toByteArray()) }
    // Reading the status sends the request, but a non-2xx status is neither thrown nor returned.
    conn.responseCode
}

private fun fetchChatsForAsk(s: ProviderSettings, pc: ProviderSettings.SavedPc, device: String?): HttpURLConnection =
    (URL(s.baseForPc(pc.url) + "/ember/claude/chats").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 40_000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        emberDevice(s, device)
    }

/** Claude chats of a specific saved PC. */
fun fetchChatsFor(s: ProviderSettings, pc: ProviderSettings.SavedPc): List<RemoteChat> {
    var conn = fetchChatsForAsk(s, pc, pc.url)
    // Refused while this PC uses its own device id: ask again with the default device.
    if (conn.responseCode in 401..403 && s.deviceIdFor(pc.url) != s.deviceId)
        conn = fetchChatsForAsk(s, pc, null)
    if (conn.responseCode !in 200..299) throw Exception("Error ${conn.responseCode}")
    val text = conn.inputStream.bufferedReader().readText()
    val a = JSONObject(text).optJSONArray("chats") ?: JSONArray()
    return (0 until a.length()).map {
        val c = a.getJSONObject(it)
        RemoteChat(chatTitle(c.getString("title")), atWork(c.optString("status")),
            c.optLong("lastActivity"), c.optString("id"), c.optString("model"), c.optString("brand"))
    }
}

/**
 * A chat's title is its first line, but a message sent like a pasted file arrives
 * as `<pasted_content path="...">` followed by the words; the first line then
 * leads with the tag, not with the message. Take the real words out first.
 */
fun chatTitle(title: String): String = AgentSaid.titleOf(unwrapPasted(title))

/** Removes pasted-content tags, video markers and attached-picture notes from a message. */
fun unwrapPasted(text: String): String =
    text.replace(Regex("</?pasted_content[^>]*>\\s*"), "")
        .let { AgentSaid.stripVideo(it) }
        .replace(Regex("\\s*\\[Pictures attached: [^\\]]*\\]"), "")
        .let { AgentSaid.strip(it).trim() }

/** Name and kind of the PC the app is paired to, from its own hello. */
@Throws(IOException::class, JSONException::class)
fun fetchPcKind(s: ProviderSettings): Pair<String, String> = fetchPcHello(s).let { it.first to it.second }

/**
 * Name, a kind label with the version, and the entries the PC lists under "has",
 * in one read. The list is null when the PC sends none.
 */
@Throws(IOException::class, JSONException::class)
fun fetchPcHello(s: ProviderSettings): Triple<String, String, List<String>?> {
    val conn = (URL(s.desktopBase() + "/ember/media/hello").openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 15_000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    // A refused hello gives empty name and kind rather than an exception.
    if (conn.responseCode !in 200..299) return Triple("", "", null)
    val j = JSONObject(conn.inputStream.bufferedReader().readText())
    val version = j.optString("version")
    val arr = j.optJSONArray("has")
    // A missing "has" gives null, while an empty array gives an empty list.
    val has = arr?.let { (0 until it.length()).map { i -> it.optString(i) } }
    // Kind "K" with version "V" becomes "K · V", and a blank version leaves just "K".
    return Triple(j.optString("name"), j.optString("kind") + if (version.isNotBlank()) " · $version" else "", has)
}

/** History of a chat: Codex ids go to their own sources, the rest to the desktop. */
fun fetchHistory(s: ProviderSettings, title: String, after: Int, id: String = "", steps: Boolean? = null): Pair<List<RemoteMsg>, Int> {
    // Codex ids return here, before the timer starts, so PcLink never records their timings.
    if (isCodex(id)) return codexHistory(s, id)
    if (isCodexDesktop(id)) return codexDesktopHistory(s, id)
    // The timer starts before the id attempt, so a failed id lookup adds its time to the
    // fallback's reported duration.
    val started = System.currentTimeMillis()
    if (id.isNotBlank()) {
        // Try by id first; on failure fall back to a lookup without the id.
        runCatching { return historyCall(s, title, after, id, steps).also { PcLink.answered(System.currentTimeMillis() - started) } }
    }
    // PcLink.missed is recorded only when this last attempt fails; a failed id attempt alone is
    // not counted.
    try {
        return historyCall(s, title, after, "", steps).also { PcLink.answered(System.currentTimeMillis() - started) }
    } catch (t: Throwable) { PcLink.missed(); throw t }
}

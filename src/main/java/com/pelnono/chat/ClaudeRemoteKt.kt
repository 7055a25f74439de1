package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Fetch the folders under [path] on the PC, with its parent and the currently chosen folder. */
@Throws(Exception::class)
internal fun fetchPcFolders(s: ProviderSettings, path: String): PcFolders {
    // The path is URL-encoded so that spaces, '&' and '#' survive in the query string.
    val c = URL(s.desktopBase() + "/ember/cli/folders?path=" + java.net.URLEncoder.encode(path, "UTF-8"))
        .openConnection() as HttpURLConnection
    c.connectTimeout = 20000; c.readTimeout = 30000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    if (c.responseCode !in 200..299) {
        val t = c.errorStream?.reader()?.readText().orEmpty()
        // The message comes from {"error":{"message":...}}. If the body is empty or not in that
        // shape, a generic fallback is used.
        val msg = runCatching { org.json.JSONObject(t).getJSONObject("error").getString("message") }.getOrNull()
            ?: (if (c.responseCode == 404) "Update Ember Desktop on your PC to pick a folder" else "Error ${c.responseCode}")
        throw Exception(msg)
    }
    val o = org.json.JSONObject(c.inputStream.reader().readText())
    // A missing "folders" array gives an empty list rather than an error.
    val arr = o.optJSONArray("folders") ?: org.json.JSONArray()
    val folders = (0 until arr.length()).map {
        val f = arr.getJSONObject(it)
        PcFolder(f.optString("name"), f.optString("path"))
    }
    return PcFolders(o.optString("path"), o.optString("parent"), folders, o.optString("chosen"))
}

/** Tell PC Ember which folder to use. */
@Throws(Exception::class)
internal fun choosePcFolder(s: ProviderSettings, path: String) {
    val c = URL(s.desktopBase() + "/ember/cli/folder").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.connectTimeout = 20000; c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    // The body must be written before responseCode is read, since reading it sends the request.
    c.outputStream.use { it.write(org.json.JSONObject().put("path", path).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        val t = c.errorStream?.reader()?.readText().orEmpty()
        val msg = runCatching { org.json.JSONObject(t).getJSONObject("error").getString("message") }.getOrNull()
            ?: "Error ${c.responseCode}"
        throw Exception(msg)
    }
}

private fun ProviderSettings.accountsPc(pcUrl: String?, path: String): HttpURLConnection {
    // A null pcUrl uses the connected PC's address and key. Otherwise the named PC's own key is
    // used.
    val base = if (pcUrl == null) desktopBase() else baseForPc(pcUrl)
    val key = if (pcUrl == null) desktopKey() else keyForPc(pcUrl)
    val c = URL(base + path).openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Bearer $key")
    c.emberDevice(this, pcUrl)
    return c
}

private fun readAccounts(c: HttpURLConnection): ClaudeAccounts {
    val body = if (c.responseCode in 200..299) {
        c.inputStream.bufferedReader().readText()
    } else {
        val errorText = c.errorStream?.bufferedReader()?.readText().orEmpty()
        // A 404 always gives the update hint, even if the body carries an error message.
        if (c.responseCode == 404) {
            throw Exception(tr("Update Ember on this computer to see its Claude accounts."))
        }
        val apiMessage = runCatching {
            JSONObject(errorText).getJSONObject("error").getString("message")
        }.getOrNull()
        throw Exception(apiMessage ?: "Error ${c.responseCode}")
    }
    val json = JSONObject(body)
    val accounts = json.optJSONArray("accounts") ?: JSONArray()
    val list = buildList {
        for (i in 0 until accounts.length()) {
            val a = accounts.getJSONObject(i)
            add(ClaudeAccount(a.optString("id"), a.optString("name"), a.optBoolean("signedIn"), a.optInt("chats")))
        }
    }
    val picked = json.optJSONArray("picked")?.let { p -> List(p.length()) { p.optString(it) } } ?: emptyList()
    return ClaudeAccounts(list, json.optString("chosen"), picked)
}

/**
 * All Claude accounts on a PC. `pc` null asks the PC Ember is connected to;
 * a specific PC asks that one while connected to any PC.
 */
internal fun fetchClaudeAccounts(s: ProviderSettings, pc: String?): ClaudeAccounts =
    readAccounts(s.accountsPc(pc, "/ember/claude/accounts").also {
        // Timeouts must be set before readAccounts reads responseCode, which is what sends the
        // request.
        it.connectTimeout = 20000; it.readTimeout = 30000
    })

/**
 * A compact line of live VRAM/RAM stats from PC Ember's /stats, or null when
 * the request fails or there is nothing to show.
 */
internal fun fetchPcStats(s: ProviderSettings): String? = runCatching {
    val c = URL(s.desktopBase() + "/ember/stats").openConnection() as HttpURLConnection
    c.connectTimeout = 8000
    c.readTimeout = 8000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    // Failures return null rather than throwing, because stats are optional display.
    if (c.responseCode !in 200..299) return@runCatching null
    val o = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    fun part(label: String, used: String, total: String): String? =
        if (o.isNull(used) || o.isNull(total)) null
        else "$label ${Math.round(o.getDouble(used))}/${Math.round(o.getDouble(total))} GB"
    // If both pairs are null the joined string is empty, which turns into null so that no stats
    // line is shown.
    listOfNotNull(
        part("VRAM", "vram_used", "vram_total"),
        part("RAM", "ram_used", "ram_total"),
    ).joinToString(" · ").ifBlank { null }
}.getOrNull()

/** Saved PCs. */
internal fun claudeDesktopPcs(s: ProviderSettings): List<ProviderSettings.SavedPc> = s.savedPcs()

/** Live per-PC stats in the same display shape as PC Ember's own stats endpoint. */
internal fun fetchStatsFor(s: ProviderSettings, pc: ProviderSettings.SavedPc): String? = runCatching {
    // CLI PCs report raw byte counts per GPU on /ember/media/status. Other PCs report GB figures
    // on /ember/stats that only need rounding.
    val isCli = pc.kind.contains("Ember CLI")
    val c = URL(s.baseForPc(pc.url) + if (isCli) "/ember/media/status" else "/ember/stats")
        .openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 15000
    c.setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
    c.emberDevice(s, pc.url)
    if (c.responseCode !in 200..299) return@runCatching null
    val o = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    fun statsPart(label: String, used: String, total: String): String? =
        if (!o.isNull(used) && !o.isNull(total))
            "$label ${Math.round(o.getDouble(used))}/${Math.round(o.getDouble(total))} GB"
        else null
    // Bytes to whole GiB.
    fun Long.toGb(): Long = Math.round(this / 1_073_741_824.0)
    if (!isCli) {
        // A unified machine gets one line from the RAM fields, and any VRAM fields are ignored.
        if (o.optBoolean("unified")) {
            return@runCatching statsPart("Unified", "ram_used", "ram_total")
        }
        return@runCatching listOfNotNull(
            statsPart("VRAM", "vram_used", "vram_total"),
            statsPart("RAM", "ram_used", "ram_total"),
        ).joinToString(" · ").ifBlank { null }
    }
    val parts = mutableListOf<String>()
    val gpus = o.optJSONArray("gpus")
    var anyShared = false
    for (i in 0 until (gpus?.length() ?: 0)) {
        val gpu = gpus?.optJSONObject(i) ?: continue
        // A GPU without a "total" counts as shared: it adds no VRAM part, and the RAM line is
        // labelled "Unified" instead.
        val shared = gpu.optBoolean("shared") || gpu.isNull("total")
        if (shared) anyShared = true
        else parts.add("VRAM ${gpu.optLong("used").toGb()}/${gpu.optLong("total").toGb()} GB")
    }
    // This runs after the GPU loop so that anyShared is final when the label is chosen.
    o.optJSONObject("ram")?.let {
        val label = if (anyShared) "Unified" else "RAM"
        parts.add("$label ${it.optLong("used").toGb()}/${it.optLong("total").toGb()} GB")
    }
    parts.joinToString(" · ").ifBlank { null }
}.getOrNull()

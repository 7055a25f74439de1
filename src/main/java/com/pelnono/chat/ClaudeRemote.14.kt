package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

fun startCursorDesktopChat(s: ProviderSettings, url: String, text: String): Unit {
    val c = (URL(s.baseForPc(url) + "/ember/claude/new").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true; connectTimeout = 20_000; readTimeout = 90_000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer " + s.keyForPc(url))
        emberDevice(s, url)
    }
    c.outputStream.use { it.write(JSONObject().put("text", text).put("app", "cursor").toString().toByteArray()) }
    val code = c.responseCode
    if (code !in 200..299) {
        val err = c.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).readText() }.orEmpty()
        // Any body that isn't {"error":{"message":…}}, including an empty one, yields null here.
        val serverMessage = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
        // A 404 means the desktop app lacks this endpoint.
        throw Exception(serverMessage ?: if (c.responseCode == 404) {
            "Update Ember Desktop on that computer to start Cursor chats from here"
        } else {
            "Error ${c.responseCode}"
        })
    }
}

/**
 * The latest usage limits, keyed by window. Null when unknown.
 */
var lastLimits by mutableStateOf<JSONObject?>(null)

/**
 * A limit row: (percentText, detailText). Detail names the reset time while it is still ahead,
 * otherwise it is empty.
 */
fun limitOf(limits: JSONObject?, window: String): Pair<String, String>? {
    val o = limits?.optJSONObject(window) ?: return null
    // resets_at is in seconds; e.g. 1_700_000_000 becomes 1_700_000_000_000 ms.
    val resetMs = o.optLong("resets_at", 0L) * 1000
    val now = System.currentTimeMillis()
    // Once the reset time has passed the window has rolled over and usage counts as zero;
    // otherwise the reported figure is used, and the row is omitted when there is none.
    var used = 0
    // A missing resets_at gives 0, which falls outside 1..now, so the reported figure is used just
    // as when the reset is still ahead.
    if (resetMs !in 1L..now) {
        if (o.isNull("used")) return null
        used = o.optInt("used")
    }
    val pct = "$used%"
    // Date/time when it resets (shows the day once it's further out), e.g. "Resets 9:30 PM".
    val detail = if (resetMs > now) "${tr("Resets")} ${resetTime(resetMs)}" else ""
    return pct to detail
}

private fun resetTime(ms: Long): String {
    var out = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
    // 20 hours is 72_000_000 ms; resets at least that far out get a weekday prefix.
    if (ms - System.currentTimeMillis() >= 20 * 3_600_000L) {
        out = SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms)) + " " + out
    }
    return out
}

package com.pelnono.chat

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

private const val TRACE_POINTS = 40
private val Orange = Color(0xFFFF7A1A)

/**
 * Any failure (connection, timeout, malformed JSON) becomes null through getOrNull, so callers see
 * one "no data" result.
 */
fun fetchMonitor(s: ProviderSettings, pc: ProviderSettings.SavedPc): PcMonitor? = runCatching {
    val isCli = pc.kind.contains("Ember CLI")
    val endpoint = if (isCli) "/ember/media/status" else "/ember/stats"
    val url = s.baseForPc(pc.url) + endpoint
    val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        emberDevice(this, s, pc.url)
    }
    // runCatching is inline, so this return exits fetchMonitor directly with null for any non-2xx
    // status.
    if (conn.responseCode !in 200..299) return null
    val body = conn.inputStream.bufferedReader().readText()
    val o = JSONObject(body)
    // Missing, JSON null and non-numeric values all map to null, because optDouble yields NaN for
    // those.
    fun opt(k: String): Double? = if (o.isNull(k) || !o.has(k) || o.optDouble(k).isNaN()) null else o.optDouble(k)
    fun str(k: String): String? = if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
    if (isCli) {
        // /ember/media/status — first entry of the gpus array plus ram and disk objects, sizes in bytes.
        val G = 1073741824.0
        val gObj = o.optJSONArray("gpus")?.optJSONObject(0)
        val ramObj = o.optJSONObject("ram")
        val shared = gObj?.optBoolean("shared") == true
        val name = gObj?.optString("name")?.takeIf { it.isNotBlank() }
        val busy = gObj?.takeIf { !it.isNull("busy") }?.optDouble("busy")
        val used: Double?; val total: Double?
        if (shared) {
            used = ramObj?.let { it.optLong("used") / G }
            total = ramObj?.let { it.optLong("total") / G }
        } else {
            used = gObj?.takeIf { !it.isNull("used") }?.let { it.optLong("used") / G }
            total = gObj?.takeIf { !it.isNull("total") }?.let { it.optLong("total") / G }
        }
        val ru = ramObj?.let { it.optLong("used") / G }
        val rt = ramObj?.let { it.optLong("total") / G }
        val temp2 = gObj?.takeIf { !it.isNull("temp") && it.has("temp") }?.optDouble("temp")
        val pow2 = gObj?.takeIf { !it.isNull("power") && it.has("power") }?.optDouble("power")
        val pl2 = gObj?.takeIf { !it.isNull("power_limit") && it.has("power_limit") }?.optDouble("power_limit")
        val f2 = gObj?.takeIf { !it.isNull("fan") && it.has("fan") }?.optDouble("fan")
        val disk1 = o.optJSONObject("disk")
        // optLong gives 0 for a missing key, so zero or absent disk sizes become null rather than
        // 0.0.
        val du1 = disk1?.optLong("used")?.takeIf { it > 0 }?.let { it / G }
        val dt1 = disk1?.optLong("total")?.takeIf { it > 0 }?.let { it / G }
        val os1 = str("os")
        val cpu1 = str("cpu_name")
        PcMonitor(name, busy, used, total, shared, ru, rt, temp2, pow2, pl2, f2, du1, dt1, os1, cpu1)
    } else {
        // /ember/stats — flat fields, taken as they are.
        PcMonitor(
            o.optString("gpu_name").takeIf { it.isNotBlank() }, opt("gpu_util"),
            opt("vram_used"), opt("vram_total"), o.optBoolean("unified"),
            opt("ram_used"), opt("ram_total"),
            opt("gpu_temp"), opt("gpu_power"), opt("gpu_power_limit"), opt("gpu_fan"),
            opt("disk_used"), opt("disk_total"),
            str("os"), str("cpu_name"), str("ram_kind"),
        )
    }
}.getOrNull()

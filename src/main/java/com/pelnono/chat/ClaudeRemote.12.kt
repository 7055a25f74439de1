package com.pelnono.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

var lastPlanUsage by mutableStateOf("")

// Finds the first line mentioning `start` and pairs it with the "Resets…" line right after it, if there is one.
private fun contextPanelAfter(parts: List<String>, start: String): Pair<String, String>? {
    // Lines starting with "Resets" are skipped so a reset line that also mentions `start` is never
    // taken as the limit line.
    val i = parts.indexOfFirst { it.contains(start, ignoreCase = true) && !it.startsWith("Resets") }
    if (i < 0) return null
    // The second value is "" when the next line is missing or isn't a "Resets" line.
    return Pair(parts[i], parts.getOrNull(i + 1)?.takeIf { it.startsWith("Resets") } ?: "")
}

@Composable
private fun UsageHeading(text: String, first: Boolean = false) {
    if (!first) HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
private fun UsageNote(text: String) = Text(text, fontSize = 13.sp,
    color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun LimitLine(limit: Pair<String, String>?, problem: String) {
    if (limit == null) {
        UsageNote(problem.ifBlank {
            // A blank lastPlanUsage is read as no usage reply yet; otherwise the limit is simply
            // absent from the reply.
            if (lastPlanUsage.isBlank()) tr("Asking your PC…") else tr("Claude Desktop isn't showing this right now")
        })
        return
    }
    // Takes the first run of digits before a "%", so "Session 42% used" gives 42 and a 0.42 bar; a
    // line with no percentage shows 0.
    val pct = Regex("""(\d+)%""").find(limit.first)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    Text("$pct% " + tr("used"), fontSize = 14.sp)
    UsageBar(pct / 100f)
    if (limit.second.isNotBlank()) UsageNote(limit.second)
}

@Composable
private fun UsageBar(part: Float) = androidx.compose.material3.LinearProgressIndicator(
    progress = { part },
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).height(6.dp),
    color = MaterialTheme.colorScheme.primary,
)

fun fetchPlanUsage(s: ProviderSettings): String {
    val url = URL("${s.desktopBase()}/ember/claude/usage")
    val c = url.openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 30000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(c, s)
    if (c.responseCode !in 200..299) {
        val err = c.errorStream?.bufferedReader()?.readText().orEmpty()
        // Expects an {"error":{"message":…}} body; any other body falls back to the status code.
        val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
        throw Exception(msg ?: "Error ${c.responseCode}")
    }
    val j = JSONObject(c.inputStream.bufferedReader().readText())
    j.optJSONObject("limits")?.let { setLastLimits(it) }
    // optString gives "" when "label" is absent.
    return j.optString("label")
}

private val PICTURE_EXTS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

fun isPictureFile(name: String) =
    name.substringAfterLast('.', "").lowercase() in PICTURE_EXTS || name.startsWith("kept:")

fun fetchPcFile(s: ProviderSettings, name: String, chat: String): ByteArray {
    // Both values are URL-encoded so "&", "=" or spaces in them can't break the query.
    val url = URL("${s.desktopBase()}/ember/claude/picture?name=${java.net.URLEncoder.encode(name, "UTF-8")}&chat=${java.net.URLEncoder.encode(chat, "UTF-8")}")
    val c = url.openConnection() as HttpURLConnection
    c.connectTimeout = 20000
    c.readTimeout = 120000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(c, s)
    if (c.responseCode !in 200..299) {
        val err = c.errorStream?.bufferedReader()?.readText().orEmpty()
        val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
        throw Exception(msg ?: "Error ${c.responseCode}")
    }
    return c.inputStream.use { it.readBytes() }
}

// Android 10+ saves into the shared Downloads folder; older versions use the app's own external Downloads dir.
fun saveToPhoneDownloads(ctx: android.content.Context, name: String, bytes: ByteArray): android.net.Uri {
    val mime = android.webkit.MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
    if (android.os.Build.VERSION.SDK_INT >= 29) {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name)
            put(android.provider.MediaStore.Downloads.MIME_TYPE, mime)
            put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = ctx.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("Couldn't save it")
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        return uri
    }
    val dir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
        ?: throw Exception("Couldn't save it")
    val f = File(dir, name)
    val base = dir.canonicalFile
    // Canonical paths resolve "..", so a name that lands outside the Downloads dir, or on the dir
    // itself (such as "" or "."), is refused before anything is written.
    if (!f.canonicalFile.toPath().startsWith(base.toPath()) || f.canonicalFile == base)
        throw Exception("Couldn't save it")
    f.writeBytes(bytes)
    // This authority has to match the FileProvider declared for the app, or getUriForFile throws.
    return androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
}

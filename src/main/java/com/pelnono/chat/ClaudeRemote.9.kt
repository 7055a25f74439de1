package com.pelnono.chat

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

var boxList: LazyListState? = null
var boxVm: ChatViewModel? = null

/** Notes about the videos sent with each title, keyed by that title. */
private val videoNotes = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()

/**
 * What is being read out of the videos sent just now. Empty while nothing is
 * being transcribed. Mutable state, so the Compose view watching it updates.
 */
private val transcribingState = mutableStateOf("")

private val boxRowsState = mutableStateOf<List<Any>>(emptyList())

/** Keeps a copy of each file sent with a message, so it can be shown again later. */
fun keepSentFiles(ctx: Context, msgId: String, files: List<PickedDoc>) {
    if (files.isEmpty() || msgId.isBlank()) return
    val dir = sentFilesDir(ctx, msgId)
    dir.mkdirs()
    for (d in files) {
        // Only the last path segment of the name is used, so every copy lands directly inside this
        // message's folder.
        val f = File(dir, d.name.substringAfterLast('/'))
        // A non-empty copy already kept is left alone, so repeated calls are cheap; an empty one
        // is written again.
        if (f.exists() && f.length() > 0L) continue
        // A file that fails to decode or copy is skipped and the rest are still kept.
        runCatching {
            if (d.base64.isNotEmpty()) {
                f.writeBytes(Base64.decode(d.base64, Base64.NO_WRAP))
            } else {
                d.uri?.let { u ->
                    ctx.contentResolver.openInputStream(u)?.use { i ->
                        FileOutputStream(f).use { o -> i.copyTo(o) }
                    }
                }
            }
        }
    }
}

/** Looks up the kept copies named by refs of the form "mime|fileName"; missing ones are skipped. */
fun keptFiles(ctx: Context, msgId: String, refs: List<String>): List<PickedDoc> = refs.mapNotNull { r ->
    val f = File(sentFilesDir(ctx, msgId), r.substringAfter('|'))
    // A ref without '|' uses the whole string as both mime and file name.
    if (f.exists()) PickedDoc(f.name, r.substringBefore('|'), "", Uri.fromFile(f), f.length()) else null
}

fun forgetSentFiles(ctx: Context, msgId: String) {
    if (msgId.isNotBlank()) sentFilesDir(ctx, msgId).deleteRecursively()
}

/** Reads a picked document; files over 8 MiB are kept by Uri only, without their contents. */
@Throws(Exception::class)
fun readDoc(ctx: Context, uri: Uri): PickedDoc {
    val r = ctx.contentResolver
    var name: String? = null
    var size = -1L
    r.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            name = c.getString(0)
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    val mime = r.getType(uri) ?: "application/octet-stream"
    // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; an unknown size stays -1 and is read in
    // full.
    if (size > 8L * 1024 * 1024) return PickedDoc(name ?: "document", mime, "", uri, size)
    val bytes = r.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("Couldn't read that document")
    return PickedDoc(name ?: "document", mime, Base64.encodeToString(bytes, Base64.NO_WRAP), uri, bytes.size.toLong())
}

private fun addVideoNote(title: String, note: String) {
    // The same note for the same title is kept once.
    videoNotes.getOrPut(title) { CopyOnWriteArrayList() }.addIfAbsent(note)
}

/**
 * Returns a copy, so later notes don't appear in a list already handed out.
 */
fun videoNotes(title: String): List<String> = videoNotes[title]?.toList() ?: emptyList()


var transcribing: String
    get() = transcribingState.value
    set(value) { transcribingState.value = value }

var boxRows: List<Any>
    get() = boxRowsState.value
    set(value) { boxRowsState.value = value }

@Composable
fun TranscribeNote() {
    val note = transcribing
    if (note.isNotEmpty()) {
        Text(note, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * Uploads each video among the docs and has the computer transcribe it. When
 * the upload fails, a note saying so is kept for the title instead.
 */
fun transcribeForAgents(s: ProviderSettings, title: String, docs: List<PickedDoc>) {
    for (d in docs.filter { it.mime.startsWith("video/") }) {
        // Any upload failure, thrown or not, ends up as null here.
        val path = runCatching { uploadDoc(s, d) }.getOrNull()
        if (path == null) {
            addVideoNote(title, "A video was sent, ${d.name}, but it couldn't reach the computer that writes videos out, so there's no transcript.")
            continue
        }
        transcribeOnPc(s, path, d.name, title)
    }
}

/** Sends one transcription request to the computer and returns its JSON answer, throwing on an error reply. */
private fun transcribeOnPcAsk(s: ProviderSettings, path: String, c: HttpURLConnection): JSONObject {
    c.connectTimeout = 20000; c.readTimeout = 30000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(c, s)
    // Only POST carries the path in a JSON body.
    if (c.requestMethod == "POST") {
        c.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject().put("path", path).toString().toByteArray()
        c.outputStream.use { it.write(body) }
    }
    // A 404 is reported before any body is read.
    if (c.responseCode == 404)
        throw FileNotFoundException("Update Ember on that computer to transcribe videos.")
    // Error replies are read too, so the JSON error message from the computer can be thrown below.
    val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
        ?.let { stream -> stream.bufferedReader().readText() }.orEmpty()
    val j = try { JSONObject(text) } catch (e: JSONException) { throw IOException("No answer from the computer", e) }
    // An error object throws even when the status was 2xx.
    j.optJSONObject("error")?.let { throw IllegalStateException(it.optString("message")) }
    return j
}

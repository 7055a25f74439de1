package com.pelnono.chat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A body that isn't JSON, or has no "error" object or a blank message, falls back to "Error
 * <code>".
 */
private fun pcFailure(code: Int, body: String): Exception {
    val json = runCatching { JSONObject(body).getJSONObject("error") }.getOrNull()
    val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Error $code"
    // 502-504 become a retryable IOException, unless the desktop itself marked the error as type "ember_desktop".
    val tunnelish = code in 502..504 && json?.optString("type") != "ember_desktop"
    return if (tunnelish) IOException(msg) else Exception(msg)
}

/**
 * Returns true only when the desktop reports it queued the turn. A non-2xx reply throws through
 * pcFailure.
 */
private fun post(
    s: ProviderSettings, title: String, text: String, images: List<String>, id: String = "",
    docs: List<PickedDoc> = emptyList(), msgId: String = "", queue: Boolean = false, selectedModel: String? = null,
): Boolean {
    val textPart = JSONObject().put("type", "text").put("text", text)
    val content = JSONArray().put(textPart)
    for (img in images) {
        content.put(JSONObject().put("type", "image_url")
            .put("image_url", JSONObject().put("url", "data:${Images.mimeOf(img)};base64,$img")))
    }
    for (doc in docs) {
        // Uploaded paths are cached per message and document, so sending the same message again reuses them.
        val key = if (msgId.isNotBlank()) "$msgId/${doc.name}/${doc.size}" else ""
        // A blank msgId gives an empty key, which is never stored, so such documents are uploaded
        // on every send.
        val path = uploadedFor[key] ?: uploadDoc(s, doc)?.also { if (key.isNotEmpty()) uploadedFor[key] = it }
        // Without an uploaded path the bytes are sent inline; with neither, the send fails.
        val f = JSONObject().put("filename", doc.name)
        if (path != null) f.put("file_path", path)
        else if (doc.base64.isNotEmpty()) f.put("file_data", "data:${doc.mime};base64,${doc.base64}")
        else throw Exception("Update Ember on that computer to send files this big")
        content.put(JSONObject().put("type", "file").put("file", f))
        // An uploaded video is transcribed on the PC and its note is added to the text part.
        if (path != null && doc.mime.startsWith("video/")) {
            val said = transcribeOnPc(s, path, doc.name, title)
            // trim drops the leading blank lines when the text was empty, so the note then stands
            // alone; each further video appends another note.
            textPart.put("text", (textPart.optString("text") + "\n\n" + AgentSaid.videoNote(said)).trim())
        }
    }
    // Without an id the chat is addressed by title; with one, by id.
    val model = if (id.isBlank()) "claude-desktop/$title" else "claude-desktop-id/$id"
    // A Cursor chat's chosen model goes to the desktop as ember_model; blank means no override.
    val cursorModel = if (id.startsWith("cursor:")) s.cursorModelFor(id).takeIf { it.isNotBlank() } else null
    // Claude CLI turns must carry the selected model.
    val claudeModel = if (!id.startsWith("cursor:") && isClaudeCliPc(s)) selectedModel.orEmpty().ifBlank {
        throw Exception("Choose a Claude model before sending.")
    } else null
    val body = JSONObject().put("model", model).put("stream", false)
        .put("ember_no_wait", true)
        .apply {
            if (msgId.isNotBlank()) put("ember_msg_id", msgId)
            // Asks the desktop to queue the turn; it answers with ember_queued when it did.
            if (queue && msgId.isNotBlank()) put("ember_queue", true)
            // Only one of cursorModel and claudeModel can be non-null, since one needs the
            // "cursor:" prefix and the other its absence, so ember_model is never written twice.
            // substringAfter keeps the whole value when "cursor/" is missing.
            if (cursorModel != null) put("ember_model", cursorModel.substringAfter("cursor/"))
            if (claudeModel != null) put("ember_model", claudeModel.removePrefix("claude-cli/"))
        }
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
    val conn = URL("${s.desktopBase()}/chat/completions").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 20_000; conn.readTimeout = 120_000
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    conn.outputStream.use { it.write(body.toString().toByteArray()) }
    if (conn.responseCode !in 200..299) {
        // A missing error stream becomes an empty body, which gives the "Error <code>" message.
        throw pcFailure(conn.responseCode, conn.errorStream?.bufferedReader()?.readText().orEmpty())
    }
    // A parse failure or a missing flag counts as "sent now", never as an error.
    return runCatching {
        JSONObject(conn.inputStream.bufferedReader().readText()).optBoolean("ember_queued")
    }.getOrDefault(false)
}

/**
 * Asks the desktop to remove [msgId] from its send queue. @return the desktop's "cancelled" answer, or null when
 * the desktop could not be reached or answered with a non-2xx code.
 */
fun cancelQueuedOnPc(s: ProviderSettings, msgId: String): Boolean? = runCatching {
    val conn = URL("${s.desktopBase()}/ember/queue/cancel").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.connectTimeout = 10_000; conn.readTimeout = 10_000
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    conn.outputStream.use { it.write(JSONObject().put("id", msgId).toString().toByteArray()) }
    // A 2xx reply whose body is not JSON also yields null, because the parse failure is caught by
    // runCatching.
    if (conn.responseCode !in 200..299) null
    else JSONObject(conn.inputStream.bufferedReader().readText()).optBoolean("cancelled")
}.getOrNull()

/**
 * Asks the desktop to send the queued [msgId] now. @return the desktop's "sent" answer, or null when the desktop
 * could not be reached or answered with a non-2xx code.
 */
fun sendQueuedNowOnPc(s: ProviderSettings, msgId: String): Boolean? = runCatching {
    val conn = URL("${s.desktopBase()}/ember/queue/now").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.connectTimeout = 10_000; conn.readTimeout = 60_000
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    conn.outputStream.use { it.write(JSONObject().put("id", msgId).toString().toByteArray()) }
    if (conn.responseCode !in 200..299) null
    else JSONObject(conn.inputStream.bufferedReader().readText()).optBoolean("sent")
}.getOrNull()

/**
 * The ids the desktop has queued for this chat. null means the desktop could not be reached or answered with a
 * non-2xx code.
 */
fun queuedOnPc(s: ProviderSettings, chat: String): Set<String>? = runCatching {
    // The chat id is URL-encoded because ids such as "cursor:…" carry characters that are reserved
    // in a query.
    val url = "${s.desktopBase()}/ember/queue?chat=" + URLEncoder.encode(chat, "UTF-8")
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000; conn.readTimeout = 10_000
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    // A missing "queued" array or an entry without "id" throws inside runCatching and yields null,
    // not an empty set; an empty array yields an empty set.
    if (conn.responseCode !in 200..299) null
    else conn.inputStream.bufferedReader().readText().let { body ->
        val arr = JSONObject(body).getJSONArray("queued")
        (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }.toSet()
    }
}.getOrNull()

/**
 * Rename a Claude chat on the PC. Throws with a readable message on a non-2xx reply or when unreachable.
 */
fun renameClaudeOnPc(s: ProviderSettings, chat: String, name: String) {
    // Codex Desktop chats can't be renamed from here.
    if (isCodexDesktop(chat)) {
        // This check comes before any connection, so a Codex Desktop chat never reaches the
        // desktop.
        throw Exception("A Codex Desktop chat is renamed in Codex itself, on the computer.")
    }
    val conn = URL("${s.desktopBase()}/ember/claude/rename").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.connectTimeout = 20_000; conn.readTimeout = 90_000
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    conn.outputStream.use { it.write(JSONObject().put("chat", chat).put("name", name).toString().toByteArray()) }
    if (conn.responseCode !in 200..299) {
        val err = conn.errorStream?.bufferedReader()?.readText().orEmpty()
        val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
            // Without a message from the desktop, a 404 means it doesn't know this endpoint yet.
            ?: if (conn.responseCode == 404) "Update Ember Desktop on your PC to rename Claude chats from here"
               else "Error ${conn.responseCode}"
        throw Exception(msg)
    }
}

// Uploaded file paths, keyed by message id, file name and size.
private val uploadedFor = ConcurrentHashMap<String, String>()

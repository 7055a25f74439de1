package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Local chat store: one JSON file per chat under files/remote-chats, plus per-chat sync
 *  watermarks and reply drafts kept in shared preferences. */
class ClaudeStore(ctx: Context) {
    private val p = ctx.getSharedPreferences("claude_remote", Context.MODE_PRIVATE)
    private val dir = File(ctx.filesDir, "remote-chats").apply { mkdirs() }

    // ── view cache: one file per chat ──
    private fun fileFor(title: String): File =
        File(dir, title.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("").take(60) + "_" + Integer.toHexString(title.hashCode()) + ".json")

    /**
     * Any read or parse failure, including a missing role or text, yields an empty list rather
     * than an exception. Absent optional fields default to false, 0 or empty.
     */
    fun messages(title: String): List<RemoteMsg> = runCatching {
        // No file means the chat has never been cached, so the result is an empty list.
        val f = fileFor(title); if (!f.exists()) emptyList() else
        JSONArray(f.readText()).let { a -> (0 until a.length()).map { i ->
            a.getJSONObject(i).let { o -> RemoteMsg(o.getString("role"), o.getString("text"),
                o.optBoolean("error"), o.optBoolean("pending"),
                o.optJSONArray("images")?.let { ia -> (0 until ia.length()).map { k -> ia.optString(k) } } ?: emptyList(),
                sentAt = o.optLong("sentAt"), sent = o.optBoolean("sent"),
                details = o.optJSONArray("details")?.let { da -> (0 until da.length()).map { k -> da.optString(k) } } ?: emptyList(),
                sizes = o.optJSONArray("sizes")?.let { sa -> (0 until sa.length()).map { k -> sa.optString(k) } } ?: emptyList(),
                at = o.optLong("at")) } } } }.getOrDefault(emptyList())

    /** Writes to a temp file first, then replaces the chat file with it, so an interrupted
     *  write leaves the old file intact. */
    fun setMessages(title: String, list: List<RemoteMsg>) {
        val a = JSONArray().apply { list.forEach { m ->
            put(JSONObject().put("role", m.role).put("text", m.text).put("error", m.error)
                .put("pending", m.pending).put("images", JSONArray(m.images))
                .put("sentAt", m.sentAt).put("sent", m.sent)
                .put("details", JSONArray(m.details)).put("sizes", JSONArray(m.sizes)).put("at", m.at))
        } }
        runCatching {
            // The title is sanitised and cut to 60 characters, then its hash is appended, so
            // titles that sanitise alike still map to different files in most cases.
            val f = fileFor(title)
            val tmp = File(f.path + ".tmp")
            tmp.writeText(a.toString())
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        }
    }

    /** Watermarks: server messages already synced (steps: whose steps are cached). -1 =
     *  never synced. Per chat. */
    fun synced(title: String, steps: Boolean): Int = p.getInt(key(title, steps), -1)
    fun setSynced(title: String, steps: Boolean, n: Int) { p.edit().putInt(key(title, steps), n).apply() }
    /**
     * Distinct prefixes let both watermarks for one title coexist.
     */
    private fun key(title: String, steps: Boolean) = (if (steps) "csync_steps_" else "csync_") + title

    /** Per-chat reply draft. */
    fun draft(title: String): String = p.getString("draft_$title", "") ?: ""
    fun setDraft(title: String, v: String) { p.edit().putString("draft_$title", v).apply() }

    /** Rename: moves the chat's local file, watermarks and draft to the new title. */
    fun move(old: String, new: String) {
        // A failed file move is ignored, and the preference entries still move below.
        runCatching { val f = fileFor(old); if (f.exists()) f.renameTo(fileFor(new)) }
        p.edit().apply {
            // Old values are read from the stored preferences, not this editor, so removing them
            // in the same batch doesn't affect the read. A never-synced chat carries -1 across
            // explicitly.
            for (steps in listOf(true, false)) putInt(key(new, steps), synced(old, steps)).remove(key(old, steps))
            putString("draft_$new", draft(old)).remove("draft_$old")
        }.apply()
    }
}

/**
 * How many user and assistant messages in a saved Claude chat contain [query],
 * ignoring case. Returns 0 when the chat file is missing, the query is blank,
 * or reading fails.
 */
fun claudeHits(ctx: android.content.Context, title: String, query: String): Int {
  return runCatching {
    val q = query.trim().lowercase()
    // Any character other than a letter, digit, '-' or '_' becomes '_', and the result is capped
    // at 60 characters.
    val safe = title.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("").take(60)
    // The hex hash of the full title keeps files apart when two titles clean to the same 60
    // characters.
    val file = File(File(ctx.filesDir, "remote-chats"), "${safe}_${Integer.toHexString(title.hashCode())}.json")
    if (!file.exists()) return 0
    // A blank query would match every message, since contains("") is always true.
    if (q.isEmpty()) return 0
    val arr = org.json.JSONArray(file.readText())
    (0 until arr.length()).count { i ->
      val m = arr.getJSONObject(i)
      (m.optString("role") in setOf("user", "assistant")) &&
        m.optString("text").lowercase().contains(q)
    }
  }.getOrDefault(0)
}

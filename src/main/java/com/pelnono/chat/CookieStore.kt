package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A remote chat's conversation and per-chat state, keyed by its server id when
 * one is given, so a rename can't fork it between the old and new key. Every
 * read tries the id key and falls back to the old title key; move() migrates
 * title-keyed state to a new key.
 */
class CookieStore(ctx: Context, private val chatId: String = "") {
    private val prefs = ctx.getSharedPreferences("claude_remote", Context.MODE_PRIVATE)
    private val dir = File(ctx.filesDir, "remote-chats").apply { mkdirs() }

    /** This chat's own-state key: the id when one is set, else the title. */
    private fun own(title: String): String = if (chatId.isBlank()) title else "id:$chatId"

    /**
     * Unsafe characters become '_' and the name is cut to 60 characters, so the title's hex
     * hashCode is appended to keep titles apart. "a b" and "a/b" both clean to "a_b", but "a b"
     * becomes "a_b_17063.json".
     */
    private fun fileFor(title: String): File =
        File(dir, title.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("").take(60) + "_" + Integer.toHexString(title.hashCode()) + ".json")

    /** Throw-proof: a corrupt or unreadable file yields an empty list instead
     *  of propagating the error. */
    fun messages(title: String): List<RemoteMsg> = try {
        // The own-key file wins and the title file is the fallback. With no chatId both resolve to
        // the same file.
        val f = fileFor(own(title)).takeIf { it.exists() } ?: fileFor(title)
        if (!f.exists()) emptyList() else JSONArray(f.readText()).let { a ->
            (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
                RemoteMsg(o.getString("role"), o.getString("text"), o.optBoolean("error"), o.optBoolean("pending"),
                    o.optJSONArray("images")?.let { (0 until it.length()).map(it::optString) } ?: emptyList(),
                    sentAt = o.optLong("sentAt"), sent = o.optBoolean("sent"),
                    details = o.optJSONArray("details")?.let { (0 until it.length()).map(it::optString) } ?: emptyList(),
                    sizes = o.optJSONArray("sizes")?.let { (0 until it.length()).map(it::optString) } ?: emptyList(),
                    at = o.optLong("at"), guest = o.optString("guest"), msgId = o.optString("msgId"), model = o.optString("model")
                ).also { m -> m.files = o.optJSONArray("files")?.let { a -> (0 until a.length()).map(a::optString) } ?: emptyList() }
            } }
        }
    } catch (_: Throwable) { emptyList() }

    /** Writes a sibling temp file, then replaces the real one with it, so a
     *  write cut short never leaves the conversation file truncated. */
    fun setMessages(title: String, list: List<RemoteMsg>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject()
            .put("role", it.role).put("text", it.text).put("error", it.error)
            .put("pending", it.pending).put("images", JSONArray(it.images)).put("sentAt", it.sentAt).put("sent", it.sent)
            .put("details", JSONArray(it.details)).put("sizes", JSONArray(it.sizes)).put("at", it.at).put("guest", it.guest).put("msgId", it.msgId).put("model", it.model)
            .put("files", JSONArray(it.files))) }
        // Write failures are swallowed, so the caller never sees an error.
        runCatching {
            val f = fileFor(own(title))
            val tmp = File(f.path + ".tmp")
            tmp.writeText(a.toString())
            // File.renameTo may refuse to replace an existing target, so the old file is removed
            // first.
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        }
    }

    fun synced(title: String, steps: Boolean): Int {
        // -1 means never synced. The own key is read first, then the title key.
        val k = key(own(title), steps); return prefs.getInt(k, prefs.getInt(key(title, steps), -1))
    }

    fun setSynced(title: String, steps: Boolean, n: Int) { prefs.edit().putInt(key(own(title), steps), n).apply() }

    /**
     * For example, key("x", true) gives "csync_steps_x" and key("x", false) gives "csync_x".
     */
    private fun key(title: String, steps: Boolean): String = (if (steps) "csync_steps_" else "csync_") + title

    /** Migrates everything keyed "old" — conversation file, sync cursors,
     *  draft, guests, and guest modes/summaries/asks — to the new key. */
    fun move(old: String, new: String) {
        runCatching { val f = fileFor(old); if (f.exists()) f.renameTo(fileFor(new)) }
        val e = prefs.edit()
        // The cursor is written even when none was stored, so the new key holds -1 in that case.
        listOf(true, false).forEach { steps -> e.putInt(key(new, steps), synced(old, steps)).remove(key(old, steps)) }
        // As with the cursors, an unset draft is carried as "".
        e.putString("draft_$new", draft(old)).remove("draft_$old")
        // Guests are moved only when a stored list exists.
        prefs.getString("guests_$old", null)?.let { e.putString("guests_$new", it).remove("guests_$old") }
        // Edits only collect in e until apply, so this scan sees the keys as they were before the
        // move.
        prefs.all.forEach { (k, v) ->
            listOf("gmode_", "gsum_", "gask_").forEach { pre ->
                if (k.startsWith("$pre$old|")) { val nk = pre + new + "|" + k.substringAfter("$pre$old|")
                    // gmode_ and gsum_ values are stored as Strings, and gask_ values as Longs.
                    when (v) { is String -> e.putString(nk, v); is Long -> e.putLong(nk, v) }
                    e.remove(k) }
            }
        }
        // A single apply commits every removal and copy together.
        e.apply()
    }

    /**
     * The "" default makes the second read non-null.
     */
    fun draft(title: String): String = prefs.getString("draft_${own(title)}", null) ?: prefs.getString("draft_$title", "")!!

    fun setDraft(title: String, v: String) { prefs.edit().putString("draft_${own(title)}", v).apply() }

    /** Guest-session state below is read with the id-or-title fallback; move()
     *  carries the "gmode_"/"gsum_"/"gask_" keys along on rename. */
    fun guests(title: String): List<ModelChoice> = (prefs.getString("guests_${own(title)}", null) ?: prefs.getString("guests_$title", "")!!).split("\n").mapNotNull {
        // limit = 2 keeps a '|' inside the model name intact.
        val p = it.split("|", limit = 2)
        // A malformed line or an unknown Provider name is dropped. An empty stored string
        // therefore yields an empty list.
        if (p.size == 2) runCatching { ModelChoice(Provider.valueOf(p[0]), p[1]) }.getOrNull() else null
    }

    fun guestMode(title: String, model: String): String = prefs.getString("gmode_${own(title)}|$model", null) ?: prefs.getString("gmode_$title|$model", "")!!

    fun setGuestMode(title: String, model: String, mode: String) { prefs.edit().putString("gmode_${own(title)}|$model", mode).apply() }

    fun summary(title: String, model: String): String = prefs.getString("gsum_${own(title)}|$model", null) ?: prefs.getString("gsum_$title|$model", "")!!

    fun setSummary(title: String, model: String, text: String) { prefs.edit().putString("gsum_${own(title)}|$model", text).apply() }

    /** When the catch-up question was last put to this model; 0 = never. */
    fun summaryAsked(title: String, model: String): Long = prefs.getLong("gask_${own(title)}|$model", prefs.getLong("gask_$title|$model", 0L))

    fun setSummaryAsked(title: String, model: String, at: Long) { prefs.edit().putLong("gask_${own(title)}|$model", at).apply() }

    /** Catch-up timestamp still owed for this chat; 0 = unset. */
    fun owed(title: String): Long = prefs.getLong("gowed_${own(title)}", prefs.getLong("gowed_$title", 0L))

    fun setOwed(title: String, at: Long) { prefs.edit().putLong("gowed_${own(title)}", at).apply() }

    /** Timestamp this chat has been told up through; 0 = unset. */
    fun told(title: String): Long = prefs.getLong("gtold_${own(title)}", prefs.getLong("gtold_$title", 0L))

    fun setTold(title: String, at: Long) { prefs.edit().putLong("gtold_${own(title)}", at).apply() }

    /** Autonomous-run bookkeeping, keyed by title only. */
    fun autoLeft(title: String): Int = prefs.getInt("auto_left_$title", 0)
    fun autoSent(title: String): Int = prefs.getInt("auto_sent_$title", 0)
    /**
     * A blank stored text also falls back to "continue".
     */
    fun autoText(title: String): String = prefs.getString("auto_text_$title", "continue")!!.ifBlank { "continue" }
    fun setAutoText(title: String, t: String) { prefs.edit().putString("auto_text_$title", t).apply() }

    /** Key of the current run; "" = none. */
    fun autoLast(title: String): String = prefs.getString("auto_last_$title", "")!!
    /** The PC picked for the current run; "" = none. */
    fun autoPc(title: String): String = prefs.getString("auto_pc_$title", "")!!
    fun setAutoPc(title: String, url: String) { prefs.edit().putString("auto_pc_$title", url).apply() }
    fun setAutoLast(title: String, key: String) { prefs.edit().putString("auto_last_$title", key).apply() }
    /** When the current run was set; 0 = no timed run. */
    fun autoLastAt(title: String): Long = prefs.getLong("auto_last_at_$title", 0L)
    fun setAutoLastAt(title: String, at: Long) { prefs.edit().putLong("auto_last_at_$title", at).apply() }
    fun setAuto(title: String, left: Int, sent: Int) { prefs.edit().putInt("auto_left_$title", left).putInt("auto_sent_$title", sent).apply() }

    /** Writes under own(title). */
    fun setGuests(title: String, list: List<ModelChoice>) {
        // Machine models are dropped from the guest set once their autonomous run has no pings left.
        val kept = list.filterNot { isMachineModel(it.model) && autoLeft(title) <= 0 }
        // One "PROVIDER|model" entry per line, the format guests() parses back.
        prefs.edit().putString("guests_${own(title)}", kept.joinToString("\n") { "${it.provider.name}|${it.model}" }).apply()
    }
}

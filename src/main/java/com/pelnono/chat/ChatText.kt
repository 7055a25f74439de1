package com.pelnono.chat

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Plain-text exports of the chats, sorted into a folder per model family
 * (what you said, what it said, with a timestamp).
 * Each write goes to a .tmp file first and is then renamed, and stale copies
 * in other folders are removed so a chat only lives in one place.
 */
object ChatText {

    /** The "Ember chats" folder in the app's external files dir (internal files dir as fallback). */
    fun dir(ctx: Context): File {
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(base, "Ember chats").apply { mkdirs() }
    }

    private fun safe(name: String): String {
        val s = name
            .map { if (it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_') it else ' ' }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
        // For example, "Hi/there?" becomes "Hi there". A title made only of symbols becomes
        // "Chat".
        return s.take(60).ifBlank { "Chat" }
    }

    /**
     * Locale.UK fixes the digits and format, and the time is shown in the device's default time
     * zone.
     */
    private fun stamp(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date(time))

    private fun who(m: SavedMsg): String = when (m.role) {
        "user" -> "You"
        "marker" -> "—"
        else -> chatBrand(m.model).removeSuffix(" Chats").removeSuffix(" Mobile").ifBlank { "Assistant" }
    }

    /** Rewrite this chat's .txt in its family folder. */
    fun write(ctx: Context, chatId: String, title: String, msgs: List<SavedMsg>) {
        // Chats without any user message are never exported. This also guarantees msgs is
        // non-empty, so minOf below cannot throw.
        if (msgs.none { it.role == "user" }) return
        // Export is best-effort: any file error is swallowed and write returns normally.
        runCatching {
            val last = msgs.lastOrNull { it.role == "assistant" && it.model.isNotBlank() }
            // The family comes from the last assistant reply that names a model, or "Other" if
            // there is none.
            val family = last?.let { chatBrand(it.model).removeSuffix(" Chats").removeSuffix(" Mobile") } ?: "Other"
            val folder = File(dir(ctx), safe(family)).apply { mkdirs() }
            val body = buildString {
                appendLine(title)
                appendLine("=".repeat(title.length.coerceAtMost(60)))
                appendLine("Started ${stamp(msgs.minOf { it.time })} · ${msgs.size} messages")
                appendLine()
                for (m in msgs) {
                    // Messages with neither text nor pictures are left out.
                    if (m.text.isBlank() && m.images.isEmpty()) continue
                    append(who(m))
                    if (m.model.isNotBlank() && m.role != "user") append(" (${m.model})")
                    appendLine("  ${stamp(m.time)}")
                    if (m.text.isNotBlank()) appendLine(m.text.trim())
                    if (m.images.isNotEmpty()) appendLine("[${m.images.size} picture${if (m.images.size == 1) "" else "s"}]")
                    appendLine()
                }
            }
            val tmp = File(folder, "$chatId.txt.tmp").apply { writeText(body) }
            // Any existing copy is deleted first because renameTo may fail when the target already
            // exists.
            val out = File(folder, "${safe(title)}.txt").apply { delete() }
            tmp.renameTo(out)
            // Drop any stale copy of this chat sitting in another folder
            // (its family may have changed as new replies came in).
            dir(ctx).listFiles().orEmpty().forEach { folderOut ->
                if (folderOut.isDirectory && folderOut != folder) File(folderOut, "${safe(title)}.txt").delete()
            }
        }
    }

    /** Every exported chat, newest first. */
    fun all(ctx: Context): List<File> =
        dir(ctx).walkTopDown().filter { it.isFile && it.extension == "txt" }
            .sortedByDescending { it.lastModified() }.toList()
}

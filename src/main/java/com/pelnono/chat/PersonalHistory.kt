package com.pelnono.chat

import android.content.Context
import java.io.File

/** A living note of what the model knows about the user across every chat: who they
 *  are, their people, projects, and how they like things done — never passwords.
 *  It's read, sent quietly along with each message, and kept up to date by the very
 *  model that answers. The note easily resets to blank. */
object PersonalHistory {
    private var file: File? = null
    private const val MOST = 4000   // the note stays a short summary, not an archive
    private const val EVERY = 4     // ask it to rewrite itself every so many replies

    private val REMEMBER = Regex("""^\s*(please\s+)?remember\s+(that\s+)?(.+)""", RegexOption.IGNORE_CASE)
    /**
     * Held in memory only, so every chat's count starts again from zero after a process restart.
     */
    private val replies = HashMap<String, Int>()   // finished replies counted per chat

    /** Point at a file under app-private storage. */
    fun init(ctx: Context) { file = File(ctx.filesDir, "personal-history.md") }

    /**
     * A missing file, no init() yet, or a failed read all give an empty note.
     */
    fun read(): String = runCatching { file?.readText() }.getOrDefault("") ?: ""

    fun write(text: String) {
        // Anything past MOST characters is cut off, and a failed write is ignored.
        runCatching { file?.writeText(text.trim().take(MOST)) }
    }

    fun clear() { runCatching { file?.delete() } }

    /** A quiet line that lets the model draw on what it knows — only when there's a
     *  note to show. Empty otherwise. */
    fun forPrompt(): String {
        val known = read().trim()
        if (known.isEmpty()) return ""
        return " What you already know about the user and their work, from earlier chats (use it when it helps; don't mention this note): \n$known"
    }

    /** "remember that …" is taken on trust — kept verbatim as the user asked. */
    fun rememberIfAsked(said: String) {
        val m = REMEMBER.find(said) ?: return
        val line = m.groupValues[3].trim().trimEnd('.')
        // Skips near-empty requests such as "remember it".
        if (line.length < 3) return
        // Adds a "- " line; on an empty note the outer trim drops the leading newline.
        write((read().trim() + "\n- " + line).trim())
    }

    /** Counts a finished reply; true every few replies, so the app knows when to ask
     *  the model to fold the chat into the note. */
    fun due(chatId: String): Boolean {
        val n = (replies[chatId] ?: 0) + 1
        replies[chatId] = n
        // True on the 4th, 8th, 12th… reply of each chat.
        return n % EVERY == 0
    }

    /** The instruction for rewriting the note from a chat extract — the model keeps
     *  what's lasting (who, their people, projects, how they like things done) and
     *  folds it into what's already here. */
    fun updatePrompt(recent: String): String =
        "You keep a short private note of lasting facts about a person and their work: " +
        "who they are, the people in their life, their projects and how they like things " +
        "done, and decisions made. Here is the note so far (it may be empty):\n" +
        "<note>\n${read()}\n</note>\n\n" +
        "Here is part of a recent chat with them:\n<chat>\n$recent\n</chat>\n\n" +
        "Return the whole note again, updated with anything new and lasting from the chat " +
        "and with anything it shows is no longer true removed. Short lines starting with " +
        "\"- \", most important first, at most 40 lines. Leave out passing details, the " +
        "chat's small talk, and anything private like passwords or codes. Return only the note."

    /** The model's rewritten note replaces the old one (if it actually wrote one). */
    fun take(answer: String) {
        // Only "- " lines count, so any wording around the note is dropped; an answer without one
        // leaves the old note as it was.
        val lines = answer.lines().map { it.trim() }.filter { it.startsWith("- ") }
        if (lines.isNotEmpty()) write(lines.joinToString("\n"))
    }
}

package com.pelnono.chat

import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** The model each agent session answered with, keyed by chat. */
private val pcModels = ConcurrentHashMap<String, String>()

/** What each sent video's transcription came to, keyed by its path on the computer, so the same
 *  video is not transcribed twice. */
private val writtenOut = ConcurrentHashMap<String, String>()

/** The document types that can be attached. */
val DOCUMENT_TYPES = arrayOf(
    "application/pdf",
    "text/markdown",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
)

/** The context used by each session, in tokens. */
val pcContext = ConcurrentHashMap<String, Long>()

/** The latest token count seen on each session's stream. */
val pcLiveTokens = ConcurrentHashMap<String, Long>()

/** What each session is doing on the host (its live status line). */
val pcDoing = ConcurrentHashMap<String, String>()

/** Has the computer transcribe a sent video: post its path, poll until it is done, and return what
 *  the turn should be told about it. [title] names the chat the video note goes in. */
private fun transcribeOnPc(s: ProviderSettings, path: String, name: String, title: String): String {
    writtenOut[path]?.let { return it }    // a video already transcribed is answered from the cache
    fun failed(reason: String): String {
        val note = "A video was sent, $name, saved on this computer at $path. It couldn't be " +
            "transcribed: $reason"
        addVideoNote(title, note); return note
    }
    try {
        var started = false
        var flaking = 0
        while (true) {
            if (started) Thread.sleep(2000)    // the computer is transcribing; ask again in a moment
            val j = try {
                val c = (if (started) {
                    URL("${s.desktopBase()}/ember/transcribe?path=${java.net.URLEncoder.encode(path, "UTF-8")}")
                        .openConnection() as HttpURLConnection
                } else {
                    (URL("${s.desktopBase()}/ember/transcribe").openConnection() as HttpURLConnection)
                        .apply { requestMethod = "POST"; doOutput = true }
                })
                val reply = transcribeOnPcAsk(s, path, c)
                // After the first answered post, later rounds poll with a GET by path, and any
                // answer resets the failure count.
                flaking = 0; started = true; reply
            } catch (e: IOException) {
                // A dropped link is retried, up to 60 times in a row; being told the computer has
                // no such transcription ends it.
                if (e is FileNotFoundException || ++flaking > 60) throw e
                // Before the job has started, the sleep at the top of the loop is skipped, so a
                // failed post waits here instead.
                if (!started) Thread.sleep(2000)
                continue
            }
            val pct = j.optInt("percent")
            when (j.optString("state")) {
                "working" -> { setTranscribing(String.format(tr("Transcribing the video (%d%%)"), pct)) }
                "tools" -> { setTranscribing(String.format(tr("Getting the transcription tools (%d%%)"), pct)) }
                "failed" -> return failed(j.optString("error"))
                "done" -> {
                    val transcript = j.optString("transcript")
                    val text = j.optString("text")
                    val clipped = if (text.length > 40000) " (only its start: it is longer than this)" else ""
                    addVideoNote(title, "Transcript of the video $name that was sent in this chat$clipped:" +
                        "\n\n${AgentSaid.videoNote(text.take(40000))}")
                    // A 15,000-character transcript goes whole into the note but only by its path
                    // into the reply, which inlines at most 12,000 characters.
                    val reply = if (text.length <= 12000)
                        "Transcript of the video $name (saved on this computer at $path, the " +
                            "transcript at $transcript):\n\n$text"
                    else
                        "A video was sent, $name, saved on this computer at $path. Its transcript " +
                            "is too long for a message: read it at $transcript"
                    // Only finished transcriptions are cached, so a failed video is tried again
                    // next time.
                    writtenOut[path] = reply
                    return reply
                }
                else -> return failed("the computer lost track of it.")
            }
        }
    } catch (e: Exception) {
        // Giving up on the link, or a missing transcription, ends up here as a failure note.
        return failed(e.message ?: "")
    } finally {
        setTranscribing("")
    }
}

// Upload a picked document, chunk by chunk, returning the path it was saved at, or null when the
// computer answers 404. At most 24 MiB of it is held in memory at a time.
private fun uploadDoc(s: ProviderSettings, d: PickedDoc): String? {
    val id = java.util.UUID.randomUUID().toString()
    val held = if (d.base64.isNotEmpty()) android.util.Base64.decode(d.base64, android.util.Base64.NO_WRAP) else null
    val size = held?.size?.toLong() ?: d.size
    if (size <= 0) throw Exception("Couldn't read ${d.name}")
    val source = held?.inputStream()
        ?: (d.uri?.let { EmberApp.context.contentResolver.openInputStream(it) })
        ?: throw Exception("Couldn't read ${d.name}")
    source.use { input ->
        val buf = ByteArray(minOf(25_165_824L, size).toInt())
        var at = 0L
        while (at < size) {
            var n = 0
            // A read can return fewer bytes than asked, so this fills the buffer fully; a chunk is
            // short only at the end of the stream.
            while (n < buf.size) {
                val r = input.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            if (n == 0) throw Exception("${d.name} ended early")
            // Every chunk of one upload shares the same id and states its offset and the total
            // size.
            val url = "${s.desktopBase()}/ember/upload" +
                "?id=$id&name=${java.net.URLEncoder.encode(d.name, "UTF-8")}&at=$at&total=$size"
            var last: Exception? = null
            var done: JSONObject? = null
            // Each chunk gets three tries, waiting 2 s, 4 s and then 6 s after failures; a 404
            // returns null from the whole upload, not just this try.
            repeat(3) { attempt ->
                if (done != null) return@repeat
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 20000; readTimeout = 180000
                    setFixedLengthStreamingMode(n)
                    setRequestProperty("Content-Type", "application/octet-stream")
                    setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
                    emberDevice(s)
                }
                try {
                    c.outputStream.use { it.write(buf, 0, n) }
                    if (c.responseCode == 404) return null
                    val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.readText().orEmpty()
                    if (c.responseCode !in 200..299) throw pcFailure(c.responseCode, text)
                    // A reply that isn't JSON still counts as taken, but without "done" the next
                    // chunk is sent.
                    done = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                } catch (e: Exception) {
                    last = e
                    Thread.sleep(2000L * (attempt + 1))
                }
            }
            val reply = done ?: throw (last ?: Exception("Couldn't send ${d.name}"))
            at += n
            if (reply.optBoolean("done")) {
                return reply.optString("path").ifBlank { throw Exception("The computer didn't say where it saved ${d.name}") }
            }
        }
        throw Exception("The computer didn't take all of ${d.name}")
    }
}

/**
 * The URL is trimmed and matched without regard to case; with no saved match this is false.
 */
fun isClaudeCliPc(s: ProviderSettings): Boolean =
    s.savedPcs().firstOrNull { it.url.equals(s.desktopUrl.trim(), true) }?.kind.orEmpty().contains("Ember CLI")

private fun claudeModelForRequest(s: ProviderSettings, model: String, agent: String): String? =
    if (!agent.startsWith("cursor:") && isClaudeCliPc(s))
        s.claudeModelFor(agent.ifBlank { model })
    else null

fun hostName(chat: String, pcId: String, actualModel: String = ""): String =
    if (isCodexDesktop(pcId)) "Codex" else claudeName(chat, actualModel)

fun claudeName(chat: String, actualModel: String = ""): String {
    val raw = actualModel.ifBlank { pcModels[chat].orEmpty() }.takeIf {
        // A model reported as "<...>" counts as unknown.
        it.isNotBlank() && !it.startsWith("<")
    }
    raw?.let { return if (isClaudeModel(it)) "Claude ${claudeModelLabel(it)}" else otherAgentName(it) }
    return "Claude · model unknown"
}

fun isClaudeModel(model: String): Boolean {
    val slug = model.lowercase()
    return slug.contains("claude") || listOf("fable", "opus", "sonnet", "haiku").any { slug.contains(it) }
}

fun otherAgentName(model: String): String {
    val slug = model.substringAfterLast('/').lowercase()
    // Only the part after the last "/" is shown, so "org/codex-mini" becomes "Codex codex-mini".
    return if (slug.startsWith("gpt") || slug.startsWith("codex")) "Codex ${model.substringAfterLast('/')}" else model.substringAfterLast('/')
}

/** The context window a model works in: 200k for Haiku, 1M otherwise. */
fun contextSize(model: String): Long = when {
    model.lowercase().contains("haiku") -> 200_000
    else -> 1_000_000
}

/** A token count written short, such as "1M", "1.5M" or "12.3k". */
fun tokensText(n: Long): String = when {
    // 2,000,000 gives "2M", 1,500,000 gives "1.5M", 12,345 gives "12.3k" and 999 gives "999"; the
    // decimal mark follows the default locale.
    n >= 1_000_000 && n % 1_000_000 == 0L -> "${n / 1_000_000}M"
    n >= 1_000_000 -> String.format("%.1fM", n / 1_000_000.0)
    n >= 1_000 -> String.format("%.1fk", n / 1_000.0)
    else -> "$n"
}

package com.pelnono.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

private const val PIECE = 24 * 1024 * 1024
private const val KEEP_AS_TEXT = 8L * 1024 * 1024

/**
 * 3 × 60 × 1000 = 180,000 ms.
 */
private const val STUCK_AFTER = 3 * 60 * 1000L

// The Box screen's list state and view model.
private var boxList: LazyListState? = null
private var boxVm: ChatViewModel? = null

// Raw bytes of fetched pictures that turned out to be GIFs, by name.
val gifCache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

// Decoded pictures, by name.
val pictureCache = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()
val pcModels = java.util.concurrent.ConcurrentHashMap<String, String>()

// Messages held back, in send order.
val heldMsgs = java.util.concurrent.ConcurrentHashMap<String, androidx.compose.runtime.snapshots.SnapshotStateList<HeldMsg>>()
// The held ids currently shown.
val heldShown = java.util.concurrent.ConcurrentHashMap<String, androidx.compose.runtime.snapshots.SnapshotStateList<String>>()
// Ids whose send is actually in flight.
private val sendingNow: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

// Chats waiting for the desktop's reply.
val waitingForPc = androidx.compose.runtime.mutableStateListOf<String>()

// Bubble ids confirmed as landed.
val landedIds: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
val uploadedFor = java.util.concurrent.ConcurrentHashMap<String, String>()
val writtenOut = java.util.concurrent.ConcurrentHashMap<String, String>()
val CLAUDE_MODELS: List<String> = listOf("opus", "sonnet", "haiku", "fable")
// Video sends, by the message that carried them.
val videoNotes = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CopyOnWriteArrayList<String>>()
// Transcription status text, "" when idle.
var transcribing by mutableStateOf("")
var boxRows by mutableStateOf<List<RemoteMsg>>(emptyList())
// MIME types counted as documents.
private val DOCUMENT_TYPES = arrayOf(
    "application/pdf", "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.oasis.opendocument.text",
    "application/vnd.oasis.opendocument.spreadsheet",
    "application/rtf", "text/*", "application/json", "application/xml",
    "application/zip", "application/x-zip-compressed", "application/x-zip",
)

val pcContext = java.util.concurrent.ConcurrentHashMap<String, Long>()
val pcLiveTokens = java.util.concurrent.ConcurrentHashMap<String, Long>()
val pcDoing = java.util.concurrent.ConcurrentHashMap<String, String>()
// The last read of the Claude plan's usage.
var lastPlanUsage by mutableStateOf("")
var lastLimits by mutableStateOf<JSONObject?>(null)


/** True when the bytes start with a GIF header. */
fun isGif(b: ByteArray): Boolean =
    b.size > 6 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte()

/** A picture fetched from the desktop once and cached by name. */
fun fetchPicture(s: ProviderSettings, name: String, chat: String = ""): androidx.compose.ui.graphics.ImageBitmap? {
    pictureCache[name]?.let { return it }
    val conn = java.net.URL(s.desktopBase() + "/ember/claude/picture?name=" + java.net.URLEncoder.encode(name, "UTF-8") + (if (chat.isEmpty()) "" else "&chat=" + java.net.URLEncoder.encode(chat, "UTF-8"))).openConnection() as java.net.HttpURLConnection
    conn.connectTimeout = 20000; conn.readTimeout = 60000
    conn.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(conn, s)
    // A non-2xx status gives null and caches nothing. Connection failures still throw.
    if (conn.responseCode !in 200..299) return null
    val bytes = conn.inputStream.readBytes()
    // Bytes that fail to decode are not cached in either map, so the next call fetches them again.
    val bmp = decodeFitted(bytes)?.asImageBitmap() ?: return null
    // GIF bytes are kept only when decoding succeeded. isGif needs more than 6 bytes.
    if (isGif(bytes)) gifCache[name] = bytes
    pictureCache[name] = bmp
    return bmp
}

/** A voice note fetched from the desktop once and kept on the device. */
@Throws(IOException::class)
fun fetchAudio(ctx: Context, s: ProviderSettings, name: String, chat: String = ""): File? {
    val dir = File(ctx.filesDir, "remote-audio"); dir.mkdirs()
    // Only the last path segment names the local file, so names that share it share one file.
    val keep = File(dir, name.substringAfterLast('/'))
    // A zero-length file counts as missing and is fetched again.
    if (keep.exists() && keep.length() > 0) return keep
    val conn = java.net.URL(s.desktopBase() + "/ember/claude/audio?name=" + java.net.URLEncoder.encode(name, "UTF-8") + (if (chat.isEmpty()) "" else "&chat=" + java.net.URLEncoder.encode(chat, "UTF-8"))).openConnection() as java.net.HttpURLConnection
    conn.connectTimeout = 20000; conn.readTimeout = 60000
    conn.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(conn, s)
    if (conn.responseCode !in 200..299) return null
    conn.inputStream.use { i -> keep.outputStream().use { o -> i.copyTo(o) } }
    // An empty download is removed, leaving no zero-length file behind, and null is returned.
    return if (keep.length() > 0) keep else { keep.delete(); null }
}

/** Clears the old phone-side hidden list; always returns an empty set. */
fun remoteHidden(ctx: Context): Set<String> {
    // Any failure while editing preferences is swallowed; the result is empty either way.
    return try { ctx.getSharedPreferences("claude_remote", 0).edit().remove("hidden").apply(); emptySet() } catch (_: Throwable) { emptySet() }
}

/** True when a stored message time falls inside today. */
fun isToday(t: Long): Boolean = t > 0 && android.text.format.DateUtils.isToday(t)

/** Whether the reply [back] / [backText] is the message [mine] this phone sent, as it
 *  landed on the desktop. */
fun landedAs(mine: RemoteMsg, back: RemoteMsg, backText: String): Boolean {
    // A reply stamped more than two minutes before this message was sent is not it.
    if (mine.sentAt > 0 && back.at > 0 && back.at < mine.sentAt - 120_000) return false
    // A picture-only message, or one starting with the document marker, has no text of its own to
    // compare. It counts as landed when the reply is blank or begins with "Attached:".
    if ((mine.text.isBlank() && (mine.images.isNotEmpty() || mine.previews.isNotEmpty())) || mine.text.startsWith("📄 ")) return backText.trim().startsWith("Attached:") || backText.isBlank()
    if (sameWords(mine.text, backText)) return true
    // Compare again with guest bylines stripped from either side.
    run {
        val mineBare = withoutGuests(mine.text)
        if (mineBare.isNotBlank() && (sameWords(mineBare, backText)
                    || sameWords(mineBare, withoutGuests(back.text)))) return true
    }
    // Only the text before any "\n📷" line is compared, so picture captions never take part.
    val x = plainWords(mine.text)
    for (y in listOf(plainWords(back.text), plainWords(backText))) {
        // The empty check matters because every string ends with "".
        if (x.isNotEmpty() && y.endsWith(x)) {
            val extra = y.length - x.length
            // A short prefix of up to 4 characters must be cut off at a space: "ok" inside "a: ok"
            // leaves 3 extra characters with a space before, so it matches. A message of at least
            // 8 characters may carry up to 40 characters of any prefix, such as a byline.
            if ((extra <= 4 && (extra == 0 || y[extra - 1] == ' ')) || (x.length >= 8 && extra <= 40)) return true
        }
        // A long message contained in the reply, or the reply in it.
        if (x.length >= 40 && y.length >= 40 && (x in y || y in x)) return true
    }
    // The message's non-empty lines appearing as one consecutive run among the reply's lines.
    val mineLines = mine.text.lines().map { plainWords(it) }.filter { it.isNotEmpty() }
    // The emptiness guard is required because windowed(0) throws IllegalArgumentException.
    if (mineLines.isNotEmpty()) for (t in listOf(back.text, backText)) {
        val backLines = t.lines().map { plainWords(it) }.filter { it.isNotEmpty() }
        // The reply needs at least one line more than the message, so a match here means the
        // message sits inside a longer reply.
        if (backLines.size > mineLines.size && backLines.windowed(mineLines.size).any { it == mineLines }) return true
    }
    return false
}

/** The text before any "\n📷" line, with curly quotes straightened, whitespace
 *  collapsed, trimmed and lowercased. */
fun plainWords(t: String): String =
    t.substringBefore("\n📷").replace('’', '\'').replace('‘', '\'')
        .replace('“', '"').replace('”', '"')
        .replace(Regex("\\s+"), " ").trim().lowercase()

/** Two messages are the same wording once both are reduced by [plainWords]. */
fun sameWords(a: String, b: String): Boolean = plainWords(a) == plainWords(b)

/** The names in an object's "images" array. */
@Throws(JSONException::class)
private fun names(o: JSONObject): List<String> {
    val a = o.optJSONArray("images") ?: return emptyList()
    // getString throws JSONException on a null entry, while the other readers use optString and
    // get "" instead.
    return (0 until a.length()).map { a.getString(it) }
}

/** The entries of an object's "details" array. */
private fun details(o: JSONObject): List<String> {
    val a = o.optJSONArray("details") ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}

/** The entries of an object's "sizes" array. */
private fun sizes(o: JSONObject): List<String> {
    val a = o.optJSONArray("sizes") ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}

/** The entries of an object's "choices" array, in their own order. */
private fun picks(o: JSONObject): List<String> {
    val a = o.optJSONArray("choices") ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}

/** Shows the status "Working" as "Running"; any other status is unchanged. */
private fun atWork(status: String): String = if (status == "Working") "Running" else status

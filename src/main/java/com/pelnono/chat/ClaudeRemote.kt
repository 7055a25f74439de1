package com.pelnono.chat

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Pair
import kotlin.Triple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val PIECE = 24 * 1024 * 1024
private const val KEEP_AS_TEXT = 8L * 1024 * 1024

/**
 * 3 × 60 × 1000 = 180,000 ms.
 */
private const val STUCK_AFTER = 3 * 60 * 1000L

// The Box screen's list state and view model.
var boxList: LazyListState? = null
var boxVm: ChatViewModel? = null

// Raw bytes of fetched pictures that turned out to be GIFs, by name.
val gifCache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

// Decoded pictures, by name.
val pictureCache = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()
/** Model each PC chat last reported, by title. */
val pcModels = java.util.concurrent.ConcurrentHashMap<String, String>()

// Ids whose send is actually in flight.
private val sendingNow: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

// Chats waiting for the desktop's reply.
val waitingForPc = androidx.compose.runtime.mutableStateListOf<String>()

// Bubble ids confirmed as landed.
val landedIds: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
// Uploaded file paths, keyed by message id, file name and size.
val uploadedFor = java.util.concurrent.ConcurrentHashMap<String, String>()
/** What each sent video's transcription came to, keyed by its path on the computer, so the same
 *  video is not transcribed twice. */
val writtenOut = java.util.concurrent.ConcurrentHashMap<String, String>()
// MIME types counted as documents.
internal val DOCUMENT_TYPES = arrayOf(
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
/**
 * The latest usage limits, keyed by window. Null when unknown.
 */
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
    val part = File(dir, keep.name + ".part")
    try { conn.inputStream.use { i -> part.outputStream().use { o -> i.copyTo(o) } } } catch (e: Throwable) { part.delete(); throw e }
    // An empty download is removed, leaving no zero-length file behind, and null is returned.
    return if (part.length() > 0 && part.renameTo(keep)) keep else { part.delete(); null }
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
        val mineBare = AgentSaid.strip(mine.text).trim()
        if (mineBare.isNotBlank() && (sameWords(mineBare, backText)
                    || sameWords(mineBare, AgentSaid.strip(back.text).trim()))) return true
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


/** The chat list last seen on the paired desktop (parsed JSON array). */
fun cachedChats(s: ProviderSettings): List<RemoteChat> = runCatching {
    // Any bad entry, such as one missing "title", empties the whole list instead of skipping that
    // entry.
    val a = org.json.JSONArray(s.remoteChatsCache)
    (0 until a.length()).map {
        val o = a.getJSONObject(it)
        RemoteChat(
            title = o.getString("title"),
            status = o.optString("status"),
            lastActivity = o.optLong("lastActivity"),
            id = o.optString("id"),
            model = o.optString("model"),
            brand = o.optString("brand"),
        )
    }
}.getOrElse { emptyList() }

/** Persists the latest chat list into the cache slot. */
fun cacheChats(s: ProviderSettings, list: List<RemoteChat>) {
    val a = org.json.JSONArray()
    list.forEach {
        a.put(
            JSONObject().put("title", it.title).put("status", it.status)
                .put("lastActivity", it.lastActivity).put("id", it.id)
                .put("model", it.model).put("brand", it.brand)
        )
    }
    s.remoteChatsCache = a.toString()
}

/** Claude chats of the paired desktop, followed by the Codex chats when those can be read. */
fun fetchChats(s: ProviderSettings): List<RemoteChat> {
    // This PC's own Claude chats first, then the Codex ones.
    val local = run {
        val conn = (URL(s.desktopBase() + "/ember/claude/chats").openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
            emberDevice(s)
        }
        val ok = conn.responseCode in 200..299
        val o = runCatching {
            // A missing error stream or a body that isn't JSON leaves o null, so the message falls
            // back to "Error <code>".
            JSONObject((if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty())
        }.getOrNull()
        if (!ok) throw Exception(o?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "Error ${conn.responseCode}")
        val a = o?.optJSONArray("chats") ?: JSONArray()
        (0 until a.length()).map {
            val c = a.getJSONObject(it)
            RemoteChat(chatTitle(c.getString("title")), atWork(c.optString("status")),
                c.optLong("lastActivity"), c.optString("id"), c.optString("model"), c.optString("brand"))
        }
    }
    // A Codex failure only drops the Codex chats, while a desktop failure above throws before
    // Codex is read.
    val codex = runCatching { codexChats(s) }.getOrElse { emptyList() }
    return local + codex
}

/** Sends this PC the list of saved PCs with their keys, names and kinds. */
@Throws(IOException::class, JSONException::class)
fun tellPcAboutPcs(s: ProviderSettings, pc: ProviderSettings.SavedPc, pcs: List<ProviderSettings.SavedPc>) {
    val conn = (URL(s.baseForPc(pc.url) + "/ember/pcs").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 15_000; readTimeout = 20_000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        setRequestProperty("Content-Type", "application/json")
        emberDevice(s, pc.url)
    }
    val arr = JSONArray()
    // Each PC is sent under its trimmed, lowercased url, but its key is looked up with the url as
    // saved.
    pcs.forEach { arr.put(JSONObject().put("pc", it.url.trim().lowercase()).put("code", s.keyForPc(it.url)).put("name", it.name).put("kind", it.kind)) }
    conn.outputStream.use { it.write(JSONObject().put("pcs", arr).toString().toByteArray()) }
    // Reading the status sends the request, but a non-2xx status is neither thrown nor returned.
    conn.responseCode
}

private fun fetchChatsForAsk(s: ProviderSettings, pc: ProviderSettings.SavedPc, device: String?): HttpURLConnection =
    (URL(s.baseForPc(pc.url) + "/ember/claude/chats").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 40_000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        emberDevice(s, device)
    }

/** Claude chats of a specific saved PC. */
fun fetchChatsFor(s: ProviderSettings, pc: ProviderSettings.SavedPc): List<RemoteChat> {
    var conn = fetchChatsForAsk(s, pc, pc.url)
    // Refused while this PC uses its own device id: ask again with the default device.
    if (conn.responseCode in 401..403 && s.deviceIdFor(pc.url) != s.deviceId)
        conn = fetchChatsForAsk(s, pc, null)
    if (conn.responseCode !in 200..299) throw Exception("Error ${conn.responseCode}")
    val text = conn.inputStream.bufferedReader().readText()
    val a = JSONObject(text).optJSONArray("chats") ?: JSONArray()
    return (0 until a.length()).map {
        val c = a.getJSONObject(it)
        RemoteChat(chatTitle(c.getString("title")), atWork(c.optString("status")),
            c.optLong("lastActivity"), c.optString("id"), c.optString("model"), c.optString("brand"))
    }
}

/**
 * A chat's title is its first line, but a message sent like a pasted file arrives
 * as `<pasted_content path="...">` followed by the words; the first line then
 * leads with the tag, not with the message. Take the real words out first.
 */
fun chatTitle(title: String): String = AgentSaid.titleOf(unwrapPasted(title))

/** Removes pasted-content tags, video markers and attached-picture notes from a message. */
fun unwrapPasted(text: String): String =
    text.replace(Regex("</?pasted_content[^>]*>\\s*"), "")
        .let { AgentSaid.stripVideo(it) }
        .replace(Regex("\\s*\\[Pictures attached: [^\\]]*\\]"), "")
        .let { AgentSaid.strip(it).trim() }

/** Name and kind of the PC the app is paired to, from its own hello. */
@Throws(IOException::class, JSONException::class)
fun fetchPcKind(s: ProviderSettings): Pair<String, String> = fetchPcHello(s).let { it.first to it.second }

/**
 * Name, a kind label with the version, and the entries the PC lists under "has",
 * in one read. The list is null when the PC sends none.
 */
@Throws(IOException::class, JSONException::class)
fun fetchPcHello(s: ProviderSettings): Triple<String, String, List<String>?> {
    val conn = (URL(s.desktopBase() + "/ember/media/hello").openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 15_000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    // A refused hello gives empty name and kind rather than an exception.
    if (conn.responseCode !in 200..299) return Triple("", "", null)
    val j = JSONObject(conn.inputStream.bufferedReader().readText())
    val version = j.optString("version")
    val arr = j.optJSONArray("has")
    // A missing "has" gives null, while an empty array gives an empty list.
    val has = arr?.let { (0 until it.length()).map { i -> it.optString(i) } }
    // Kind "K" with version "V" becomes "K · V", and a blank version leaves just "K".
    return Triple(j.optString("name"), j.optString("kind") + if (version.isNotBlank()) " · $version" else "", has)
}

/** History of a chat: Codex ids go to their own sources, the rest to the desktop. */
fun fetchHistory(s: ProviderSettings, title: String, after: Int, id: String = "", steps: Boolean? = null): Pair<List<RemoteMsg>, Int> {
    // Codex ids return here, before the timer starts, so PcLink never records their timings.
    if (isCodex(id)) return codexHistory(s, id)
    if (isCodexDesktop(id)) return codexDesktopHistory(s, id)
    // The timer starts before the id attempt, so a failed id lookup adds its time to the
    // fallback's reported duration.
    val started = System.currentTimeMillis()
    if (id.isNotBlank()) {
        // Try by id first; on failure fall back to a lookup without the id.
        runCatching { return historyCall(s, title, after, id, steps).also { PcLink.answered(System.currentTimeMillis() - started) } }
    }
    // PcLink.missed is recorded only when this last attempt fails; a failed id attempt alone is
    // not counted.
    try {
        return historyCall(s, title, after, "", steps).also { PcLink.answered(System.currentTimeMillis() - started) }
    } catch (t: Throwable) { PcLink.missed(); throw t }
}


private fun historyCall(s: ProviderSettings, title: String, after: Int, id: String, withSteps: Boolean? = null): Pair<List<RemoteMsg>, Int> {
    // A non-blank id wins over the title; only one of them is sent.
    val g = if (id.isBlank()) "title=" + URLEncoder.encode(title, "UTF-8") else "id=" + URLEncoder.encode(id, "UTF-8")
    // A null withSteps falls back to the remoteShowSteps setting.
    val url = URL(s.desktopBase() + "/ember/claude/history?" + g + "&after=$after&steps=" + if (withSteps ?: s.remoteShowSteps) "1" else "0")
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = 20000; conn.readTimeout = 60000
    conn.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    conn.emberDevice(s)
    val code = conn.responseCode
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
        ?.bufferedReader()?.readText().orEmpty()
    // A body that isn't JSON gives null, so errors fall back to "Error <code>" and success yields
    // no messages and a total of 0.
    val obj = runCatching { JSONObject(text) }.getOrNull()
    if (code !in 200..299) {
        throw Exception(
            obj?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: ("Error " + conn.responseCode))
    }
    // Remember the model the PC reports for this chat.
    obj?.optString("model")?.takeIf { it.isNotBlank() }?.let {
        // Keyed by title even when the request went by id.
        pcModels[title] = it
        // Adopt it as the chat's model if none is set yet.
        if (!id.startsWith("cursor:") && isClaudeCliPc(s) && s.claudeModelFor(id.ifBlank { title }).isBlank()) s.setClaudeModelFor(id.ifBlank { title }, it)
    }
    // Context size, only when the PC reports one.
    obj?.optLong("context")?.takeIf { it > 0 }?.let { pcContext[title] = it }
    // Overwritten on every call, so a reply without "liveTokens" resets the count to 0 rather than
    // keeping the last value.
    pcLiveTokens[title] = obj?.optLong("liveTokens") ?: 0
    // Likewise cleared to empty when the PC stops reporting "doing".
    pcDoing[title] = obj?.optString("doing").orEmpty()
    val arr = obj?.optJSONArray("messages") ?: org.json.JSONArray()
    val msgs = (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        RemoteMsg(o.getString("role"), unwrapPasted(o.getString("text")),
            images = names(o), details = details(o), sizes = sizes(o), at = whenSaid(o.optString("at")), model = o.optString("model")).also { m -> m.choices = picks(o) }
    }
    return msgs to (obj?.optInt("total") ?: 0)
}

/**
 * A blank or unparsable time becomes 0.
 */
private fun whenSaid(iso: String) = if (iso.isBlank()) 0L else runCatching { java.time.Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

fun saidWhen(t: Long): String {
    val zone = java.time.ZoneId.systemDefault()
    val then = java.time.Instant.ofEpochMilli(t).atZone(zone)
    val today = java.time.LocalDate.now(zone)
    val hm = then.format(java.time.format.DateTimeFormatter.ofPattern("h:mm a")) // 12-hour
    val day = then.toLocalDate()
    return when {
        day == today -> String.format(tr("Today %s"), hm)
        day == today.minusDays(1) -> String.format(tr("Yesterday %s"), hm)
        then.year == today.year -> then.format(java.time.format.DateTimeFormatter.ofPattern("MMM d, h:mm a"))
        else -> then.format(java.time.format.DateTimeFormatter.ofPattern("MMM d yyyy, h:mm a"))
    }
}

/** Short label for a Claude model id, e.g. claude-sonnet-5-20250929 gives Sonnet 5. */
fun claudeModelLabel(name: String): String {
    val n = name.lowercase()
    val tier = listOf("fable", "opus", "sonnet", "haiku").firstOrNull { it in n }
        ?: return name.replaceFirstChar { it.uppercase() }
    // The (?!\d) keeps a trailing date out of the minor version: "claude-sonnet-5-20250929" gives
    // "5", and "claude-opus-4-1" gives "4.1".
    val v = Regex("""$tier[-_ ]?(\d{1,2})(?:[-.](\d{1,2}))?(?!\d)""").find(n)
        ?: Regex("""(?<!\d)(\d{1,2})(?:[-.](\d{1,2}))?-$tier""").find(n)
    val ver = if (v != null) v.groupValues[1] + (if (v.groupValues[2].isEmpty()) "" else ".${v.groupValues[2]}")
    else when (tier) { "fable" -> "5.2"; "opus" -> "5.5"; else -> "5.5" } // fallback when the id carries no version
    return tier.replaceFirstChar { it.uppercase() } + " " + ver
}


fun deliver(s: ProviderSettings, title: String, text: String, images: List<String>, id: String = "", docs: List<PickedDoc> = emptyList(), msgId: String = "", queue: Boolean = false, selectedModel: String? = null): Boolean = when {
    isCodex(id) -> codexSend(s, id, text, selectedModel ?: "")
    isCodexDesktop(id) -> codexDesktopSend(s, id, text, images)
    else -> {
        // The picker's model wins if there is one:
        val use = selectedModel ?: claudeModelForRequest(s, title, id)
        try {
            post(s, title, text, images, id, docs, msgId, queue, use)
        } catch (e: Exception) {
            val msg = e.message.orEmpty()
            // The PC doesn't know the model for this id: send again without the id.
            if (id.isNotBlank() && msg.contains("know the model", true)) post(s, title, text, images, docs = docs, msgId = msgId, queue = queue, selectedModel = use)
            else if (msg.contains("isn't open", true)) {
                // Claude isn't open on the PC: start it, wait, and try once more.
                startClaudeOnPc(s)
                // Only one retry; if it fails too, its exception reaches the caller.
                Thread.sleep(9_000)
                post(s, title, text, images, id, docs, msgId, queue, use)
            } else throw e
        }
    }
}

/** The agent app's name plus the model it runs, if one is known. */
fun appAndModel(vm: ChatViewModel, app: String, model: String, pcId: String): String {
    val m = when {
        isCodexDesktop(pcId) -> ""
        pcId.startsWith("cursor:") -> cursorLabel(vm.openCursorModel())
        model.isNotBlank() -> "Claude " + claudeModelLabel(model)
        else -> ""
    }
    // For example "App · Claude Opus 4.1", or just the app name when no model is known.
    return if (m.isBlank()) app else "$app · $m"
}

/** The models a message goes to: the chat's own agent first, then the ones also asked. */
fun messageBox(vm: ChatViewModel, model: String, pcId: String) = askBox(
    listOf(when {
        isCodexDesktop(pcId) -> "codex-desktop"
        isCodex(pcId) -> "codex-cli/"
        pcId.startsWith("cursor:") -> "cursor/" + vm.openCursorModel().removePrefix("cursor/")
        else -> "claude-desktop"
    }) + vm.alsoAsk.map { it.model })

/**
 * While busy, writing is allowed only for chats whose messages are waiting for the PC.
 */
fun canWrite(busy: Boolean, title: String) = !busy || title in waitingForPc

fun pcRunning(vm: ChatViewModel, title: String) = vm.openPcRunning(title)

fun boxHasSomething(input: String, pictures: List<*>, files: List<*>) = input.isNotBlank() || pictures.isNotEmpty() || files.isNotEmpty()

/**
 * Sending stops unless something was written and the chat is waiting for the PC.
 */
fun stopsSending(busy: Boolean, sending: Boolean, title: String, written: Boolean) = busy && sending && (!written || title !in waitingForPc)
/**
 * Overdue means a user message still pending over 10 minutes (600,000 ms) after sending; a sentAt
 * of 0 and texts in held never count.
 */
fun overdue(m: RemoteMsg, now: Long, held: List<String>) = m.role == "user" && m.pending && m.sentAt > 0 && now - m.sentAt > 600_000 && m.text !in held


// Held messages per chat title.
private val heldMsgs  = java.util.concurrent.ConcurrentHashMap<String, SnapshotStateList<HeldMsg>>()
// Held message ids already shown, per chat title.
private val heldShown = java.util.concurrent.ConcurrentHashMap<String, SnapshotStateList<String>>()

// Marks overdue user messages as failed, unless the PC has queued or taken them.
suspend fun giveUpOnLost(
    vm: ChatViewModel,
    title: String,
    pcId: String,
    msgs: MutableList<RemoteMsg>,
    busy: Boolean,
    held: List<String>
) {
    val now = System.currentTimeMillis()
    // Nothing is given up while the chat is busy, waiting on the PC, or running there.
    if (busy || title in waitingForPc || pcRunning(vm, title)) return
    if (msgs.none { overdue(it, now, held) }) return
    // With a blank pcId the PC is not asked, and the local queue list is used instead.
    val onPc = withContext(Dispatchers.IO) {
        if (pcId.isBlank()) null else queuedOnPc(vm.settings, pcId)
    }
    val queued = onPc ?: vm.queuedOnPc.toSet()
    for (i in msgs.indices) {
        val m = msgs[i]
        // A message counts as delivered if the PC has it queued or has taken it.
        if (overdue(m, now, held) && m.msgId !in queued && m.msgId !in vm.takenByPc) {
            msgs[i] = RemoteMsg("user", m.text, true, images = m.images, previews = m.previews,
                sentAt = m.sentAt, at = m.at)
        }
    }
}

// A failed user message followed by a real guest answer was delivered after all; clear its error.
fun sentIfAnswered(msgs: MutableList<RemoteMsg>): Boolean {
    var changed = false
    // Stops one short so that each message has a next one; an empty list runs no steps.
    for (i in 0 until msgs.size - 1) {
        val m = msgs[i]
        val next = msgs[i + 1]
        if (m.role == "user" && m.error && next.role == "assistant" && !next.error &&
            next.guest.isNotBlank() && next.text.isNotBlank()) {
            msgs[i] = RemoteMsg("user", m.text, images = m.images, previews = m.previews,
                sentAt = m.sentAt, at = m.at, guest = m.guest, msgId = m.msgId)
                .also { it.files = m.files }
            changed = true
        }
    }
    return changed
}

fun heldMsgs(title: String): SnapshotStateList<HeldMsg> =
    heldMsgs.getOrPut(title) { mutableStateListOf() }

fun heldShown(title: String): SnapshotStateList<String> =
    heldShown.getOrPut(title) { mutableStateListOf() }

// The text the user typed: empty when the text is only the attached file list.
fun RemoteMsg.typed(): String =
    if (files.isNotEmpty() && text == files.joinToString(", ") { "📄 " + it.substringAfter('|') }) "" else text


/** Keeps trying to deliver a message to the PC until it lands. Transient IO failures are retried with a growing pause, and each failed attempt is reported through onWait so you know it's still trying. It stops when the send succeeds, when calledBack() says to stop, when the failure isn't an IOException, or when the PC asks for an update ("Update Ember"); the last result is returned, not thrown. If the id already landed on the PC, it returns success(false) instead of re-sending. Takes the thread title, so the waiting state is tracked per thread. */
suspend fun deliverUntilTaken(s: ProviderSettings, title: String, text: String, images: List<String>, id: String, docs: List<PickedDoc>, msgId: String, queue: Boolean, calledBack: () -> Boolean, onWait: (String) -> Unit): Result<Boolean> {
    // The model is picked once, so every retry of this message uses the same model.
    val selectedModel = claudeModelForRequest(s, title, id)
    // A blank msgId is never tracked, so the landed checks below never apply to it.
    if (msgId.isNotBlank()) sendingNow.add(msgId)
    var attempt = 0
    try {
        while (true) {
            // The PC already has this, don't re-send it.
            if (msgId.isNotBlank() && msgId in landedIds) { landedIds.remove(msgId); return Result.success(false) }
            val r = runCatching { deliver(s, title, text, images, id, docs, msgId, queue, selectedModel) }
            // A failure after the id already landed on the PC counts as delivered; don't re-send it.
            if (r.isFailure && msgId.isNotBlank() && msgId in landedIds) { landedIds.remove(msgId); return Result.success(false) }
            val ex = r.exceptionOrNull()
            // Only an IOException is retried. Success, a stop request from calledBack() or any
            // other failure returns this attempt's result as is.
            if (r.isSuccess || calledBack() || ex !is IOException) return r
            // "Update Ember" is permanent, NOT a transient outage,
            // so don't keep retrying against it, surface it once instead.
            if ((ex.message ?: "").startsWith("Update Ember")) return r
            withContext(Dispatchers.Main) {
                if (title !in waitingForPc) waitingForPc.add(title)
                // The first five failures show a count (1/5 to 5/5). After that the text no longer
                // counts.
                val say = if (attempt < 5) tr("Couldn't send, trying again") + " (${attempt + 1}/5)…"
                          else tr("Waiting for a connection, it will send by itself") + "…"
                onWait(say)
            }
            // Back off between retries: 3s, 5s, 8s, 12s, 15s, then 20s from then on.
            val waits = listOf(3000L, 5000L, 8000L, 12000L, 15000L)
            // For example, attempt 2 waits 8s, and attempt 5 and every later one wait 20s.
            delay(waits.getOrElse(attempt) { 20000L })
            attempt += 1
            if (calledBack()) return r   // caller cancelled, stop quietly
        }
    } finally {
        // Always release, on a normal exit, an exception or cancellation.
        sendingNow.remove(msgId)
        landedIds.remove(msgId)
        // NonCancellable lets this switch to Main still run after cancellation, so the thread
        // never stays marked as waiting.
        withContext(NonCancellable + Dispatchers.Main) { waitingForPc.remove(title) }
    }
}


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


// === Claude Code remote control on the PC ===============================

fun cancelOnPc(s: ProviderSettings, text: String, chat: String) {
    // Best effort: any failure, including a non-2xx reply, is swallowed and the caller is never
    // told.
    runCatching {
        val c = URL(s.desktopBase() + "/ember/claude/cancel").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
        emberDevice(c, s)
        c.outputStream.use { it.write(JSONObject().put("text", text).put("chat", chat).toString().toByteArray()) }
        // Reading responseCode is what actually sends the request and waits for the reply; without
        // it the cancel might never go out.
        c.responseCode
    }
}

// Stops Claude on the PC for this chat (or Codex, desktop session or CLI chat, for Codex chats).
fun stopClaudeOnPc(s: ProviderSettings, chat: String) {
    // Codex chats never reach the Claude stop endpoint.
    if (isCodexDesktop(chat)) { codexDesktopStop(s); return }
    if (isCodex(chat)) { codexStop(s, chat); return }
    val c = URL(s.desktopBase() + "/ember/claude/stop").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    c.readTimeout = 60_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write(JSONObject().put("chat", chat).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        // errorStream can be null, giving an empty body and so the fallback message.
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        // Only a body shaped like {"error":{"message":...}} gives a server message; anything else
        // falls back to the generic text.
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { if (c.responseCode == 404) "Update Ember Desktop on your PC to stop Claude from here" else "Error ${c.responseCode}" }
        throw Exception(err)
    }
}

// Asks the PC to start Claude.
fun startClaudeOnPc(s: ProviderSettings) {
    val c = URL(s.desktopBase() + "/ember/claude/start").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    c.readTimeout = 60_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write("{}".toByteArray()) }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Couldn't open Claude on your PC (${c.responseCode})" }
        throw Exception(err)
    }
}

// Polls whether the PC's Claude is waiting on a question for this chat and passes any
// notices to [notices]. Empty choices means no question is pending.
fun fetchAsking(s: ProviderSettings, chat: String = "", notices: (List<String>) -> Unit = {}): Pair<String, List<String>> {
    if (isCodexDesktop(chat)) return codexDesktopAsking(chat)
    var path = "/ember/claude/asking"
    // A blank chat leaves out the query parameter entirely. The chat value is URL-encoded so
    // characters like & cannot split the query.
    if (chat.isNotBlank()) path += "?chat=" + URLEncoder.encode(chat, "UTF-8")
    val c = URL(s.desktopBase() + path).openConnection() as HttpURLConnection
    c.connectTimeout = 10_000
    c.readTimeout = 20_000
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    // A non-2xx reply is treated as "no question pending" rather than an error, and notices are
    // not delivered.
    if (c.responseCode !in 200..299) return "" to emptyList()
    // A body that isn't valid JSON gives the same empty result, so a polling caller simply tries
    // again.
    val j = runCatching { JSONObject(c.inputStream.bufferedReader().readText()) }.getOrNull() ?: return "" to emptyList()
    // Notices arrive independently of the question, so deliver them before the choices check.
    val list = j.optJSONArray("notices")?.let { n ->
        (0 until n.length()).map { n.getString(it) }
    } ?: emptyList()
    notices(list)
    // Without a choices array the result counts as no question, but notices have already been
    // passed on.
    val arr = j.optJSONArray("choices") ?: return "" to emptyList()
    // A missing question string becomes "", while choices can still be non-empty.
    return j.optString("question") to (0 until arr.length()).map { arr.getString(it) }
}

// Sends the picked choice to the PC.
fun answerAsking(s: ProviderSettings, chat: String, choice: String) {
    if (isCodexDesktop(chat)) { codexDesktopAnswer(s, chat, choice); return }
    val c = URL(s.desktopBase() + "/ember/claude/answer").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 10_000
    c.readTimeout = 30_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use {
        it.write(JSONObject().put("chat", chat).put("choice", choice).toString().toByteArray())
    }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Error ${c.responseCode}" }
        throw Exception(err)
    }
}

// The models a Claude chat can be set to; "default" leaves it to the PC.
val CLAUDE_MODELS = listOf("default", "sonnet", "opus", "haiku", "fable")

// Starts a new Claude session on the PC with the given text.
fun handOverToClaude(s: ProviderSettings, text: String) {
    val c = URL(s.desktopBase() + "/ember/claude/new").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20_000
    // New sessions may block for up to two minutes waiting for a reply.
    c.readTimeout = 120_000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    emberDevice(c, s)
    c.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        val body = c.errorStream?.bufferedReader()?.readText() ?: ""
        val err = runCatching {
            JSONObject(body).getJSONObject("error").getString("message")
        }.getOrElse { "Error ${c.responseCode}" }
        throw Exception(err)
    }
}


fun setClaudeAccount(s: ProviderSettings, pc: String?, id: String, name: String?, choose: Boolean, pick: Boolean): ClaudeAccounts {
    val c = s.accountsPc(pc, "/ember/claude/accounts")
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20000
    c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    val body = org.json.JSONObject().put("id", id).put("choose", choose).put("pick", pick)
    // A null name leaves the key out rather than sending JSON null.
    if (name != null) body.put("name", name)
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return readAccounts(c)
}

private fun failed(c: java.net.HttpURLConnection): Exception {
    val err = c.errorStream?.bufferedReader()?.readText().orEmpty()
    // Expects {"error":{"message":...}}; any other or unparsable body falls back to the
    // status-based text.
    val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
    // A 404 without a JSON message means the desktop has no such route, so the user is told to
    // update it instead of seeing a bare code.
    return Exception(msg ?: if (c.responseCode == 404) "Update Ember Desktop on your PC to carry chats between accounts" else "Error ${c.responseCode}")
}

/// Lists the chats held by one Claude login on the PC.
fun fetchAccountChats(s: ProviderSettings, pc: String?, account: String): List<AccountChat> {
    // The account is URL-encoded so spaces or '&' cannot break the query.
    val c = s.accountsPc(pc, "/ember/claude/accounts/chats?account=${java.net.URLEncoder.encode(account, "UTF-8")}")
    c.connectTimeout = 20000
    c.readTimeout = 30000
    // Unlike the polling fetches, a refusal here throws with the desktop's message instead of
    // returning empty.
    if (c.responseCode !in 200..299) throw failed(c)
    val json = JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("chats") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        AccountChat(o.optString("title"), o.optString("id"), o.optLong("lastActivity"))
    }
}

/// Asks the PC to continue an old chat on the account it belongs to.
fun continueOnThisAccount(s: ProviderSettings, pc: String?, account: String, id: String) {
    val c = s.accountsPc(pc, "/ember/claude/accounts/continue")
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20000
    c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(JSONObject().put("account", account).put("id", id).toString().toByteArray()) }
    if (c.responseCode !in 200..299) throw failed(c)
}

/// Polls the desktop for the names of the pictures it has created;
/// empty when the desktop refuses or sends none.
fun fetchPcCreated(s: ProviderSettings): List<String> {
    val c = (java.net.URL("${s.desktopBase()}/ember/created").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 30000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val json = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("pictures") ?: return emptyList()
    // Entries with no name read as blank and are dropped.
    return (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }
}

/// Downloads one created file by name; null when the desktop refuses.
fun fetchPcCreatedFile(s: ProviderSettings, name: String): ByteArray? {
    val c = (java.net.URL("${s.desktopBase()}/ember/created/file?name=${java.net.URLEncoder.encode(name, "UTF-8")}").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 120000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return null
    // The whole file is held in memory, hence the longer read timeout.
    return c.inputStream.readBytes()
}

/// Commands the PC is waiting on a human for; the answer is a POST
/// the phone can make too.
fun fetchApprovals(s: ProviderSettings): List<Approval> {
    val c = (java.net.URL("${s.desktopBase()}/ember/approvals").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val json = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("waiting") ?: return emptyList()
    return (0 until arr.length()).map { val o = arr.getJSONObject(it); Approval(o.optString("id"), o.optString("what"), o.optString("detail")) }
}

fun answerApproval(s: ProviderSettings, id: String, allow: Boolean) {
    val c = (java.net.URL("${s.desktopBase()}/ember/approvals/answer").openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    c.outputStream.use { it.write(org.json.JSONObject().put("id", id).put("allow", allow).toString().toByteArray()) }
    // Reading the status is what makes the connection send the body and finish the exchange; the
    // code itself is dropped, so the caller never learns of a refusal.
    c.responseCode
}

/// Pictures the PC is waiting for the phone to make, each with its
/// prompt and any input images.
fun fetchWantedPictures(s: ProviderSettings): List<PictureJob> {
    val c = (java.net.URL("${s.desktopBase()}/ember/pictures/wanted").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val arr = JSONObject(c.inputStream.bufferedReader().readText()).optJSONArray("wanted") ?: return emptyList()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        val images = o.optJSONArray("images")
        PictureJob(o.optString("id"), o.optString("prompt"), images?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList())
    }
}

/// Phone → PC. Sends either the picture or the reason there is none
/// ("no picture" when no error was given), never both.
fun sendPictureBack(s: ProviderSettings, id: String, image: String?, error: String?) {
    val c = (java.net.URL("${s.desktopBase()}/ember/pictures/done").openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 20000; readTimeout = 60000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    val body = org.json.JSONObject().put("id", id)
    // An image wins when both are given; with neither, the error is "no picture".
    if (image != null) body.put("image", image) else body.put("error", error ?: "no picture")
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    // Reading the status completes the POST; as with approvals, the result is not checked.
    c.responseCode
}

/// Per-message folder under remote-files for the files a chat sent,
/// with the message id made safe for a file name.
private fun sentFilesDir(ctx: android.content.Context, msgId: String): java.io.File =
    java.io.File(java.io.File(ctx.filesDir, "remote-files"), msgId.replace(Regex("[^A-Za-z0-9_-]"), "_"))

fun fileRefs(files: List<PickedDoc>): List<String> = files.map {
    // Each ref is "mime|name" with any folder part dropped, e.g. "image/png" and "pics/cat.png"
    // give "image/png|cat.png".
    it.mime + "|" + it.name.substringAfterLast('/')
}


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
    if (size > KEEP_AS_TEXT) return PickedDoc(name ?: "document", mime, "", uri, size)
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
                "working" -> { transcribing = String.format(tr("Transcribing the video (%d%%)"), pct) }
                "tools" -> { transcribing = String.format(tr("Getting the transcription tools (%d%%)"), pct) }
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
        transcribing = ""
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
        val buf = ByteArray(minOf(PIECE.toLong(), size).toInt())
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

private fun claudeModelForRequest(s: ProviderSettings, title: String, id: String): String? =
    if (!id.startsWith("cursor:") && isClaudeCliPc(s))
        s.claudeModelFor(id.ifBlank { title })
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


/**
 * Shows how much context is left in this chat, and how much room is left before Claude compacts it away,
 * followed by the hourly and weekly usage windows.
 *
 * Needs a model to know the size; the chat's own model, or, failing that, the one recorded for the chat.
 * Until Claude has answered once, the usage is not known yet and it says so instead of guessing.
 */
@Composable
fun ContextPanel(chat: String, model: String, onClose: () -> Unit) {
    val used = pcContext[chat] ?: 0L
    val m = model.ifBlank { pcModels[chat].orEmpty() }
    val size = contextSize(m)
    // The fraction of the context window at which Claude Code auto-compacts it away.
    val threshold = (size * 0.962).toLong()

    // Ask for the subscription usage windows as soon as this opens, off the main thread. A failure is kept
    // and shown rather than swallowed, so when the limits do not appear there is something to read.
    val ctx = LocalContext.current
    var planErr by remember { mutableStateOf("") }
    // Runs once while the dialog stays open. A success clears any earlier error.
    LaunchedEffect(Unit) { val r = withContext(Dispatchers.IO) { runCatching { fetchPlanUsage(ProviderSettings(ctx)) } }; r.onSuccess { lastPlanUsage = it; planErr = "" }.onFailure { planErr = it.message.orEmpty() } }
    // The cached usage summary, split into its comma-separated parts.
    // Blank parts are dropped, so stray separators add no empty entries.
    val parts = lastPlanUsage.removePrefix("Usage:")
        .split(", ").map { it.trim() }.filter { it.isNotBlank() }
    // Prefer the windows read into the cached limits; when they are missing, fall back to the summary's parts.
    val session = limitOf(lastLimits, "five_hour") ?: contextPanelAfter(parts, "Session") ?: contextPanelAfter(parts, "5-hour")
    val weekly = limitOf(lastLimits, "seven_day") ?: contextPanelAfter(parts, "Weekly")

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(tr("Close")) } },
        text = {
            Column {
                UsageHeading("Context window remaining", first = true)
                // Zero stands for "no record", because a chat without an entry reads as 0.
                if (used == 0L) {
                    UsageNote(tr("Not known yet: it shows once Claude has answered in this chat."))
                } else {
                    // Clamped so a chat past its window still draws a full bar rather than
                    // overflowing. For example, 150000 used of 200000 gives 0.75, shown as 75%.
                    val fill = (used.toFloat() / size).coerceIn(0f, 1f)
                    Text("${tokensText(used)} / ${tokensText(size)} (${(fill * 100).toInt()}%)", fontSize = 14.sp)
                    UsageBar(fill)
                    // Room is measured to the compaction threshold, not the full window. For
                    // example, a 200000 window gives a threshold of 192400, so 150000 used leaves
                    // 42400.
                    val left = threshold - used
                    // Zero or less means the threshold is already reached.
                    UsageNote(if (left > 0L) "${tokensText(left)} ${tr("until auto-compact")}" else tr("Claude will compact this chat on its next turn"))
                }
                UsageHeading("Hourly window remaining")
                LimitLine(session, planErr)
                UsageHeading("Weekly window remaining")
                LimitLine(weekly, planErr)
            }
        })
}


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
    j.optJSONObject("limits")?.let { lastLimits = it }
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


// Card for one PC file entry: the file name, a status line, and a button that starts the download.
@Composable
fun PcFileCard(vm: ChatViewModel, name: String, chat: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on name, so a card reused for another entry starts with an empty status; empty means
    // no status line is drawn.
    var state by remember(name) { mutableStateOf("") }
    // Keeps only the text after the last ':', so "pc:docs/a.txt" shows as "docs/a.txt"; a name
    // without ':' is used whole.
    val file = name.substringAfterLast(':')
    Row(
        Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Text("📄", fontSize = 18.sp); Spacer(Modifier.width(8.dp))
        // Weight gives the column only the width left beside the icon and button, so a long name
        // ellipsizes on one line instead of pushing the button off the card.
        Column(Modifier.weight(1f)) {
            androidx.compose.material3.Text(file, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (state.isNotEmpty()) Text(state, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        TextButton(onClick = {
            state = tr("Downloading…")
            scope.launch { pcFileDownload(ctx, file, vm, name, chat) { state = it } }
        }) { Text(tr("Download")) }
    }
}

/** Fetches a file the PC chat names and keeps it in the phone's Downloads; [onState] hears how it went. */
suspend fun pcFileDownload(ctx: Context, file: String, vm: ChatViewModel, name: String, chat: String, onState: (String) -> Unit) {
    val r = withContext(Dispatchers.IO) { runCatching { saveToPhoneDownloads(ctx, file, fetchPcFile(vm.settings, name, chat)) } }
    onState(if (r.isSuccess) tr("Saved to Downloads") else r.exceptionOrNull()?.message ?: tr("Couldn't download it"))
}

private fun safeBtn(prefix: String, file: String): String {
    // Buttons carry only a short quoted `<prefix>:700` token; the file name itself
    // is never embedded in the message.
    return "\"$prefix:700\""
}


fun startCursorDesktopChat(s: ProviderSettings, url: String, text: String): Unit {
    val c = (URL(s.baseForPc(url) + "/ember/claude/new").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true; connectTimeout = 20_000; readTimeout = 90_000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer " + s.keyForPc(url))
        emberDevice(s, url)
    }
    c.outputStream.use { it.write(JSONObject().put("text", text).put("app", "cursor").toString().toByteArray()) }
    val code = c.responseCode
    if (code !in 200..299) {
        val err = c.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).readText() }.orEmpty()
        // Any body that isn't {"error":{"message":…}}, including an empty one, yields null here.
        val serverMessage = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
        // A 404 means the desktop app lacks this endpoint.
        throw Exception(serverMessage ?: if (c.responseCode == 404) {
            "Update Ember Desktop on that computer to start Cursor chats from here"
        } else {
            "Error ${c.responseCode}"
        })
    }
}
/**
 * A limit row: (percentText, detailText). Detail names the reset time while it is still ahead,
 * otherwise it is empty.
 */
fun limitOf(limits: JSONObject?, window: String): Pair<String, String>? {
    val o = limits?.optJSONObject(window) ?: return null
    // resets_at is in seconds; e.g. 1_700_000_000 becomes 1_700_000_000_000 ms.
    val resetMs = o.optLong("resets_at", 0L) * 1000
    val now = System.currentTimeMillis()
    // Once the reset time has passed the window has rolled over and usage counts as zero;
    // otherwise the reported figure is used, and the row is omitted when there is none.
    var used = 0
    // A missing resets_at gives 0, which falls outside 1..now, so the reported figure is used just
    // as when the reset is still ahead.
    if (resetMs !in 1L..now) {
        if (o.isNull("used")) return null
        used = o.optInt("used")
    }
    val pct = "$used%"
    // Date/time when it resets (shows the day once it's further out), e.g. "Resets 9:30 PM".
    val detail = if (resetMs > now) "${tr("Resets")} ${resetTime(resetMs)}" else ""
    return pct to detail
}

private fun resetTime(ms: Long): String {
    var out = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
    // 20 hours is 72_000_000 ms; resets at least that far out get a weekday prefix.
    if (ms - System.currentTimeMillis() >= 20 * 3_600_000L) {
        out = SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms)) + " " + out
    }
    return out
}


/** Fetch the folders under [path] on the PC, with its parent and the currently chosen folder. */
@Throws(Exception::class)
internal fun fetchPcFolders(s: ProviderSettings, path: String): PcFolders {
    // The path is URL-encoded so that spaces, '&' and '#' survive in the query string.
    val c = URL(s.desktopBase() + "/ember/cli/folders?path=" + java.net.URLEncoder.encode(path, "UTF-8"))
        .openConnection() as HttpURLConnection
    c.connectTimeout = 20000; c.readTimeout = 30000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    if (c.responseCode !in 200..299) {
        val t = c.errorStream?.reader()?.readText().orEmpty()
        // The message comes from {"error":{"message":...}}. If the body is empty or not in that
        // shape, a generic fallback is used.
        val msg = runCatching { org.json.JSONObject(t).getJSONObject("error").getString("message") }.getOrNull()
            ?: (if (c.responseCode == 404) "Update Ember Desktop on your PC to pick a folder" else "Error ${c.responseCode}")
        throw Exception(msg)
    }
    val o = org.json.JSONObject(c.inputStream.reader().readText())
    // A missing "folders" array gives an empty list rather than an error.
    val arr = o.optJSONArray("folders") ?: org.json.JSONArray()
    val folders = (0 until arr.length()).map {
        val f = arr.getJSONObject(it)
        PcFolder(f.optString("name"), f.optString("path"))
    }
    return PcFolders(o.optString("path"), o.optString("parent"), folders, o.optString("chosen"))
}

/** Tell PC Ember which folder to use. */
@Throws(Exception::class)
internal fun choosePcFolder(s: ProviderSettings, path: String) {
    val c = URL(s.desktopBase() + "/ember/cli/folder").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.connectTimeout = 20000; c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    // The body must be written before responseCode is read, since reading it sends the request.
    c.outputStream.use { it.write(org.json.JSONObject().put("path", path).toString().toByteArray()) }
    if (c.responseCode !in 200..299) {
        val t = c.errorStream?.reader()?.readText().orEmpty()
        val msg = runCatching { org.json.JSONObject(t).getJSONObject("error").getString("message") }.getOrNull()
            ?: "Error ${c.responseCode}"
        throw Exception(msg)
    }
}

private fun ProviderSettings.accountsPc(pcUrl: String?, path: String): HttpURLConnection {
    // A null pcUrl uses the connected PC's address and key. Otherwise the named PC's own key is
    // used.
    val base = if (pcUrl == null) desktopBase() else baseForPc(pcUrl)
    val key = if (pcUrl == null) desktopKey() else keyForPc(pcUrl)
    val c = URL(base + path).openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Bearer $key")
    c.emberDevice(this, pcUrl)
    return c
}

private fun readAccounts(c: HttpURLConnection): ClaudeAccounts {
    val body = if (c.responseCode in 200..299) {
        c.inputStream.bufferedReader().readText()
    } else {
        val errorText = c.errorStream?.bufferedReader()?.readText().orEmpty()
        // A 404 always gives the update hint, even if the body carries an error message.
        if (c.responseCode == 404) {
            throw Exception(tr("Update Ember on this computer to see its Claude accounts."))
        }
        val apiMessage = runCatching {
            JSONObject(errorText).getJSONObject("error").getString("message")
        }.getOrNull()
        throw Exception(apiMessage ?: "Error ${c.responseCode}")
    }
    val json = JSONObject(body)
    val accounts = json.optJSONArray("accounts") ?: JSONArray()
    val list = buildList {
        for (i in 0 until accounts.length()) {
            val a = accounts.getJSONObject(i)
            add(ClaudeAccount(a.optString("id"), a.optString("name"), a.optBoolean("signedIn"), a.optInt("chats")))
        }
    }
    val picked = json.optJSONArray("picked")?.let { p -> List(p.length()) { p.optString(it) } } ?: emptyList()
    return ClaudeAccounts(list, json.optString("chosen"), picked)
}

/**
 * All Claude accounts on a PC. `pc` null asks the PC Ember is connected to;
 * a specific PC asks that one while connected to any PC.
 */
internal fun fetchClaudeAccounts(s: ProviderSettings, pc: String?): ClaudeAccounts =
    readAccounts(s.accountsPc(pc, "/ember/claude/accounts").also {
        // Timeouts must be set before readAccounts reads responseCode, which is what sends the
        // request.
        it.connectTimeout = 20000; it.readTimeout = 30000
    })

/**
 * A compact line of live VRAM/RAM stats from PC Ember's /stats, or null when
 * the request fails or there is nothing to show.
 */
internal fun fetchPcStats(s: ProviderSettings): String? = runCatching {
    val c = URL(s.desktopBase() + "/ember/stats").openConnection() as HttpURLConnection
    c.connectTimeout = 8000
    c.readTimeout = 8000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    c.emberDevice(s)
    // Failures return null rather than throwing, because stats are optional display.
    if (c.responseCode !in 200..299) return@runCatching null
    val o = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    fun part(label: String, used: String, total: String): String? =
        if (o.isNull(used) || o.isNull(total)) null
        else "$label ${Math.round(o.getDouble(used))}/${Math.round(o.getDouble(total))} GB"
    // If both pairs are null the joined string is empty, which turns into null so that no stats
    // line is shown.
    listOfNotNull(
        part("VRAM", "vram_used", "vram_total"),
        part("RAM", "ram_used", "ram_total"),
    ).joinToString(" · ").ifBlank { null }
}.getOrNull()

/** Saved PCs. */
internal fun claudeDesktopPcs(s: ProviderSettings): List<ProviderSettings.SavedPc> = s.savedPcs()

/** Live per-PC stats in the same display shape as PC Ember's own stats endpoint. */
internal fun fetchStatsFor(s: ProviderSettings, pc: ProviderSettings.SavedPc): String? = runCatching {
    // CLI PCs report raw byte counts per GPU on /ember/media/status. Other PCs report GB figures
    // on /ember/stats that only need rounding.
    val isCli = pc.kind.contains("Ember CLI")
    val c = URL(s.baseForPc(pc.url) + if (isCli) "/ember/media/status" else "/ember/stats")
        .openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 15000
    c.setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
    c.emberDevice(s, pc.url)
    if (c.responseCode !in 200..299) return@runCatching null
    val o = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    fun statsPart(label: String, used: String, total: String): String? =
        if (!o.isNull(used) && !o.isNull(total))
            "$label ${Math.round(o.getDouble(used))}/${Math.round(o.getDouble(total))} GB"
        else null
    // Bytes to whole GiB.
    fun Long.toGb(): Long = Math.round(this / 1_073_741_824.0)
    if (!isCli) {
        // A unified machine gets one line from the RAM fields, and any VRAM fields are ignored.
        if (o.optBoolean("unified")) {
            return@runCatching statsPart("Unified", "ram_used", "ram_total")
        }
        return@runCatching listOfNotNull(
            statsPart("VRAM", "vram_used", "vram_total"),
            statsPart("RAM", "ram_used", "ram_total"),
        ).joinToString(" · ").ifBlank { null }
    }
    val parts = mutableListOf<String>()
    val gpus = o.optJSONArray("gpus")
    var anyShared = false
    for (i in 0 until (gpus?.length() ?: 0)) {
        val gpu = gpus?.optJSONObject(i) ?: continue
        // A GPU without a "total" counts as shared: it adds no VRAM part, and the RAM line is
        // labelled "Unified" instead.
        val shared = gpu.optBoolean("shared") || gpu.isNull("total")
        if (shared) anyShared = true
        else parts.add("VRAM ${gpu.optLong("used").toGb()}/${gpu.optLong("total").toGb()} GB")
    }
    // This runs after the GPU loop so that anyShared is final when the label is chosen.
    o.optJSONObject("ram")?.let {
        val label = if (anyShared) "Unified" else "RAM"
        parts.add("$label ${it.optLong("used").toGb()}/${it.optLong("total").toGb()} GB")
    }
    parts.joinToString(" · ").ifBlank { null }
}.getOrNull()

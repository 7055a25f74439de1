package com.pelnono.chat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Model each PC chat last reported, by title. */
val pcModels = java.util.concurrent.ConcurrentHashMap<String, String>()
private val waitingForPc: SnapshotStateList<String> = mutableStateListOf() // titles of chats whose messages wait for the PC
private val pcContext = java.util.concurrent.ConcurrentHashMap<String, Long>() // context size the PC last reported, by title
private val pcLiveTokens = java.util.concurrent.ConcurrentHashMap<String, Long>() // tokens of the turn now running on the PC, by title
private val pcDoing = java.util.concurrent.ConcurrentHashMap<String, String>() // what the agent on the PC is doing now, by title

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
            names = names(o), details = details(o), sizes = sizes(o), at = whenSaid(o.optString("at")), model = o.optString("model")).also { m -> m.choices = picks(o) }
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
            if (id.isNotBlank() && msg.contains("know the model", true)) post(s, title, text, images, docs = docs, msgId = msgId, selectedModel = use)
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
        pcId.startsWith("cursor:") -> vm.openCursorModel().cursorLabel()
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

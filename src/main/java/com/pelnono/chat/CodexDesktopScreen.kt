/*
 * Turns a flat snapshot of on-screen nodes, fetched from the PC, into a chat list, a transcript
 * and any pending question, and sends actions back against a chosen node. fetchCodexScreen GETs
 * the screen through codexCall, and readCodex parses its nodes using the left, top and height
 * geometry in each node's raw JSON. codexAct echoes a node's id, role, text and bounds with the
 * screen's window and context, so the action refers to the screen that was read. codexCall handles
 * auth, device headers and error mapping for both requests.
 */
package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Codex Desktop: read the app's screen through Ember Desktop
// (GET /ember/gpt/screen) and perform actions on it (POST /ember/gpt/action).

private val CODEX_CHROME = setOf(
    "Skip to content", "Back", "Forward", "Hide sidebar", "Show sidebar",
    "File", "Edit", "View", "Help", "Home", "Images", "Scheduled", "Library",
    "Plugins", "Explore", "Update available", "Open profile menu", "Search",
    "Pinned", "Projects", "Recents", "Chat actions", "Unpin chat", "Pin chat",
    "Pinned options", "Chat sidebar options", "Filter chats and work",
    "Project sidebar options", "Add new project", "Copy", "Copy message",
    "Edit message", "Rate response", "Fork chat from here", "User attachment",
    "Toggle summary", "New tab", "Add files and more", "Change permissions",
    "Dictate", "Start voice chat", "Minimize", "Maximize", "Restore", "Close",
)
/**
 * Matches timestamps such as "9:41", "Yesterday 14:05" or "3:07 PM", which the transcript loop
 * skips.
 */
private val CODEX_TIME =
    Regex("^((Yesterday|Today|Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday)\\s)?\\d{1,2}:\\d{2}( ?[AP]M)?$")
/**
 * Status lines matching this close the current turn and are recorded as separate "step" turns.
 */
private val CODEX_DOING =
    Regex("^(Thinking|Working|Working for .+|Thought for .+|Searching.*|Reading.*)$")

/**
 * optInt yields 0 when the key is missing, so a node without geometry sits at left 0 and top 0.
 */
private fun CodexNode.rawInt(key: String): Int =
    raw.optInt(key)

/** Derive chats + the open conversation from the flat node snapshot. */
fun readCodex(nodes: List<CodexNode>): CodexView {
    val edit = nodes.firstOrNull { it.role == "edit" }
    val said = nodes.filter { it.text.endsWith(" said:") || it.text == "You said:" }
    // The edge is the leftmost speaker label, or else the composer's left, minus 40. Labels at
    // left 400 give an edge of 360, and buttons left of 360 count as sidebar. With neither
    // present, nearly every node falls left of the edge and the region comes out empty.
    val transcriptEdge = (said.minOfOrNull { it.rawInt("left") }
        ?: edit?.rawInt("left") ?: Int.MAX_VALUE) - 40
    // Nodes at or below the composer's top are left out of the transcript region.
    val composerTop = edit?.rawInt("top") ?: Int.MAX_VALUE

    val sidebar = nodes.filter { it.role == "button" && it.rawInt("left") < transcriptEdge }
    val counts = sidebar.groupingBy { it.text.removePrefix("Unread") }.eachCount()
    // A sidebar button counts as a chat only if its text, less an "Unread" marker, occurs at least
    // twice among sidebar buttons.
    val chats = sidebar.filter { n ->
        n.text !in CODEX_CHROME && (counts[n.text.removePrefix("Unread")] ?: 0) >= 2 && n.text != "New chat" &&
            listOf("Project actions", "Start new chat in", "Switch mode", "View activity")
                .none { n.text.startsWith(it) }
    }.distinctBy { it.text }

    val region = nodes.filter {
        it.rawInt("left") >= transcriptEdge && it.rawInt("top") < composerTop && it.role != "edit"
    }.sortedWith(compareBy({ it.rawInt("top") }, { it.rawInt("left") }))

    var title = ""
    val turns = mutableListOf<CodexTurn>()
    var who: String? = null
    val buf = StringBuilder()
    var lastText: CodexNode? = null
    // A turn is emitted only when text is buffered and a speaker is known, and clearing lastText
    // stops the next text from joining onto an earlier line.
    fun flush() {
        if (buf.isNotBlank() && who != null) turns += CodexTurn(who!!, buf.toString().trim())
        buf.clear(); lastText = null
    }
    for (n in region) {
        val t = n.text.trim()
        if (t.isEmpty() || t in CODEX_CHROME || t == "Latest response" ||
            CODEX_TIME.matches(t) || t.startsWith("Project:")) continue
        // Branch order matters: "You said:" must be tested before the general " said:" case, which
        // it would also match, and other buttons are dropped before the title check.
        when {
            t == "You said:" -> { flush(); who = "you" }
            t.endsWith(" said:") -> { flush(); who = "codex" }
            n.role == "button" && t.startsWith("Worked for") ->
                { flush(); turns += CodexTurn("step", t) }
            CODEX_DOING.matches(t) -> { flush(); turns += CodexTurn("step", t) }
            n.role == "button" && t.startsWith("Generated image") ->
                { if (buf.isNotEmpty()) buf.append("\n"); buf.append("🖼 ").append(t) }
            n.role == "button" -> {}
            // The first non-button text seen before any speaker label becomes the title.
            who == null && title.isEmpty() -> title = t
            n.role == "text" && who != null -> {
                val prev = lastText
                // A line continues the previous one when the vertical gap is under 6. Previous top
                // 100 and height 20 with next top 124 gives a gap of 4, joined by a space. Next
                // top 130 gives 10, a new paragraph.
                val continues = prev != null &&
                    (n.rawInt("top") - (prev.rawInt("top") + prev.rawInt("height"))) < 6
                if (buf.isNotEmpty()) buf.append(if (continues) " " else "\n\n")
                buf.append(t); lastText = n
            }
        }
    }
    flush()

    // Only nodes after the last "Latest response" marker are searched for a question, and buttons
    // count as options only when some question line exists.
    val latest = region.indexOfLast { it.text == "Latest response" }
    val after = if (latest >= 0) region.drop(latest + 1) else emptyList()
    val questionLines = after.filter { it.role == "text" && it.text.endsWith("?") }
    val question = questionLines.joinToString("\n") { it.text }
    val options = if (question.isEmpty()) emptyList() else
        after.filter {
            it.role == "button" && it.text !in CODEX_CHROME &&
                it.text != "Scroll to bottom" && !it.text.startsWith("Jump to")
        }
    return CodexView(title, chats, turns, question, options)
}

/** Call the PC's gpt endpoints; POSTs [body] when given. */
fun codexCall(s: ProviderSettings, path: String, body: JSONObject?): JSONObject {
    // The request stays a GET unless a body is given.
    val conn = URL(s.desktopBase() + path).openConnection() as HttpURLConnection
    conn.connectTimeout = 20_000; conn.readTimeout = 60_000
    conn.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(conn, s)
    if (body != null) {
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val ok = conn.responseCode in 200..299
    // On failure the error stream may be null, which leaves the text empty.
    val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
    // A body that is not JSON becomes null: a success then returns an empty object, and a failure
    // falls back to a status-based message.
    val json = runCatching { JSONObject(text) }.getOrNull()
    if (!ok) {
        val msg = json?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: if (conn.responseCode == 404) "Update Ember Desktop on your PC to use Codex Desktop."
            else "Error ${conn.responseCode}"
        throw Exception(msg)
    }
    return json ?: JSONObject()
}

fun fetchCodexScreen(s: ProviderSettings): CodexScreen {
    val j = codexCall(s, "/ember/gpt/screen", null)
    val arr = j.optJSONArray("nodes")
    return CodexScreen(j.optString("window"), j.optString("context"),
        List(arr?.length() ?: 0) { CodexNode(arr!!.getJSONObject(it)) })
}

fun codexAct(
    s: ProviderSettings, screen: CodexScreen, node: CodexNode, action: String,
    input: String = "", images: List<String> = emptyList(),
) {
    val body = JSONObject().put("window", screen.window)
        .put("context", screen.context).put("action", action)
    // JSONObject.get throws when a key is absent, so a node missing any of these fields aborts the
    // action.
    listOf("id", "role", "text", "left", "top", "width", "height").forEach {
        body.put(it, node.raw.get(it))
    }
    if (input.isNotEmpty()) body.put("input", input)
    if (images.isNotEmpty()) {
        body.put("images", JSONArray(
            images.map { "data:${Images.mimeOf(it)};base64,$it" }))
    }
    codexCall(s, "/ember/gpt/action", body)
}

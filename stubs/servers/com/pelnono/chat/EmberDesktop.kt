// Stand-in for Ember Desktop, the companion program on the user's PC that drives Claude there, for
// the tests and for trying the app on loopback (main() below; see the README). It keeps everything in
// memory: chats with their messages, the send queue, Claude accounts, folders, devices, pictures and
// uploaded files, browser tasks and commands waiting for approval. Every call needs "Authorization: Bearer <key>"
// and (but for /models, Ollama's controls and a turn for one of the PC's models) the X-Ember-Device tag;
// with a pairing code set, a device must pair (POST /ember/pair) and send the token it got as
// X-Ember-Device-Token. Its "agent" answers a turn from what was sent: the words,
// the pictures (with their size) and the files. Paths are matched after "/ember/" (or ending in
// "/chat/completions" or "/models"), whatever base the app puts before them. It also keeps Codex
// CLI's chats and the Codex app's (driven through its screen), the machine the monitor reads, and,
// as the Ember CLI does, ComfyUI behind /ember/media/tool/{port}/ (a ComfyStandIn). Its ChatGPT draws
// what a turn asks it to.
package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class EmberDesktop(val key: String, private val pairCode: String? = null, port: Int = 0, val kind: String = "Ember Desktop") : AutoCloseable {
    class Turn(val role: String, val text: String, val images: List<String> = emptyList(), val at: Long = System.currentTimeMillis())
    class Chat(val id: String, var title: String, var account: String) {
        val turns = mutableListOf<Turn>()
        var status = "Idle"
        var lastActivity = System.currentTimeMillis()
        /** The answer the agent is still writing, and when it lands. */
        var owed: String? = null
        var owedAt = 0L
        var question = ""
        var choices = emptyList<String>()
        /** The model the chat runs: a Codex CLI chat's, or the one a turn named. */
        var model = ""
    }
    class Queued(val id: String, val chat: Chat, val text: String, val images: List<String>)
    class BrowserJob(val id: String, val goal: String, val sites: List<String>) { var allowed: Boolean? = null }
    /** A command Claude waits to have approved. */
    class Approval(val id: String, val what: String, val detail: String) { var allowed: Boolean? = null }
    class Device(val id: String, var name: String, var lastSeen: Long, var token: String = "")
    /** A picture the PC wants the phone to draw, and what came back: the picture (base64) or why there is none. */
    class WantedPicture(val id: String, val prompt: String) { var image: String? = null; var error: String? = null }
    /** The machine as its monitor reads it: GPU (busy %), memory and disk in GB, OS and CPU. */
    class Machine(var gpu: String = "Stand-in GPU", var gpuBusy: Double = 37.0, var vramUsed: Double = 6.0, var vramTotal: Double = 24.0,
        var ramUsed: Double = 20.0, var ramTotal: Double = 64.0, var diskUsed: Double = 700.0, var diskTotal: Double = 2000.0,
        var os: String = "Linux", var cpu: String = "Stand-in CPU")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** The base the app is given as the PC's address. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"
    val chats = mutableListOf<Chat>()
    val queue = mutableListOf<Queued>()
    val pictures = mutableMapOf<String, ByteArray>()
    val files = mutableMapOf<String, ByteArray>()
    private val uploads = mutableMapOf<String, ByteArrayOutputStream>()
    val devices = mutableMapOf<String, Device>()
    val browserJobs = mutableListOf<BrowserJob>()
    val approvals = mutableListOf<Approval>()
    val wantedPictures = mutableListOf<WantedPicture>()
    val accounts = mutableListOf("Home", "Work")
    var chosenAccount = "Home"
    val pickedAccounts = mutableListOf<String>()
    /** Folders under each folder, for Ember CLI's folder picker. */
    val folders = mutableMapOf("/home" to listOf("/home/code", "/home/notes"), "/home/code" to listOf("/home/code/ember"))
    var chosenFolder = "/home"
    /** How long the agent takes over an answer; until then the chat is "Working". */
    var answerAfterMs = 0L
    /** What its hello says it has, the models its /models lists, and Ollama's models. */
    val has = mutableListOf("claude-desktop", "claude-cli")
    val models = mutableListOf<String>()
    val ollama = mutableListOf<String>()
    /** Whether Ollama runs there, and the models it has loaded. */
    var ollamaRunning = true
    val ollamaLoaded = mutableSetOf<String>()
    /** The saved PCs the phone last told it about. */
    val toldPcs = mutableListOf<JSONObject>()
    val machine = Machine()
    /** Codex CLI's chats; the Codex app's chats, the one on its screen and what was done there ("click …", "send …"). */
    val codexChats = mutableListOf<Chat>()
    val codexApp = mutableListOf<Chat>()
    var codexShown: Chat? = null
    val codexActions = mutableListOf<String>()
    private val comfyOnce = lazy { ComfyStandIn(key, port = null) }
    val comfy by comfyOnce

    init {
        server.createContext("/") { ex -> runCatching { synchronized(this) { answer(ex) } }.onFailure { send(ex, 500, error(it.toString())) }; ex.close() }
        server.start()
    }

    fun chat(title: String, vararg turns: Pair<String, String>, into: MutableList<Chat> = chats, id: String = UUID.randomUUID().toString()): Chat = Chat(id, title, chosenAccount).also { c ->
        turns.forEach { (role, text) -> c.turns += Turn(role, text) }
        into += c
    }

    /** The PC asks the phone to draw [prompt]. */
    fun wantPicture(prompt: String) = WantedPicture(UUID.randomUUID().toString(), prompt).also { wantedPictures += it }

    /** The models its /models lists: those it was given, and Claude CLI's when it has Claude CLI. */
    fun served(): List<String> = (models + if ("claude-cli" in has) listOf("opus", "sonnet", "haiku", "fable").map { "claude-cli/$it" } else emptyList()).distinct()

    /** The agent stops to ask [question]; the app shows [choices] as buttons. */
    fun ask(c: Chat, question: String, vararg choices: String) { c.question = question; c.choices = choices.toList() }

    /** What the agent answers to a turn of [text] with [images] and [docs]. */
    fun replyTo(text: String, images: List<ByteArray>, docs: List<String>): String = buildList {
        if (text.isNotBlank()) add("You said “${text.trim()}”")
        images.forEach { b -> ImageIO.read(b.inputStream())?.let { add("a ${it.width}×${it.height} picture") } ?: add("a picture I can't read") }
        docs.forEach { add("the file $it") }
    }.joinToString(", ").ifEmpty { "Nothing came" } + "."

    /** What its ChatGPT draws for [prompt]: a picture in a colour taken from the words, as base64 PNG. */
    fun draw(prompt: String): String {
        val img = BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(prompt.hashCode() and 0xFFFFFF); fillRect(0, 0, 24, 24); dispose() }
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val route = if (path.endsWith("/chat/completions")) "chat/completions" else if (path.endsWith("/models")) "models" else path.substringAfter("/ember/", "")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw by lazy { ex.requestBody.readBytes() }
        val body by lazy { if (ex.requestMethod == "POST" && route != "upload") runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject()) else JSONObject() }
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return send(ex, 401, error("Wrong access code for this PC"))
        // The OpenAI-compatible model list asks for the access code alone.
        if (route == "models") return send(ex, 200, JSONObject().put("data", JSONArray(served().map { JSONObject().put("id", it).put("name", it) })))
        // So do Ollama's controls, and a turn for one of the PC's models (any but a Claude chat's), streamed back.
        when {
            route == "ollama/start" || route == "ollama/stop" -> {
                ollamaRunning = route == "ollama/start"
                if (!ollamaRunning) ollamaLoaded.clear()
                return send(ex, 200, JSONObject().put("running", ollamaRunning).put("note", if (ollamaRunning) "Ollama started." else "Ollama stopped."))
            }
            route == "ollama/ps" -> return send(ex, 200, JSONObject().put("models", JSONArray(ollamaLoaded.map { JSONObject().put("name", it) })))
            route == "ollama/load" -> {
                if (!ollamaRunning) return send(ex, 502, error("Ollama isn't running"))
                if (body.getBoolean("on")) ollamaLoaded += body.getString("model") else ollamaLoaded -= body.getString("model")
                return send(ex, 200, JSONObject())
            }
            route == "chat/completions" && !body.getString("model").startsWith("claude-desktop") -> return modelTurn(ex, body)
        }
        val deviceId = ex.requestHeaders.getFirst("X-Ember-Device").orEmpty()
        if (deviceId.isBlank()) return send(ex, 401, error("Which device is this? Update Ember on your phone"))
        val device = devices.getOrPut(deviceId) { Device(deviceId, "", 0) }
        device.name = ex.requestHeaders.getFirst("X-Ember-Device-Name").orEmpty(); device.lastSeen = System.currentTimeMillis()
        if (route == "pair") {
            if (body.optString("code") != pairCode) return send(ex, 403, error("That code isn't the one Ember Desktop shows"))
            device.token = UUID.randomUUID().toString()
            return send(ex, 200, JSONObject().put("token", device.token))
        }
        if (pairCode != null && (device.token.isBlank() || ex.requestHeaders.getFirst("X-Ember-Device-Token") != device.token))
            return send(ex, 403, error("This device isn't verified on this PC yet"))
        if (route.startsWith("media/tool/")) return comfy.answer(ex)
        (chats + codexChats + codexApp).forEach(::land)
        fun chatOf(ref: String, among: List<Chat> = chats) = among.firstOrNull { it.id == ref } ?: among.firstOrNull { it.title == ref }
        when (route) {
            "media/hello" -> send(ex, 200, JSONObject().put("name", "Stand-in PC").put("kind", kind).put("version", "0").put("has", JSONArray(has)))
            "ollama" -> send(ex, 200, JSONObject().put("models", JSONArray(ollama)).put("running", ollamaRunning))
            "pcs" -> { toldPcs.clear(); body.getJSONArray("pcs").let { a -> (0 until a.length()).forEach { toldPcs += a.getJSONObject(it) } }; send(ex, 200, JSONObject()) }
            "stats" -> machine.run { send(ex, 200, JSONObject().put("gpu_name", gpu).put("gpu_util", gpuBusy).put("vram_used", vramUsed).put("vram_total", vramTotal)
                .put("ram_used", ramUsed).put("ram_total", ramTotal).put("disk_used", diskUsed).put("disk_total", diskTotal).put("os", os).put("cpu_name", cpu)) }
            "media/status" -> machine.run {
                fun bytes(gb: Double) = (gb * (1L shl 30)).toLong()
                send(ex, 200, JSONObject().put("gpus", JSONArray().put(JSONObject().put("name", gpu).put("busy", gpuBusy).put("used", bytes(vramUsed)).put("total", bytes(vramTotal))))
                    .put("ram", JSONObject().put("used", bytes(ramUsed)).put("total", bytes(ramTotal))).put("disk", JSONObject().put("used", bytes(diskUsed)).put("total", bytes(diskTotal)))
                    .put("os", os).put("cpu_name", cpu))
            }
            "media/start-comfy" -> { comfy.port = q.getValue("port").toInt(); send(ex, 200, JSONObject()) }
            "codex/chats" -> send(ex, 200, JSONObject().put("chats", JSONArray(codexChats.map { c ->
                JSONObject().put("title", c.title).put("running", c.owed != null).put("updated_at", java.time.Instant.ofEpochMilli(c.lastActivity).toString()).put("id", c.id)
            })))
            "codex/history" -> {
                val c = chatOf(q["id"].orEmpty(), codexChats) ?: return send(ex, 404, error("No such Codex chat on this PC"))
                send(ex, 200, JSONObject().put("model", c.model).put("messages", JSONArray(c.turns.map { t ->
                    JSONObject().put("role", t.role).put("text", t.text).put("images", JSONArray(t.images)).put("model", if (t.role == "user") "" else c.model)
                })))
            }
            "codex/send" -> {
                val c = chatOf(body.getString("id"), codexChats) ?: return send(ex, 404, error("No such Codex chat on this PC"))
                c.model = body.getString("model")
                take(c, body.getString("text"), emptyList(), emptyList())
                send(ex, 200, JSONObject())
            }
            "codex/stop" -> {
                val c = chatOf(body.getString("id"), codexChats) ?: return send(ex, 404, error("No such Codex chat on this PC"))
                send(ex, 200, JSONObject().put("stopped", c.owed != null))
                c.owed = null; c.status = "Idle"
            }
            "codex-desktop/chats" -> send(ex, 200, JSONObject().put("chats", JSONArray(codexApp.map { JSONObject().put("title", it.title).put("project", "").put("when", it.lastActivity) })))
            "codex-desktop/history" -> {
                val c = chatOf(q["title"].orEmpty(), codexApp)
                send(ex, 200, JSONObject().put("working", c?.owed != null).put("messages", JSONArray(c?.turns.orEmpty().map { t ->
                    JSONObject().put("role", t.role).put("text", t.text).put("images", JSONArray(t.images))
                })))
            }
            "gpt/screen" -> send(ex, 200, JSONObject().put("window", "Codex").put("context", "codex-app").put("nodes", codexScreen()))
            "gpt/action" -> {
                val action = body.getString("action")
                codexActions += "$action " + body.optString("input").ifEmpty { body.getString("text") }
                val c = codexShown
                when {
                    action == "send" -> c?.let { take(it, body.getString("input"), body.optJSONArray("images")?.let { a -> (0 until a.length()).map { keep(a.getString(it)) } }.orEmpty(), emptyList()) }
                        ?: return send(ex, 409, error("No chat is open in Codex"))
                    body.getString("text") == "Stop" -> c?.apply { owed = null; status = "Idle" }
                    else -> codexShown = chatOf(body.getString("text"), codexApp) ?: return send(ex, 409, error("Nothing to click there"))
                }
                send(ex, 200, JSONObject())
            }
            "claude/chats" -> send(ex, 200, JSONObject().put("chats", JSONArray(
                chats.filter { pickedAccounts.isEmpty() || it.account in pickedAccounts }.map { c ->
                    JSONObject().put("title", c.title).put("status", c.status).put("lastActivity", c.lastActivity).put("id", c.id)
                        .put("model", c.model).put("brand", if (c.id.startsWith("cursor:")) "Cursor" else "Claude Desktop")
                })))
            "claude/history" -> {
                val c = chatOf(q["id"] ?: q["title"].orEmpty()) ?: return send(ex, 404, error("No such chat on this PC"))
                val after = q["after"]?.toIntOrNull() ?: 0
                send(ex, 200, JSONObject().put("total", c.turns.size).put("context", c.turns.sumOf { it.text.length }.toLong())
                    .put("doing", if (c.owed != null) "Writing" else "")
                    .put("messages", JSONArray(c.turns.drop(after).map { t ->
                        JSONObject().put("role", t.role).put("text", t.text).put("images", JSONArray(t.images))
                            .put("at", java.time.Instant.ofEpochMilli(t.at).toString())
                    })))
            }
            "chat/completions" -> {
                val model = body.getString("model")
                val c = chatOf(model.substringAfter('/')) ?: return send(ex, 404, error("No chat called ${model.substringAfter('/')} on this PC"))
                val (text, urls, docs) = parts(body.getJSONArray("messages").getJSONObject(0).get("content"))
                val images = urls.map(::keep)
                body.optString("ember_model").takeIf { it.isNotBlank() }?.let { c.model = it }
                if (body.optBoolean("ember_queue") && c.status == "Working") {
                    queue += Queued(body.getString("ember_msg_id"), c, text, images)
                    return send(ex, 200, JSONObject().put("ember_queued", true))
                }
                take(c, text, images, docs)
                send(ex, 200, JSONObject().put("ember_queued", false))
            }
            "claude/stop" -> {
                val c = chatOf(body.getString("chat")) ?: return send(ex, 404, error("No such chat on this PC"))
                c.owed = null; c.status = "Idle"
                send(ex, 200, JSONObject().put("stopped", true))
            }
            "claude/start" -> send(ex, 200, JSONObject())
            "claude/asking" -> {
                val c = chats.firstOrNull { it.choices.isNotEmpty() && (q["chat"].isNullOrBlank() || chatOf(q["chat"]!!) == it) }
                send(ex, 200, JSONObject().put("question", c?.question.orEmpty()).put("choices", JSONArray(c?.choices.orEmpty())).put("notices", JSONArray()))
            }
            "claude/answer" -> {
                val c = chatOf(body.getString("chat"))?.takeIf { body.getString("choice") in it.choices }
                    ?: return send(ex, 404, error("Nothing is asking that here"))
                c.question = ""; c.choices = emptyList()
                take(c, body.getString("choice"), emptyList(), emptyList())
                send(ex, 200, JSONObject())
            }
            "claude/rename" -> {
                val c = chatOf(body.getString("chat")) ?: return send(ex, 404, error("No such chat on this PC"))
                c.title = body.getString("name").trim()
                send(ex, 200, JSONObject())
            }
            "claude/new" -> {
                val text = body.getString("text")
                take(chat(text.lines().first().take(40)), text, emptyList(), emptyList())
                send(ex, 200, JSONObject())
            }
            "claude/cancel" -> { queue.removeAll { it.text == body.optString("text") }; send(ex, 200, JSONObject()) }
            "claude/picture" -> (pictures[q["name"]] ?: files[q["name"]])?.let { send(ex, 200, it) } ?: send(ex, 404, error("No such file"))
            "claude/usage" -> {
                val used = chats.sumOf { c -> c.turns.count { it.role == "user" } }
                send(ex, 200, JSONObject().put("label", "Usage: Session $used% used")
                    .put("limits", JSONObject().put("five_hour", JSONObject().put("used", used)).put("seven_day", JSONObject().put("used", used / 7))))
            }
            "queue" -> send(ex, 200, JSONObject().put("queued", JSONArray(queue.filter { chatOf(q["chat"].orEmpty()) == it.chat }.map { JSONObject().put("id", it.id) })))
            "queue/cancel" -> send(ex, 200, JSONObject().put("cancelled", queue.removeAll { it.id == body.getString("id") }))
            "queue/now" -> {
                val w = queue.firstOrNull { it.id == body.getString("id") }
                if (w != null) { queue.remove(w); take(w.chat, w.text, w.images, emptyList()) }
                send(ex, 200, JSONObject().put("sent", w != null))
            }
            "claude/accounts" -> {
                if (ex.requestMethod == "POST") {
                    val id = body.getString("id")
                    if (id !in accounts) accounts += id
                    if (body.optBoolean("choose")) chosenAccount = id
                    if (body.optBoolean("pick")) { if (id !in pickedAccounts) pickedAccounts += id } else pickedAccounts -= id
                }
                send(ex, 200, JSONObject().put("chosen", chosenAccount).put("picked", JSONArray(pickedAccounts)).put("accounts", JSONArray(accounts.map { a ->
                    JSONObject().put("id", a).put("name", a).put("signedIn", true).put("chats", chats.count { it.account == a })
                })))
            }
            "claude/accounts/chats" -> send(ex, 200, JSONObject().put("chats", JSONArray(chats.filter { it.account == q["account"] }.map {
                JSONObject().put("title", it.title).put("id", it.id).put("lastActivity", it.lastActivity)
            })))
            "claude/accounts/continue" -> {
                chatOf(body.getString("id"))?.account = body.getString("account")
                send(ex, 200, JSONObject())
            }
            "cli/folders" -> {
                val at = q["path"].orEmpty().ifBlank { chosenFolder }
                send(ex, 200, JSONObject().put("path", at).put("parent", at.substringBeforeLast('/', "")).put("chosen", chosenFolder)
                    .put("folders", JSONArray(folders[at].orEmpty().map { JSONObject().put("name", it.substringAfterLast('/')).put("path", it) })))
            }
            "cli/folder" -> { chosenFolder = body.getString("path"); send(ex, 200, JSONObject()) }
            "upload" -> {
                val into = uploads.getOrPut(q.getValue("id")) { ByteArrayOutputStream() }
                into.write(raw)
                if (into.size().toLong() < q.getValue("total").toLong()) return send(ex, 200, JSONObject().put("done", false))
                val saved = "/uploads/${q.getValue("name")}"
                files[saved] = uploads.remove(q.getValue("id"))!!.toByteArray()
                send(ex, 200, JSONObject().put("done", true).put("path", saved))
            }
            "transcribe" -> {
                val file = files[q["path"] ?: body.optString("path")] ?: return send(ex, 200, error("No such file to transcribe"))
                if (ex.requestMethod == "POST") send(ex, 200, JSONObject().put("state", "working").put("percent", 0))
                else send(ex, 200, JSONObject().put("state", "done").put("transcript", q["path"] + ".txt").put("text", String(file)))
            }
            "browser/pending" -> send(ex, 200, JSONObject().put("waiting", JSONArray(browserJobs.filter { it.allowed == null }.map { j ->
                JSONObject().put("id", j.id).put("goal", j.goal).put("scope", JSONObject().put("sites", JSONArray(j.sites)).put("actions", JSONArray(listOf("read"))))
            })))
            "browser/extension/approve" -> {
                browserJobs.firstOrNull { it.id == body.getString("job_id") }?.allowed = body.getBoolean("allow")
                send(ex, 200, JSONObject())
            }
            "approvals" -> send(ex, 200, JSONObject().put("waiting", JSONArray(approvals.filter { it.allowed == null }.map { a ->
                JSONObject().put("id", a.id).put("what", a.what).put("detail", a.detail)
            })))
            "approvals/answer" -> {
                approvals.firstOrNull { it.id == body.getString("id") }?.allowed = body.getBoolean("allow")
                send(ex, 200, JSONObject())
            }
            "devices" -> send(ex, 200, JSONObject().put("devices", JSONArray(devices.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("last_seen", it.lastSeen).put("this", it.id == deviceId)
            })))
            "devices/forget" -> { devices.remove(body.getString("id")); send(ex, 200, JSONObject()) }
            "pictures/wanted" -> send(ex, 200, JSONObject().put("wanted", JSONArray(wantedPictures.filter { it.image == null && it.error == null }.map {
                JSONObject().put("id", it.id).put("prompt", it.prompt).put("images", JSONArray())
            })))
            "pictures/done" -> {
                wantedPictures.firstOrNull { it.id == body.getString("id") }?.apply { image = body.optString("image").ifEmpty { null }; error = body.optString("error").ifEmpty { null } }
                send(ex, 200, JSONObject())
            }
            else -> send(ex, 404, error("Ember Desktop has no $route"))
        }
    }

    /** A turn for one of the PC's models, with the chat so far: the agent answers the last message, word by word as
     *  the PC streams it, and its ChatGPT, asked to draw, sends the picture. */
    private fun modelTurn(ex: HttpExchange, body: JSONObject) {
        val model = body.getString("model")
        if (model !in served() && model.removePrefix("ollama/") !in ollama && !model.startsWith("chatgpt/"))
            return send(ex, 404, error("This PC has no model $model"))
        val messages = body.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val (text, urls, docs) = parts(messages.last { it.getString("role") == "user" }.get("content"))
        val pieces = if (model.startsWith("chatgpt/") && "image generation tool" in text) listOf(JSONObject().put("ember_image", draw(text.substringAfter(": "))))
            else replyTo(text, urls.map { Base64.getDecoder().decode(it.substringAfter(",")) }, docs).split(Regex("(?<= )"))
                .map { JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", it)))) }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        send(ex, 200, (pieces.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n").toByteArray())
    }

    /** A message's content, words alone or a list of parts: its words, its pictures (data URLs) and its files' names. */
    private fun parts(content: Any): Triple<String, List<String>, List<String>> {
        if (content !is JSONArray) return Triple(content as? String ?: "", emptyList(), emptyList())
        val all = (0 until content.length()).map { content.getJSONObject(it) }
        fun of(type: String) = all.filter { it.optString("type") == type }
        return Triple(of("text").joinToString("\n") { it.getString("text") }, of("image_url").map { it.getJSONObject("image_url").getString("url") },
            of("file").map { it.getJSONObject("file").getString("filename") })
    }

    /** The agent takes a turn: it is written into the chat and the answer is owed. */
    private fun take(c: Chat, text: String, images: List<String>, docs: List<String>) {
        c.turns += Turn("user", text, images)
        c.owed = replyTo(text, images.map { pictures.getValue(it) }, docs)
        c.owedAt = System.currentTimeMillis() + answerAfterMs
        c.status = "Working"; c.lastActivity = System.currentTimeMillis()
        land(c)
    }

    /** An owed answer whose time has come lands, and the next queued turn is taken. */
    private fun land(c: Chat) {
        val owed = c.owed ?: return
        if (System.currentTimeMillis() < c.owedAt) return
        c.turns += Turn("assistant", owed)
        c.owed = null; c.status = "Idle"; c.lastActivity = System.currentTimeMillis()
        queue.firstOrNull { it.chat == c }?.let { queue.remove(it); take(c, it.text, it.images, emptyList()) }
    }

    /** Keeps a picture sent as a data URL; its name on the PC. */
    private fun keep(dataUrl: String) = "p${pictures.size + 1}.png".also { pictures[it] = Base64.getDecoder().decode(dataUrl.substringAfter(",")) }

    /** The Codex app's screen as the PC reads it: the chat rows down the left (each read twice, as the
     *  row and its link), the chat on screen with who said what, Stop while it works, and its box. */
    private fun codexScreen() = JSONArray().apply {
        fun node(id: String, role: String, text: String, left: Int, top: Int) =
            put(JSONObject().put("id", id).put("role", role).put("text", text).put("enabled", true).put("left", left).put("top", top).put("width", 300).put("height", 20))
        codexApp.forEachIndexed { i, c -> node("row$i", "button", c.title, 10, 100 + 40 * i); node("link$i", "button", c.title, 20, 100 + 40 * i) }
        codexShown?.let { c ->
            node("title", "text", c.title, 300, 20)
            c.turns.forEachIndexed { i, t -> node("said$i", "text", if (t.role == "user") "You said:" else "Codex said:", 320, 60 + 60 * i); node("turn$i", "text", t.text, 320, 80 + 60 * i) }
            if (c.owed != null) node("stop", "button", "Stop", 900, 900)
        }
        node("box", "edit", "", 320, 1000)
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    override fun close() { server.stop(0); if (comfyOnce.isInitialized()) comfy.close() }
}

/** Starts the stand-in on loopback: `EmberDesktopKt [port] [access code] [pairing code]`. */
fun main(args: Array<String>) {
    val desk = EmberDesktop(args.getOrElse(1) { "ember" }, args.getOrNull(2), args.getOrElse(0) { "8765" }.toInt())
    desk.chat("Hello from the stand-in", "user" to "Are you there?", "assistant" to "I am, on loopback.")
    println("Ember Desktop stand-in at ${desk.url} (access code ${desk.key}${args.getOrNull(2)?.let { ", pairing code $it" } ?: ""})")
}

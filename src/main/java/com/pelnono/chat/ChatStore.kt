package com.pelnono.chat

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat persistence: one JSON file per chat in filesDir/chats, images decoded to
 * real files at filesDir/chats/<chatId>/.
 */
object ChatStore {
    // Single writer so chat files never write concurrently.
    private val writer = Executors.newSingleThreadExecutor()
    /** Serialises chat-file reads and writes done by save and writeRaw. */
    private val fileLock = Any()

    /** `deletedMessages` of a chat as `id -> deletedAt`. A chat with no graveyard is an empty map. */
    private fun deletions(chat: JSONObject?): Map<String, Long> {
        val obj = chat?.optJSONObject("deletedMessages") ?: return emptyMap()
        return obj.keys().asSequence().associateWith { obj.optLong(it) }
    }

    /** The deletion identity of one saved message object, never of the shown copy. */
    private fun messageKey(m: JSONObject): String =
        ChatDeletions.key(m.optString("id"), m.optLong("time"), m.optString("text"))

    /** The chat file as it is on disk right now, not as the in-memory copy remembers it. */
    private fun readChat(ctx: Context, chatId: String): JSONObject? =
        runCatching { JSONObject(File(dir(ctx), "$chatId.json").readText()) }.getOrNull()

    private fun dir(ctx: Context) =
        File(ctx.filesDir, "chats").apply { mkdirs() }

    /** `name` resolved under `base`, or null when it would land anywhere else. */
    private fun inside(base: File, name: String): File? = runCatching {
        val f = File(base, name)
        if (f.canonicalPath.startsWith(base.canonicalPath + File.separator)) f else null
    }.getOrNull()

    /**
     * Write one chat. `shown` must be exactly what the user sees (including
     * error bubbles) so reopening restores the same conversation.
     */
    /**
     * `deleted` is passed explicitly because this function writes on a background
     * thread. Deletions live in the file, so a saver that does not carry the chat's
     * deletion set overwrites them.
     */
    fun save(
        ctx: Context,
        chatId: String,
        createdAt: Long,
        shown: List<SavedMsg>,
        customTitle: String = "",
        agents: List<String> = emptyList(),
        deleted: List<String> = emptyList(),
        account: String = "",
    ) {
        if (shown.none { it.role == "user" } &&
            customTitle.isBlank() &&
            deleted.isEmpty()
        ) return
        writer.execute {
            runCatching {
                // The check and the write happen inside one lock region, so an
                // empty chat is not recreated between the two.
                synchronized(fileLock) {
                    val existing = readChat(ctx, chatId)
                    if (existing == null &&
                        shown.none { it.role == "user" } &&
                        customTitle.isBlank()
                    ) return@runCatching
                    // `deleted` is this screen's view when the save began. The
                    // stamp on file is kept too, so union the two instead of
                    // trusting either one alone.
                    val existingDeleted = deletions(existing)
                    val now = System.currentTimeMillis()
                    val deletions = ChatDeletions.union(
                        existingDeleted,
                        ChatDeletions.stamp(
                            deleted,
                            now,
                            existing?.optLong("updatedAt") ?: 0L,
                        ),
                    )
                    val toWrite = shown.filter { it.id !in deletions }
            val imgDir = File(dir(ctx), chatId)
            val msgs = JSONArray()
            for (m in toWrite) {
                val imgs = JSONArray()
                m.images.forEachIndexed { i, b64 ->
                    val f = inside(imgDir, "${m.id}_$i.img") ?: return@forEachIndexed
                    if (!f.exists()) {
                        imgDir.mkdirs()
                        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                    }
                    imgs.put(f.name)
                }
                msgs.put(
                    JSONObject()
                        .put("id", m.id).put("role", m.role).put("text", m.text)
                        .put("time", m.time)
                        .put("model", m.model).put("error", m.error)
                        .put("images", imgs)
                        // Trust must survive reopening.
                        .put("searched", m.searched)
                        .put("notice", m.notice)
                        .put("step", m.step)
                        .put("details", JSONArray(m.details))
                        .put("sizes", JSONArray(m.sizes))
                        .put(
                            "sources",
                            JSONArray().apply {
                                for (s in m.sources)
                                    put(JSONObject().put("title", s.title).put("url", s.url))
                            },
                        ),
                )
            }
            val firstUser = toWrite.firstOrNull { it.role == "user" }
            // The model that gave the shown answer. Failed attempts may be newer,
            // but they are not the answer.
            val lastAssistant = toWrite.lastOrNull { it.role == "assistant" && !it.error }
            // Visible history drives ordering; notices and errors are left out.
            val visibleTurns = toWrite
                .filter { (it.role == "user" || it.role == "assistant") && !it.notice && !it.error }
            val updatedAt = visibleTurns.maxOfOrNull { it.time }
                ?: toWrite.maxOfOrNull { it.time } ?: 0L
            val json = JSONObject()
                .put("id", chatId)
                .put("createdAt", createdAt)
                .put("updatedAt", ChatDeletions.updatedAt(updatedAt, deletions))
                .put("title", customTitle.takeIf { it.isNotBlank() }
                    ?: firstUser?.text?.lineSequence()?.firstOrNull()?.take(60)?.ifBlank { null }
                    ?: "Picture")
                .put("customTitle", customTitle)
                .put("model", lastAssistant?.model ?: "")
                .put("mainModel", run {
                    val assistants = toWrite.filter {
                        it.role == "assistant" && !it.error && it.model.isNotBlank()
                    }
                    assistants.groupingBy { m -> oneAgent(m.model) }
                        .eachCount()
                        .maxWithOrNull(
                            compareBy<Map.Entry<String, Int>> { it.value }
                                // On a tie the more recently used agent anchors the chat.
                                .thenBy { e -> toWrite.indexOfLast { oneAgent(it.model) == e.key } },
                        )?.key
                        ?: lastAssistant?.model?.takeIf { it.isNotBlank() }
                        ?: attempted(toWrite, agents)
                })
                .put("preview", (lastAssistant?.text ?: "")
                    .replace(Regex("\\s+"), " ").take(90))
                .put("mixed", run {
                    // Requested agents count too, even before their answer arrives.
                    val sources = buildList {
                        addAll(toWrite.filter { it.role == "assistant" && it.model.isNotBlank() }
                            .map { it.model })
                        addAll(agents.filter { it.isNotBlank() })
                    }.map { model ->
                        when {
                            model.startsWith("claude-cli/") -> "claude-cli"
                            model.startsWith("claude-desktop") -> "claude-desktop"
                            else -> oneAgent(model)
                        }
                    }.distinct()
                    sources.size > 1
                })
                .put("agents", JSONArray(agents))
                // Every account this chat touched: the ones already on disk
                // (including the older single field) and the one named by the caller.
                .put(
                    "accounts",
                    JSONArray(
                        (accountsOf(existing) + listOf(account))
                            .filter { it.isNotBlank() }
                            .distinct(),
                    ),
                )
                .put("messages", msgs)
            // The graveyard is part of the chat file.
            if (deletions.isNotEmpty()) {
                json.put("deletedMessages", JSONObject(deletions))
            }

                    val f = File(dir(ctx), "$chatId.json")
                    val tmp = File(dir(ctx), "$chatId.json.tmp")
                    tmp.writeText(json.toString())
                    tmp.renameTo(f)
                    if (ProviderSettings(ctx).keepTextCopies) {
                        ChatText.write(ctx, chatId, json.optString("title"), toWrite)
                    }
                }
            }
        }
    }

    /** Fallback for old chats: the last attempted agent. A failed agent still tells the truth. */
    private fun attempted(msgs: List<SavedMsg>, agents: List<String>): String =
        msgs.lastOrNull { it.role == "assistant" && it.model.isNotBlank() }?.model
            ?: agents.firstOrNull { it.isNotBlank() }.orEmpty()

    private fun attempted(j: JSONObject): String {
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val asked = (arr.length() - 1 downTo 0).map { i -> arr.getJSONObject(i) }
            .firstOrNull { o -> o.optString("role") == "assistant" && o.optString("model").isNotBlank() }
            ?.optString("model")
        val agents = j.optJSONArray("agents") ?: JSONArray()
        return asked ?: (0 until agents.length()).map { agents.optString(it) }
            .firstOrNull { it.isNotBlank() }.orEmpty()
    }

    private fun chatFiles(ctx: Context): Array<File> =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()

    fun list(ctx: Context): List<ChatSummary> =
        chatFiles(ctx).mapNotNull { f ->
            runCatching {
                val j = JSONObject(f.readText())
                // A marker turn is not counted.
                val msgs = j.optJSONArray("messages")
                val n = msgs?.let {
                    (0 until it.length()).count { i -> it.getJSONObject(i).optString("role") != "marker" }
                } ?: 0
                ChatSummary(
                    id = j.getString("id"),
                    title = j.optString("title", "Chat"),
                    createdAt = j.optLong("createdAt"),
                    updatedAt = j.optLong("updatedAt"),
                    model = j.optString("mainModel").ifBlank { j.optString("model") }
                        .ifBlank { attempted(j) },
                    preview = j.optString("preview"),
                    count = n,
                    mixed = j.optBoolean("mixed"),
                    withCursor = (msgs?.let {
                        (0 until it.length()).map { i -> it.getJSONObject(i).optString("model") }
                    } ?: emptyList()).let { ms ->
                        val ags = (j.optJSONArray("agents") ?: JSONArray()).let { a ->
                            (0 until a.length()).map { i -> a.optString(i) }
                        }
                        (ms + ags).any { m -> m.contains("cursor/") }
                    },
                    // All messages deleted and no custom title: an empty shell.
                    emptied = (msgs?.length() ?: 0) == 0 &&
                        j.optJSONObject("deletedMessages") != null &&
                        j.optString("customTitle").isBlank(),
                    accounts = accountsOf(j),
                )
            }.getOrNull()
        }.sortedByDescending { it.updatedAt }

    /** Chats with at least one hit, and their hit count. */
    fun countHits(ctx: Context, query: String): List<ChatHits> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<ChatHits>()
        for (f in chatFiles(ctx)) {
            val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
            val msgs = j.optJSONArray("messages") ?: continue
            var n = 0
            for (i in 0 until msgs.length()) {
                val m = msgs.optJSONObject(i) ?: continue
                if (m.optString("role") != "user" && m.optString("role") != "assistant") continue
                if (m.optString("text").contains(q, ignoreCase = true)) n++
            }
            val id = j.optString("id")
            if (n > 0 && id.isNotEmpty()) {
                out.add(
                    ChatHits(
                        id,
                        j.optString("customTitle").ifBlank { j.optString("title", "Chat") },
                        n,
                        j.optLong("updatedAt"),
                    )
                )
            }
        }
        return out
    }

    /**
     * Find matches in the saved history, case-insensitive, newest first.
     * Read only; UI opens a chat when the user taps a hit.
     */
    fun search(
        ctx: Context,
        query: String,
        from: Long?,
        to: Long?,
        limit: Int = 200,
    ): List<SearchHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val hits = ArrayList<SearchHit>()
        for (f in chatFiles(ctx)) {
            val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
            val title = j.optString("title", "Chat")
            val msgs = j.optJSONArray("messages") ?: continue
            for (i in 0 until msgs.length()) {
                val m = msgs.optJSONObject(i) ?: continue
                // Only user and assistant messages are searchable content.
                if (m.optString("role") != "user" && m.optString("role") != "assistant") continue
                val time = m.optLong("time")
                if (from != null && time < from) continue
                if (to != null && time > to) continue
                val text = m.optString("text")
                val at = text.indexOf(q, ignoreCase = true)
                if (at < 0) continue
                val snippetStart = (at - 40).coerceAtLeast(0)
                val snippetEnd = (at + q.length + 60).coerceAtMost(text.length)
                hits.add(
                    SearchHit(
                        chatId = j.optString("id"),
                        chatTitle = title,
                        msgId = m.optString("id"),
                        time = time,
                        snippet = (if (snippetStart > 0) "…" else "") +
                            text.substring(snippetStart, snippetEnd).replace(Regex("\\s+"), " ") +
                            (if (snippetEnd < text.length) "…" else ""),
                    ),
                )
            }
        }
        return hits.sortedByDescending { it.time }.take(limit)
    }

    fun load(ctx: Context, chatId: String): Pair<Long, List<SavedMsg>>? =
        runCatching {
            val j = JSONObject(File(dir(ctx), "$chatId.json").readText())
            val imgDir = File(dir(ctx), chatId)
            val arr = j.getJSONArray("messages")
            val msgs = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val imgs = o.optJSONArray("images") ?: JSONArray()
                val images = (0 until imgs.length()).mapNotNull { k ->
                    val img = inside(imgDir, imgs.getString(k)) ?: return@mapNotNull null
                    if (img.exists()) Base64.encodeToString(img.readBytes(), Base64.NO_WRAP) else null
                }
                val srcs = o.optJSONArray("sources") ?: JSONArray()
                SavedMsg(
                    id = o.getString("id"),
                    role = o.getString("role"),
                    text = o.optString("text"),
                    time = o.optLong("time"),
                    model = o.optString("model"),
                    error = o.optBoolean("error"),
                    images = images,
                    sources = (0 until srcs.length()).map { si ->
                        val s = srcs.getJSONObject(si)
                        Source(s.optString("title"), s.optString("url"))
                    },
                    searched = o.optBoolean("searched"),
                    notice = o.optBoolean("notice"),
                    step = o.optBoolean("step"),
                    details = o.optJSONArray("details")?.let { dt ->
                        (0 until dt.length()).map { dt.optString(it) }
                    } ?: emptyList(),
                    sizes = o.optJSONArray("sizes")?.let { sz ->
                        (0 until sz.length()).map { sz.optString(it) }
                    } ?: emptyList(),
                )
            }
            j.optLong("createdAt") to msgs
        }.getOrNull()

    /**
     * The whole chat as one JSON object, images base64-embedded. The embed budget
     * is shared across the chat; images that no longer fit are left out.
     */
    fun rawWithImages(ctx: Context, chatId: String): JSONObject? = runCatching {
        // A chat over the cap is skipped whole rather than shipped half-stripped.
        val f = File(dir(ctx), "$chatId.json")
        if (f.length() > TOO_BIG) return null
        val j = JSONObject(f.readText())
        val imgDir = File(dir(ctx), chatId)
        val imageData = JSONObject()
        var budget = PICTURE_BUDGET
        val msgs = j.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until msgs.length()) {
            val imgs = msgs.getJSONObject(i).optJSONArray("images") ?: continue
            for (k in 0 until imgs.length()) {
                val name = imgs.getString(k)
                val img = inside(imgDir, name) ?: continue
                if (img.exists() && img.length() <= budget) {
                    budget -= img.length().toInt()
                    imageData.put(name, Base64.encodeToString(img.readBytes(), Base64.NO_WRAP))
                }
            }
        }
        if (imageData.length() > 0) j.put("imageData", imageData)
        j
    }.getOrNull()

    private const val PICTURE_BUDGET = 3 * 1024 * 1024
    private const val TOO_BIG = 8 * 1024 * 1024

    /** Write a chat object (remote or backup) into the store, same layout save() uses. */
    fun writeRaw(ctx: Context, chatId: String, chat: JSONObject) {
        runCatching {
            // Incoming and local files are merged under the lock.
            synchronized(fileLock) {
                // An incoming chat without a tombstone must not resurrect a message
                // this device deleted.
                honourDeletions(chat, readChat(ctx, chatId))
            val imageData = chat.optJSONObject("imageData")
            if (imageData != null) {
                val imgDir = File(dir(ctx), chatId)
                imgDir.mkdirs()
                val keys = imageData.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val f = inside(imgDir, name) ?: continue
                    if (!f.exists()) runCatching {
                        f.writeBytes(Base64.decode(imageData.getString(name), Base64.DEFAULT))
                    }
                }
                chat.remove("imageData")
            }
            // Never shrink a local image list when an incoming payload omitted images.
            val mine = runCatching {
                val f = File(dir(ctx), "$chatId.json")
                val j = JSONObject(f.readText())
                val arr = j.optJSONArray("messages")
                buildMap<String, JSONArray> {
                    if (arr != null) for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        val imgs = m.optJSONArray("images")
                        if (imgs != null && imgs.length() > 0) put(m.optString("id"), imgs)
                    }
                }
            }.getOrDefault(emptyMap())
            runCatching {
                val incoming = chat.optJSONArray("messages")
                if (incoming != null) for (i in 0 until incoming.length()) {
                    val m = incoming.getJSONObject(i)
                    val keep = mine[m.optString("id")]
                    if (keep != null && (m.optJSONArray("images")?.length() ?: 0) < keep.length())
                        m.put("images", keep)
                }
            }
            val f = File(dir(ctx), "$chatId.json")
            val tmp = File(dir(ctx), "$chatId.json.tmp")
            tmp.writeText(chat.toString())
            tmp.renameTo(f)
                if (ProviderSettings(ctx).keepTextCopies) {
                    load(ctx, chatId)?.let { (_, msgs) ->
                        ChatText.write(ctx, chatId, chat.optString("title"), msgs)
                    }
                }
            }
        }
    }

    /** The saved rows of a chat object, whatever form it came in. */
    private fun rows(j: JSONObject?): List<JSONObject> {
        val a = j?.optJSONArray("messages") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    private fun row(m: JSONObject) =
        ChatDeletions.Row(messageKey(m), m.optLong("time"), m)

    /** Settle `chat` against the deletions `here` already knows. */
    private fun honourDeletions(chat: JSONObject, here: JSONObject?) {
        val result = ChatDeletions.settle(
            rows(here).map(::row), deletions(here),
            rows(chat).map(::row), deletions(chat),
            chat.optLong("updatedAt"),
        )
        chat.put("messages", JSONArray(result.messages.map { it.value }))
        chat.put("updatedAt", result.updatedAt)
        if (result.deletions.isNotEmpty()) chat.put("deletedMessages", JSONObject(result.deletions))
    }

    /** Does this save bring any deletion that `here` does not already have? */
    fun bringsDeletions(ctx: Context, chatId: String, chat: JSONObject): Boolean =
        deletions(readChat(ctx, chatId)).keys.containsAll(deletions(chat).keys).not()

    /**
     * Every account a chat object touched: the `accounts` array plus the older
     * single `account` field.
     */
    fun accountsOf(j: JSONObject?): List<String> {
        if (j == null) return emptyList()
        val arr = j.optJSONArray("accounts")
        val many = if (arr != null) (0 until arr.length()).map { arr.optString(it) } else emptyList()
        return (many + j.optString("account")).filter { it.isNotBlank() }.distinct()
    }

    fun customTitle(ctx: Context, chatId: String): String = runCatching {
        JSONObject(File(dir(ctx), "$chatId.json").readText()).optString("customTitle")
    }.getOrNull() ?: ""

    fun agents(ctx: Context, chatId: String): List<String> = runCatching {
        val arr = JSONObject(File(dir(ctx), "$chatId.json").readText()).optJSONArray("agents")
            ?: JSONArray()
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrElse { emptyList() }

    fun delete(ctx: Context, chatId: String) {
        writer.execute {
            // Under the same lock as the writes, so a sync writing this chat finishes first.
            synchronized(fileLock) {
                File(dir(ctx), "$chatId.json").delete()
                File(dir(ctx), chatId).deleteRecursively()
            }
        }
    }
}

package com.pelnono.chat

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Ember's settings, kept in the "providers" store: provider keys and model lists, the PC link
 * and the saved PCs, per-chat flags, the Ember account, UI choices and SSH. Typed SSH passwords
 * live apart, in "ssh_secret". Key names follow what SettingsBackup counts as secret or as a place.
 */
class ProviderSettings(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("providers", Context.MODE_PRIVATE)
    private val secret = ctx.getSharedPreferences("ssh_secret", Context.MODE_PRIVATE)

    /** A PC this phone has been linked to: its address (a PC id or a URL), what its hello said,
     *  its access code and the id it knows this phone by. */
    data class SavedPc(
        val url: String, val name: String = "", val kind: String = "",
        val has: List<String> = emptyList(), val code: String = "", val client: String = "",
    )

    data class SshMachine(val name: String, val host: String, val port: Int, val user: String)

    /** One API key of a provider, named for the picker. */
    data class AiAccount(val id: String, val name: String, val key: String)

    // ── storage ─────────────────────────────────────────────────────────────

    private fun str(k: String) = prefs.getString(k, "") ?: ""
    private fun put(k: String, v: Any?) = prefs.edit().apply {
        when (v) {
            null -> remove(k)
            is Boolean -> putBoolean(k, v)
            is Int -> putInt(k, v)
            is Long -> putLong(k, v)
            is Set<*> -> putStringSet(k, v.map { it.toString() }.toSet())
            else -> putString(k, v.toString())
        }
    }.apply()

    @Suppress("UNCHECKED_CAST")
    private fun <T> pref(k: String, d: T) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (d) {
            is Boolean -> prefs.getBoolean(k, d)
            is Int -> prefs.getInt(k, d)
            is Long -> prefs.getLong(k, d)
            else -> prefs.getString(k, d as String) ?: d
        } as T
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = put(k, value)
    }

    private fun list(k: String): List<String> = runCatching {
        JSONArray(str(k)).let { a -> (0 until a.length()).map { a.getString(it) } }
    }.getOrDefault(emptyList())
    private fun putList(k: String, v: List<String>) = put(k, JSONArray(v).toString())

    private fun set(k: String): Set<String> = prefs.getStringSet(k, null)?.toSet() ?: emptySet()
    private fun flag(k: String, item: String, on: Boolean) =
        put(k, if (on) set(k) + item else set(k) - item)

    // ── provider keys, models, catalogs ─────────────────────────────────────

    fun key(p: Provider): String =
        borrowed.get()?.takeIf { p == Provider.DESKTOP }?.code ?: str("key_${p.id}")

    /** Stores [p]'s key; a new cloud key also becomes one of [p]'s AI accounts, picked. Typed over
     *  the key in use, it edits that key's account; with a [name] it is one more account. */
    fun setKey(p: Provider, key: String, name: String = "") {
        val was = idOf(str("key_${p.id}"))
        put("key_${p.id}", key)
        if (p == Provider.DESKTOP || key.isBlank()) return
        val id = idOf(key)
        val all = aiAccounts(p)
        if (all.none { it.id == id }) {
            val made = AiAccount(id, name.ifBlank { "${p.title} …${key.takeLast(4)}" }, key)
            val typing = name.isBlank() && all.any { it.id == was }
            putAccounts(p, if (typing) all.map { if (it.id == was) made else it } else all + made)
            if (typing) flag("accounts_picked_${p.id}", was, false)
            flag("accounts_picked_${p.id}", id, true)
        }
    }

    var active: Provider
        get() = runCatching { Provider.valueOf(str("active")) }.getOrDefault(Provider.LOCAL)
        set(v) = put("active", v.name)
    var activeModel by pref("active_model", "")

    /** The models switched on for [p]; before any list is stored, its default model. */
    fun models(p: Provider): List<String> =
        if (hasModelList(p)) list("models_${p.id}") else listOfNotNull(p.defaultModel.ifBlank { null })
    fun setModels(p: Provider, models: List<String>) = putList("models_${p.id}", models)
    fun hasModelList(p: Provider): Boolean = prefs.contains("models_${p.id}")
    fun model(p: Provider): String = models(p).firstOrNull() ?: p.defaultModel

    fun catalog(p: Provider): List<String> = list("catalog_${p.id}")
    fun catalogTime(p: Provider): Long = prefs.getLong("catalog_time_${p.id}", 0L)
    /** Keeps [p]'s listed chat models, and its image models when given. */
    fun setCatalog(p: Provider, chat: List<String>, images: List<String>? = null) {
        putList("catalog_${p.id}", chat)
        images?.let { putList("image_catalog_${p.id}", it) }
        put("catalog_time_${p.id}", System.currentTimeMillis())
    }

    val imageProvider: ImageProvider
        get() = runCatching { ImageProvider.valueOf(str("image_provider")) }.getOrDefault(ImageProvider.entries.first())
    fun setImageProvider(ip: ImageProvider) = put("image_provider", ip.name)

    private fun providerOf(ip: ImageProvider) = Provider.entries.firstOrNull { it.name == ip.name }
    /** The drawing model: the first image model the same provider's catalog listed. */
    fun imageModel(ip: ImageProvider): String =
        providerOf(ip)?.let { list("image_catalog_${it.id}").firstOrNull() } ?: ""
    fun imageKey(ip: ImageProvider): String = providerOf(ip)?.let { key(it) } ?: str("key_${ip.name.lowercase()}")

    /** The model chosen for a PC chat (Claude CLI or Cursor), by its id or title. */
    fun claudeModelFor(chat: String): String = str("model_for_$chat")
    fun setClaudeModelFor(chat: String, model: String) = put("model_for_$chat", model)
    fun cursorModelFor(id: String): String = claudeModelFor(id)

    fun cursorNames(): Map<String, String> = runCatching {
        JSONObject(str("cursor_names")).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
    }.getOrDefault(emptyMap())
    fun setCursorNames(names: Map<String, String>) = put("cursor_names", JSONObject(names).toString())
    fun cursorTitleFor(id: String): String = str("cursor_title_$id")
    fun setCursorTitleFor(id: String, title: String) = put("cursor_title_$id", title)

    // ── the PC link ─────────────────────────────────────────────────────────

    /** The PC in use: a bare PC id or an address. Inside [onPc], the borrowed PC. */
    var desktopUrl: String
        get() = borrowed.get()?.url ?: str("desktop_url")
        set(v) = put("desktop_url", v)

    /** The API root of the PC in use ([baseForPc] of [desktopUrl]); "" when none is set. */
    fun desktopBase(): String = baseForPc(desktopUrl)
    fun desktopKey(): String = key(Provider.DESKTOP).trim()

    /** The token the PC in use granted this device when it was verified. */
    var desktopDeviceToken: String
        get() = str("device_token_" + desktopUrl.trim().lowercase())
        set(v) = put("device_token_" + desktopUrl.trim().lowercase(), v)

    /** This installation's id, made once. */
    val deviceId: String
        get() = synchronized(prefs) { str("device_id").ifBlank { UUID.randomUUID().toString().also { put("device_id", it) } } }
    /** The id the PC at [url] (its address or its base) knows this phone by, else [deviceId]. */
    fun deviceIdFor(url: String): String =
        (pc(url) ?: savedPcs().firstOrNull { baseForPc(it.url) == url.trim().trimEnd('/') })
            ?.client?.ifBlank { null } ?: deviceId
    fun deviceName(): String = Build.MODEL

    /** A PC id goes through the relay; an address gets http:// and /v1 when it has none;
     *  a base URL is kept as it is. */
    fun baseForPc(url: String): String {
        val u = url.trim().trimEnd('/')
        return when {
            u.isBlank() -> ""
            PcLinks.isPcId(u.lowercase()) -> "$RELAY/${u.lowercase()}/v1"
            else -> (if ("://" in u) u else "http://$u").let { if ('/' in it.substringAfter("://")) it else "$it/v1" }
        }
    }

    /** The access code of [url]'s PC: the live one for the PC in use. */
    fun keyForPc(url: String): String =
        if (url.trim().equals(desktopUrl.trim(), true)) desktopKey() else pc(url)?.code.orEmpty()
    /** Looks up the access code of a PC named in a model id (`@<pc>/…`). */
    fun pcLookup(): (String) -> String = { keyForPc(it) }

    fun savedPcs(): List<SavedPc> = runCatching {
        JSONArray(str("saved_pcs")).let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val has = o.optJSONArray("has")?.let { h -> (0 until h.length()).map { h.getString(it) } }.orEmpty()
                SavedPc(o.getString("url"), o.optString("name"), o.optString("kind"), has,
                    o.optString("code"), o.optString("client"))
            }
        }
    }.getOrDefault(emptyList())

    private fun pc(url: String) = savedPcs().firstOrNull { it.url.equals(url.trim(), true) }

    private fun editPcs(change: (MutableList<SavedPc>) -> Unit) = synchronized(Companion) {
        val all = savedPcs().toMutableList().also(change)
        put("saved_pcs", JSONArray(all.map {
            JSONObject().put("url", it.url).put("name", it.name).put("kind", it.kind)
                .put("has", JSONArray(it.has)).put("code", it.code).put("client", it.client)
        }).toString())
    }

    /** Records what [url]'s PC said about itself; the PC in use is saved with its code. */
    fun learnPc(url: String, name: String, kind: String, has: List<String>?, client: String = "") = editPcs { all ->
        val i = all.indexOfFirst { it.url.equals(url, true) }
        val old = all.getOrNull(i) ?: SavedPc(url)
        val code = if (url.equals(desktopUrl.trim(), true)) desktopKey() else old.code
        val pc = old.copy(name = name.ifBlank { old.name }, kind = kind.ifBlank { old.kind },
            has = has ?: old.has, code = code, client = client.ifBlank { old.client })
        if (i < 0) all.add(pc) else all[i] = pc
    }

    /** The PC in use followed by the others switched on with [setPcShown]. */
    fun pcsShown(): List<SavedPc> = savedPcs().filter { it.url.equals(desktopUrl.trim(), true) || pcShown(it.url) }
    fun pcShown(url: String): Boolean = url.trim().lowercase() in set("pcs_shown")
    fun setPcShown(url: String, on: Boolean) = flag("pcs_shown", url.trim().lowercase(), on)

    /** Makes the saved PC at [url] the one in use, keeping the code of the one left. */
    fun switchPc(url: String) {
        val to = pc(url) ?: return
        val here = desktopUrl.trim()
        if (here.isNotBlank()) editPcs { all ->
            val i = all.indexOfFirst { it.url.equals(here, true) }
            if (i < 0) all.add(SavedPc(here, code = desktopKey())) else all[i] = all[i].copy(code = desktopKey())
        }
        desktopUrl = to.url
        put("key_${Provider.DESKTOP.id}", to.code)
    }

    /** Runs [block] on this thread with [url]'s saved PC as the one in use. */
    fun <T> onPc(url: String, block: () -> T): T {
        if (url.trim().equals(desktopUrl.trim(), true)) return block()
        val was = borrowed.get()
        borrowed.set(pc(url) ?: SavedPc(url.trim()))
        try { return block() } finally { borrowed.set(was) }
    }

    /** What the PC in use lists under "has". */
    fun activePcHas(): List<String> = pc(desktopUrl)?.has.orEmpty()
    /** Chats sync with the PC in use unless it is an Ember CLI host, which keeps none. */
    fun syncsToActivePc(): Boolean = pc(desktopUrl)?.kind?.contains("Ember CLI") != true

    /** Models another PC offers, by its url. */
    fun pcModels(url: String): List<String> = list("pc_models_" + url.trim().lowercase())
    fun setPcModels(url: String, models: List<String>) = putList("pc_models_" + url.trim().lowercase(), models)

    // ── local chats bound to PC chats ───────────────────────────────────────

    /** The PC chat title bound to local chat [chatId], or "". */
    fun pcChat(chatId: String?): String = str("pc_chat_$chatId")
    fun setPcChat(chatId: String?, title: String) = put("pc_chat_$chatId", title)
    fun pcChatId(chatId: String?): String = str("pc_chat_id_$chatId")
    fun setPcChatId(chatId: String?, pcId: String) {
        put("pc_chat_id_$chatId", pcId); put("chat_for_pc_id_$pcId", chatId)
    }
    fun chatForPcId(pcId: String): String = str("chat_for_pc_id_$pcId")
    fun localForPc(title: String): String = str("local_for_pc_$title")
    fun setLocalForPc(title: String, chatId: String?) = put("local_for_pc_$title", chatId)
    /** How many PC turns were taken into [chatId], counted with steps ([pretty]) or without. */
    fun pcSynced(chatId: String?, pretty: Boolean): Int = prefs.getInt("pc_synced_${if (pretty) 1 else 0}_$chatId", 0)
    fun setPcSynced(chatId: String?, pretty: Boolean, n: Int) = put("pc_synced_${if (pretty) 1 else 0}_$chatId", n)

    // ── chat flags ──────────────────────────────────────────────────────────

    fun chatModeFor(key: String): String = str("chat_mode_$key")
    fun setChatModeFor(key: String, v: String) = put("chat_mode_$key", v)
    fun chatFirstFor(key: String): String = str("chat_first_$key")
    fun setChatFirstFor(key: String, v: String) = put("chat_first_$key", v)
    fun chatLeadFor(key: String): String = str("chat_lead_$key")
    fun setChatLeadFor(key: String, v: String) = put("chat_lead_$key", v)
    fun hostOffFor(key: String): Boolean = prefs.getBoolean("host_off_$key", false)
    fun setHostOffFor(key: String, v: Boolean) = put("host_off_$key", v)

    fun chatDraft(chatId: String?): String = if (chatId == null) "" else str("draft_$chatId")
    fun setChatDraft(chatId: String?, text: String) {
        if (chatId != null) put("draft_$chatId", text.ifEmpty { null })
    }

    fun isArchived(key: String): Boolean = key in set("archived")
    fun setArchived(key: String, on: Boolean) = flag("archived", key, on)
    fun groupFolded(group: String): Boolean = group in set("folded_groups")
    fun setGroupFolded(group: String, on: Boolean) = flag("folded_groups", group, on)
    fun sideHidden(key: String): Boolean = key in set("side_hidden")
    fun setSideHidden(key: String, on: Boolean) = flag("side_hidden", key, on)

    fun pinned(): List<String> = list("pins")
    fun setPinned(key: String, on: Boolean) = putList("pins", pinned().minus(key) + listOfNotNull(key.takeIf { on }))
    /** The pins, as sent to the PC. */
    fun pinsToShare(): JSONObject = JSONObject().put("pins", JSONArray(pinned()))
    /** Takes the PC's pins; true when they differ from ours. */
    fun takePins(o: JSONObject): Boolean {
        val a = o.optJSONArray("pins") ?: return false
        val theirs = (0 until a.length()).map { a.getString(it) }
        if (theirs == pinned()) return false
        putList("pins", theirs)
        return true
    }

    /** The user's chat order, as JSON: group -> ordered keys. */
    var chatOrder by pref("chat_order", "")
    var lastChatId by pref("last_chat_id", "")
    var lastRemoteChat by pref("last_remote_chat", "")
    var lastRemoteId by pref("last_remote_id", "")
    /** The PC's chat list as last seen, a JSON array. */
    var remoteChatsCache by pref("remote_chats_cache", "")
    var syncChats by pref("sync_chats", false)

    /** Moves folds and orders kept under group names the chat list no longer uses to the current ones. */
    fun migrateGroupNames() {
        val now = mapOf("GPT Chats" to "GPT Mobile", "Ollama Remote Chats" to "Ollama Remote",
            "Cursor Chats" to "Cursor", "Cursor Desktop Chats" to "Cursor", "ModAI Chats" to "ModAI")
        for (k in listOf("folded_groups", "side_hidden")) {
            val renamed = set(k).map { g -> now[g] ?: now[g.removePrefix("fold:")]?.let { "fold:$it" } ?: g }.toSet()
            if (renamed != set(k)) put(k, renamed)
        }
        val o = runCatching { JSONObject(chatOrder) }.getOrNull() ?: return
        val old = o.keys().asSequence().filter { it in now }.toList()
        for (g in old) {
            val keys = listOf(o.optJSONArray(now[g]), o.getJSONArray(g))
                .flatMap { a -> a?.let { (0 until it.length()).map(it::getString) }.orEmpty() }.distinct()
            o.remove(g); o.put(now.getValue(g), JSONArray(keys))
        }
        if (old.isNotEmpty()) chatOrder = o.toString()
    }

    /** Adds a line to the notes shown in Settings. */
    fun addNote(text: String) = putList("notes", list("notes") + text)

    // ── Ember account and AI accounts ───────────────────────────────────────

    var accountToken by pref("account_token", "")
    var accountName by pref("account_name", "")
    var accountEmail by pref("account_email", "")
    var accountPaid by pref("account_paid", false)
    var accountJoined by pref("account_joined", 0L)
    var email by pref("email", "")

    private fun idOf(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .take(6).joinToString("") { "%02x".format(it) }

    /** [p]'s API keys entered on this phone, each an account. */
    fun aiAccounts(p: Provider): List<AiAccount> = runCatching {
        JSONArray(str("key_accounts_${p.id}")).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { AiAccount(getString("id"), getString("name"), getString("key")) } }
        }
    }.getOrDefault(emptyList())
    private fun putAccounts(p: Provider, all: List<AiAccount>) = put("key_accounts_${p.id}",
        JSONArray(all.map { JSONObject().put("id", it.id).put("name", it.name).put("key", it.key) }).toString())

    /** The accounts whose chats are listed. */
    fun accountsPicked(p: Provider): Set<String> = set("accounts_picked_${p.id}")
    fun pickAiAccount(p: Provider, id: String) = flag("accounts_picked_${p.id}", id, id !in accountsPicked(p))
    /** Answers with account [id]'s key from now on. */
    fun useAiAccount(p: Provider, id: String) {
        val a = aiAccounts(p).firstOrNull { it.id == id } ?: return
        put("key_${p.id}", a.key)
        flag("accounts_picked_${p.id}", id, true)
    }
    /** "provider:account" for the key in use, stamped on chats; "" without one. */
    fun accountTag(p: Provider): String =
        if (p == Provider.DESKTOP || key(p).isBlank()) "" else "${p.id}:${idOf(key(p))}"
    fun accountName(tag: String): String {
        val p = runCatching { Provider.valueOf(tag.substringBefore(':').uppercase()) }.getOrNull() ?: return ""
        return aiAccounts(p).firstOrNull { it.id == tag.substringAfter(':') }?.name.orEmpty()
    }

    // ── choices ─────────────────────────────────────────────────────────────

    var yourName by pref("your_name", "")
    var menuHidden by pref("menu_hidden", false)
    var autoSpeak by pref("auto_speak", false)
    var suggestReplies by pref("suggest_replies", false)
    var webSearchMode by pref("web_search_mode", "")
    var useKokoro by pref("use_kokoro", false)
    var kokoroVoice by pref("kokoro_voice", 0)
    var remoteShowSteps by pref("remote_show_steps", false)
    var remoteShowThinking by pref("remote_show_thinking", false)
    val claudeRemoteOn: Boolean get() = prefs.getBoolean("claude_remote_on", true)
    fun setClaudeRemoteOn(v: Boolean) = put("claude_remote_on", v)
    val replyTogether: Boolean get() = prefs.getBoolean("reply_together", false)
    fun setReplyTogether(v: Boolean) = put("reply_together", v)
    var keepTextCopies by pref("keep_text_copies", false)
    var whatsappChats by pref("whatsapp_chats", false)
    var wifiOnlyModels by pref("wifi_only_models", true)
    var notifyReplies by pref("notify_replies", false)
    var customUrl by pref("custom_url", "")

    // ── SSH ─────────────────────────────────────────────────────────────────

    var sshHost by pref("ssh_host", "")
    var sshUser by pref("ssh_user", "")
    var sshPort by pref("ssh_port", 22)
    /** This device's key pair, Base64 DER. */
    var sshPrivateKeyDer by pref("ssh_private_key_der", "")
    var sshPublicKeyDer by pref("ssh_public_key_der", "")
    /** The host key pinned on first use. */
    var sshHostKeyFingerprint by pref("ssh_host_key_fingerprint", "")

    /** The password kept for `user@host`, or "". */
    fun sshPassword(target: String): String = secret.getString(target, "") ?: ""
    fun keepSshPassword(target: String, password: String) =
        secret.edit().apply { if (password.isEmpty()) remove(target) else putString(target, password) }.apply()

    fun sshMachines(): List<SshMachine> = runCatching {
        JSONArray(str("ssh_machines")).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { SshMachine(getString("name"), getString("host"), getInt("port"), getString("user")) } }
        }
    }.getOrDefault(emptyList())
    private fun putMachines(all: List<SshMachine>) = put("ssh_machines", JSONArray(all.map {
        JSONObject().put("name", it.name).put("host", it.host).put("port", it.port).put("user", it.user)
    }).toString())
    /** Adds [m], replacing a machine with the same host and user. */
    fun addSshMachine(m: SshMachine) =
        putMachines(sshMachines().filterNot { it.host.equals(m.host, true) && it.user == m.user } + m)
    fun removeSshMachine(m: SshMachine) = putMachines(sshMachines() - m)

    companion object {
        private const val RELAY = "https://chat-relay.example/bridge"
        /** The PC [onPc] lent to the running thread. */
        private val borrowed = ThreadLocal<SavedPc?>()
    }
}

package com.pelnono.chat

import android.content.Context
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

// Reconciles the chats stored on this phone with the paired PC and with the
// account service, in both directions.
object ChatSync {

    var lastSynced: Long = 0L
        private set

    // What the last sync stopped on, or "" once one finishes clean. It is
    // written plain, because it is shown to people.
    var lastProblem: String = ""
        private set

    // Set when pins came back changed from the PC, so the screens can reload.
    @Volatile var pinsChanged = false

    // Guards against overlapping syncs.
    private var running = false

    // Turns a failed sync into a short message the user can act on.
    private fun saidPlainly(e: Throwable, toEmber: Boolean): String {
        // Caught here because run catches Throwable; a chat carried with its images can exhaust
        // memory while being serialized or parsed.
        if (e is OutOfMemoryError) {
            return "That chat is too big to carry between devices."
        }
        // A host lookup failure while the device is offline reads as no connection rather than an
        // unreachable server.
        if (e is UnknownHostException ||
            (e.message ?: "").contains("Unable to resolve host")) {
            return if (!Net.online) "No internet connection."
                   else if (toEmber) "Couldn't reach Ember's servers." else "Couldn\u2019t reach your PC."
        }
        // Timeouts and refused or dropped connections blame the remote, whatever the network
        // state.
        if (e is UnknownHostException ||
            (e.message ?: "").contains("Unable to resolve host") ||
            e is SocketTimeoutException || e is ConnectException ||
            e is SocketException) {
            return if (toEmber) "Couldn't reach Ember's servers." else "Couldn\u2019t reach your PC."
        }
        // Anything else gets the general plain reading.
        return plainly(e)
    }

    private fun open(s: ProviderSettings, path: String, post: Boolean): HttpURLConnection {
        val c = (URL(s.desktopBase() + path).openConnection() as HttpURLConnection)
        // 20 s to connect, 120 s to read, since a single chat body may carry image data.
        c.connectTimeout = 20000; c.readTimeout = 120000
        c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(c, s)
        if (post) { c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json") }
        return c
    }

    private fun body(c: HttpURLConnection): String {
        val ok = c.responseCode in 200..299
        // errorStream can be null on some failures; the text then falls back to "".
        val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        if (!ok) {
            // Error bodies shaped {"error":{"message":...}} give their message; anything else
            // reads "Error <code>".
            val msg = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
            throw Exception(msg ?: "Error ${c.responseCode}")
        }
        return text
    }

    // Syncs with the PC, then with the account, and returns the ids of the
    // chats that changed on this phone.
    fun run(ctx: Context): List<String> {
        val s = ProviderSettings(ctx)
        // Sync is skipped when turned off or while another run is in progress.
        if (!s.syncChats || running) return emptyList()
        running = true
        try {
            val touched = arrayListOf<String>()

            // Each side is tried on its own, so a PC failure still lets the account sync run.
            // withPc catches Exception itself, so only Errors such as OutOfMemoryError reach this
            // catch.
            try { touched.addAll(withPc(ctx, s)) }
            catch (e: Throwable) { lastProblem = saidPlainly(e, false) }

            // A clean account sync clears lastProblem even if the PC side failed just before.
            try { touched.addAll(withAccount(ctx, s)) }
            catch (e: Throwable) { lastProblem = saidPlainly(e, true) }

            // The same chat can change through both the PC and the account.
            return touched.distinct()
        } finally {
            running = false
        }
    }

    private fun withPc(ctx: Context, s: ProviderSettings): List<String> {
        val here = s.desktopBase(); val key = s.desktopKey()
        if (here.isBlank() || key.isBlank()) return emptyList()
        if (!s.syncsToActivePc()) return emptyList()
        val touched = arrayListOf<String>()
        try {
            // Your PC's chats and their times, in one GET.
            val theirs = LinkedHashMap<String, Long>()
            val arr = JSONObject(body(open(s, "/ember/chats", false))).optJSONArray("chats") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val id = c.optString("id"); if (id.isNotBlank()) theirs[id] = c.optLong("updatedAt")
            }
            val mine = ChatStore.list(ctx).associate { it.id to it.updatedAt }

            // Phone newer -> it is sent up; the merged result comes back down.
            for ((id, at) in mine) {
                // A chat the remote lacks counts as -1, so it is always sent. Equal times are
                // skipped; remote 500 with phone 600 is sent.
                if ((theirs[id] ?: -1L) >= at) continue
                val payload = ChatStore.rawWithImages(ctx, id) ?: continue
                val c = open(s, "/ember/chats", true)
                c.outputStream.use { it.write(payload.toString().toByteArray()) }
                val merged = JSONObject(body(c))
                // The returned copy is stored only if it is newer than the phone's or removes
                // something, so an unchanged merge causes no rewrite.
                if (merged.optLong("updatedAt") > at || ChatStore.bringsDeletions(ctx, id, merged)) {
                    ChatStore.writeRaw(ctx, id, merged); touched.add(id)
                }
            }

            // PC newer -> this phone takes that copy down.
            for ((id, at) in theirs) {
                // A chat just uploaded now has a phone time at or past the remote time, so it is
                // not fetched back.
                if ((mine[id] ?: -1L) >= at) continue
                val got = JSONObject(body(open(s, "/ember/chats/one?id=" + URLEncoder.encode(id, "UTF-8"), false)))
                ChatStore.writeRaw(ctx, id, got); touched.add(id)
            }

            // Pins are exchanged with the PC; a failure here does not fail the sync.
            try {
                val c = open(s, "/ember/pins", true)
                c.outputStream.use { it.write(s.pinsToShare().toString().toByteArray()) }
                // Pins are taken only from a 2xx reply.
                if (c.responseCode in 200..299) {
                    if (s.takePins(JSONObject(body(c)))) pinsChanged = true
                }
            } catch (_: Throwable) {}

            // Cleared only after both directions and the pin step finish.
            lastProblem = ""
            lastSynced = System.currentTimeMillis()
        } catch (e: Exception) { lastProblem = saidPlainly(e, false) }
        return touched.distinct()
    }

    // Tells both remotes that a chat was deleted, so an older copy does not
    // come back on the next sync. Failures are ignored.
    fun forget(ctx: Context, chatId: String) {
        val s = ProviderSettings(ctx)
        if (!s.syncChats) return
        // The PC is told only when one is configured and is the active sync target.
        if (s.desktopBase().isNotBlank() && s.desktopKey().isNotBlank() && s.syncsToActivePc()) try {
            val c = open(s, "/ember/chats/forget", true)
            c.outputStream.use { it.write(JSONObject().put("id", chatId).toString().toByteArray()) }
            body(c)
        } catch (_: Throwable) {}
        if (s.accountToken.isNotBlank()) try {
            val c = account(s, s.accountToken, "/account/chats/forget?id=" + URLEncoder.encode(chatId, "UTF-8"), true)
            // The id travels in the query; the body is an empty JSON object.
            c.outputStream.use { it.write("{}".toByteArray()) }
            body(c)
        } catch (_: Throwable) {}
    }

    private fun account(s: ProviderSettings, token: String, path: String, post: Boolean): HttpURLConnection {
        val c = (URL("https://chat-sync.example/bridge" + path).openConnection() as HttpURLConnection)
        c.connectTimeout = 20000; c.readTimeout = 120000
        c.setRequestProperty("Authorization", "Bearer $token")
        emberDevice(c, s)
        if (post) { c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json") }
        return c
    }

    // Same merge as withPc, against the account service; image data is left
    // out of what is sent and no pins are exchanged.
    private fun withAccount(ctx: Context, s: ProviderSettings): List<String> {
        val token = s.accountToken
        if (token.isBlank()) return emptyList()
        val touched = arrayListOf<String>()
        try {
            val theirs = LinkedHashMap<String, Long>()
            val arr = JSONObject(body(account(s, token, "/account/chats", false))).optJSONArray("chats") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val id = c.optString("id"); if (id.isNotBlank()) theirs[id] = c.optLong("updatedAt")
            }
            val mine = ChatStore.list(ctx).associate { it.id to it.updatedAt }
            for ((id, at) in mine) {
                if ((theirs[id] ?: -1L) >= at) continue
                val payload = ChatStore.rawWithImages(ctx, id) ?: continue
                // Image data is removed before upload to the account.
                payload.remove("imageData")
                val c = account(s, token, "/account/chats", true)
                c.outputStream.use { it.write(payload.toString().toByteArray()) }
                val merged = JSONObject(body(c))
                if (merged.optLong("updatedAt") > at || ChatStore.bringsDeletions(ctx, id, merged)) { ChatStore.writeRaw(ctx, id, merged); touched.add(id) }
            }
            for ((id, at) in theirs) {
                if ((mine[id] ?: -1L) >= at) continue
                val got = JSONObject(body(account(s, token, "/account/chats/one?id=" + URLEncoder.encode(id, "UTF-8"), false)))
                ChatStore.writeRaw(ctx, id, got); touched.add(id)
            }
            lastProblem = ""
            lastSynced = System.currentTimeMillis()
        } catch (e: Exception) { lastProblem = saidPlainly(e, true) }
        // Not deduplicated here; run dedupes the combined list.
        return touched
    }
}

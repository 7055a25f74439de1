package com.pelnono.chat

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Backs the settings up to shared storage and restores them after a reinstall.
 *
 * The copy is kept in a dot-prefixed folder under public Documents, or, when that
 * cannot be written directly, in the folder the user granted. With a passcode set the
 * copy is sealed and carries everything; without one, secrets are left out. */
object SettingsBackup {

    private const val FILE = "settings.json"
    private const val FOLDER = ".ember"   // hidden from the file manager, visible to Ember
    private const val MAX_VALUE = 256 * 1024

    /** Every settings store Ember keeps, found in shared_prefs, plus the known stores.
     *  Left out: the copy's own bookkeeping, the lock's stores and library internals. */
    private fun kept(ctx: Context): List<String> {
        val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
        val found = dir.listFiles()?.map { it.name.removeSuffix(".xml") } ?: emptyList()
        val skip = found.filter {
            it == "ember_copy" || it == "app_lock" || it == "ssh_secret" ||
                it.startsWith("WebView") || it.startsWith("com.google") ||
                it.startsWith("androidx")
        }
        val all = listOf("providers", "auth", "claude_remote") +
            (found - skip.toSet()).filter { it !in listOf("providers", "auth", "claude_remote") }
        return all.distinct()
    }

    /** Stores a copy never holds: the copy's own bookkeeping, the lock's stores and
     *  library internals. */
    private fun leftOut(store: String): Boolean =
        store == "ember_copy" || store == "app_lock" || store == "ssh_secret" ||
            store.startsWith("WebView") || store.startsWith("com.google") ||
            store.startsWith("androidx")

    /** The copy's own bookkeeping: which folder Ember was allowed to use and whether
     *  the hidden folder could be written directly. */
    private fun place(ctx: Context) =
        ctx.getSharedPreferences("ember_copy", Context.MODE_PRIVATE)

    /** A sealed copy found on disk, held back until the passcode is known. */
    var waiting: String? = null
        private set

    private fun key(secret: ByteArray) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256")
            .digest("ember-backup-v3:".toByteArray() + secret), "AES")

    private fun text(b: ByteArray) = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP)
    private fun bytes(s: String) = android.util.Base64.decode(s, android.util.Base64.NO_WRAP)

    private fun seal(secret: ByteArray, plain: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(secret), GCMParameterSpec(128, iv))
        return JSONObject().put("ember", 3)
            .put("iv", text(iv))
            .put("data", text(c.doFinal(plain.toByteArray(Charsets.UTF_8))))
            .toString()
    }

    private fun sealed(text: String): Boolean =
        runCatching { JSONObject(text).optInt("ember") == 3 }.getOrDefault(false)

    private fun unseal(secret: ByteArray, text: String): String? = runCatching {
        val o = JSONObject(text)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(secret), GCMParameterSpec(128, bytes(o.getString("iv"))))
        String(c.doFinal(bytes(o.getString("data"))), Charsets.UTF_8)
    }.getOrNull()

    /** Unlock the file that was held back, now the passcode is known. */
    fun openWith(ctx: Context, secret: ByteArray): Boolean {
        val w = waiting ?: return false
        unseal(secret, w) ?: return false
        AppLock.keep(ctx, secret)
        AppLock.unlocked = true
        waiting = null
        // The sealed copy itself, which apply opens with the secret just kept: secrets come back too.
        return apply(ctx, w)
    }

    /** True when no folder has been granted and the hidden folder could not be written directly. */
    fun needsPlace(ctx: Context): Boolean {
        val p = place(ctx)
        return p.getString("tree", null) == null && !p.getBoolean("direct_ok", false)
    }

    /** Keeps the copy in the folder the user chose, and saves to it. */
    fun keepIn(ctx: Context, tree: Uri): Boolean = runCatching {
        ctx.contentResolver.takePersistableUriPermission(
            tree, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        place(ctx).edit().putString("tree", tree.toString()).commit()
        save(ctx)
    }.getOrDefault(false)

    private fun hidden(): File =
        File(File(android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOCUMENTS), FOLDER), FILE)

    /** Does this key hold something that may only travel sealed? Decided by the store
     *  and by the key's name. */
    private fun isSecret(store: String, key: String): Boolean {
        when (store) { "ssh_secret", "auth", "app_lock" -> return true }
        val k = key.lowercase(Locale.ROOT)
        if (k.startsWith("key_") || k == "saved_pcs" || k == "ssh_machines" || k.startsWith("ssh_priv"))
            return true
        return listOf("token", "secret", "password", "passwd", "cookie", "session", "code", "auth")
            .any { k.contains(it) }
    }

    /** The path or address to a machine. Restored only from a sealed copy. */
    private fun isPlace(key: String): Boolean {
        val k = key.lowercase(Locale.ROOT)
        return k.contains("url") || k.startsWith("ssh_") || k == "saved_pcs" ||
            k.startsWith("local_for_pc_") || k.startsWith("pc_models_")
    }

    private fun gather(ctx: Context, withSecrets: Boolean): String {
        val all = JSONObject()
        for (file in kept(ctx)) {
            val store = JSONObject()
            for ((k, v) in ctx.getSharedPreferences(file, Context.MODE_PRIVATE).all) {
                if (!withSecrets && isSecret(file, k)) continue
                // Oversized values, strings or sets, are left out of the copy.
                if (v is String && v.length > MAX_VALUE) continue
                if (v is Set<*> && v.sumOf { it.toString().length } > MAX_VALUE) continue
                when (v) {
                    is String -> store.put(k, JSONObject().put("s", v))
                    is Boolean -> store.put(k, JSONObject().put("b", v))
                    is Int -> store.put(k, JSONObject().put("i", v))
                    is Long -> store.put(k, JSONObject().put("l", v))
                    is Float -> store.put(k, JSONObject().put("f", v.toDouble()))
                    is Set<*> -> store.put(k, JSONObject().put("set",
                        JSONArray(v.map { it.toString() })))
                }
            }
            all.put(file, store)
        }
        return JSONObject().put("ember", 1)
            .put("savedAt", System.currentTimeMillis())
            .put("settings", all).toString()
    }

    /** Put a saved snapshot back. Returns true if anything was restored. */
    private fun apply(ctx: Context, raw: String): Boolean {
        val sealed = sealed(raw)
        val text = if (sealed) {
            val opened = AppLock.secret(ctx)?.let { unseal(it, raw) }
            if (opened == null) { waiting = raw; return false }
            opened
        } else raw
        val all = JSONObject(text).getJSONObject("settings")
        var any = false
        for (file in all.keys()) {
            // Never bring back the copy's own bookkeeping, the lock's stores or library internals.
            if (leftOut(file)) continue
            val store = all.optJSONObject(file) ?: continue
            val e = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            for (k in store.keys()) {
                // A copy that was not sealed restores settings only, never secrets or addresses.
                if (!sealed && (isSecret(file, k) || isPlace(k))) continue
                val v = store.optJSONObject(k) ?: continue
                when {
                    v.has("s") -> e.putString(k, v.getString("s"))
                    v.has("b") -> e.putBoolean(k, v.getBoolean("b"))
                    v.has("i") -> e.putInt(k, v.getInt("i"))
                    v.has("l") -> e.putLong(k, v.getLong("l"))
                    v.has("f") -> e.putFloat(k, v.getDouble("f").toFloat())
                    v.has("set") -> {
                        val a = v.getJSONArray("set")
                        e.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet())
                    }
                }
                any = true
            }
            e.commit()
        }
        return any
    }

    private fun child(ctx: Context, tree: Uri, parentId: String, name: String): String? {
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        ctx.contentResolver.query(
            kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
        )?.use { c ->
            while (c.moveToNext()) if (c.getString(1) == name) return c.getString(0)
        }
        return null
    }

    /** The settings file inside the backup folder of the granted tree, created when asked. */
    private fun fileIn(ctx: Context, tree: Uri, create: Boolean): Uri? {
        val root = DocumentsContract.getTreeDocumentId(tree)
        // Use the picked folder if it is the backup folder itself, otherwise the
        // backup folder inside it.
        val base = if (root.substringAfterLast('/').substringAfterLast(':') == FOLDER) root
            else child(ctx, tree, root, FOLDER) ?: run {
            if (!create) return null
            val made = DocumentsContract.createDocument(ctx.contentResolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, root),
                DocumentsContract.Document.MIME_TYPE_DIR, FOLDER) ?: return null
            DocumentsContract.getDocumentId(made)
        }
        val existing = child(ctx, tree, base, FILE)
        if (existing != null) return DocumentsContract.buildDocumentUriUsingTree(tree, existing)
        if (!create) return null
        return DocumentsContract.createDocument(ctx.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, base), "application/octet-stream", FILE)
    }

    private fun tree(ctx: Context): Uri? =
        place(ctx).getString("tree", null)?.let(Uri::parse)

    /** Writes the copy to the hidden folder, or else to the granted folder.
     *  True on success. */
    fun save(ctx: Context): Boolean {
        // A blank phone is never saved, so it cannot write over a copy that holds something.
        if (looksNew(ctx)) return false
        // With the passcode known, everything is sealed, secrets included; without it
        // only what is safe in the clear is saved.
        val secret = AppLock.secret(ctx)
        val text = secret?.let { seal(it, gather(ctx, true)) } ?: gather(ctx, false)
        // Remove the file an older layout kept under Documents/Ember.
        runCatching {
            File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS), "Ember/ember-settings.json").delete()
        }
        val direct = runCatching {
            val f = hidden()
            f.parentFile?.mkdirs()
            f.writeText(text)
            true
        }.getOrDefault(false)
        place(ctx).edit().putBoolean("direct_ok", direct).apply()
        if (direct) return true
        val tree = tree(ctx) ?: return false
        return runCatching {
            val uri = fileIn(ctx, tree, create = true) ?: return false
            ctx.contentResolver.openOutputStream(uri, "wt")?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
            } ?: return false
            true
        }.getOrDefault(false)
    }

    /** Before anything is restored, see whether a sealed copy is waiting to be opened. */
    fun peek(ctx: Context) {
        runCatching {
            val f = hidden()
            if (f.canRead()) {
                val text = f.readText()
                if (sealed(text)) waiting = text
            }
        }
    }

    /** Restores from the hidden folder without asking. True only when something
     *  was brought back. */
    fun restoreQuietly(ctx: Context): Boolean = runCatching {
        val f = hidden()
        val back = f.canRead() && apply(ctx, f.readText())
        // Remember that settings were brought back.
        if (back) place(ctx).edit().putBoolean("brought_back", true).commit()
        back
    }.getOrDefault(false)

    /** True once settings have been restored from the hidden folder. */
    fun broughtBack(ctx: Context) = place(ctx).getBoolean("brought_back", false)

    /** Where the folder picker starts: Documents on primary storage. */
    fun startAt(): Uri = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents", "primary:Documents")

    /** Restores from a folder the user pointed at. */
    fun restoreFrom(ctx: Context, tree: Uri): Boolean = runCatching {
        val uri = fileIn(ctx, tree, create = false) ?: return false
        val text = ctx.contentResolver.openInputStream(uri)?.use {
            it.readBytes().decodeToString()
        } ?: return false
        val back = apply(ctx, text)
        // A folder that held a copy becomes the place to keep it.
        if (back || waiting != null) {
            runCatching {
                ctx.contentResolver.takePersistableUriPermission(tree,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                place(ctx).edit().putString("tree", tree.toString()).commit()
            }
        }
        back
    }.getOrDefault(false)

    /** Is this a fresh install — no provider keys, desktop address or account token,
     *  and nothing in auth? */
    fun looksNew(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences("providers", Context.MODE_PRIVATE)
        val a = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)
        val hasProviders = p.all.keys.any { it.startsWith("key_") || it == "desktop_url" || it == "account_token" }
        val hasAuth = a.all.isNotEmpty()
        return !hasProviders && !hasAuth
    }
}

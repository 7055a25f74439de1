package com.pelnono.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

// Hands this phone's settings to the ember plugin over the binder.
//
//   (default) one row: base, key, device, device_name, account
//   pcs       name, kind, base, key, url            the PC list
//   look      one row: mode
//   sshkey    one row: private, public, line
//   ssh       name, host, port, user                 the SSH machine list
//
// Insert on ssh adds an SSH machine; delete on ssh removes those matching
// host + user.
class PairingProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.lastPathSegment != "ssh" || values == null) return null
        val host = (values.getAsString("host") ?: "").trim()
        val user = (values.getAsString("user") ?: "").trim()
        if (host.isBlank() || user.isBlank()) return null
        val settings = ProviderSettings(context!!)
        val name = (values.getAsString("name") ?: "").trim().ifBlank { host }
        settings.addSshMachine(ProviderSettings.SshMachine(
            name, host, values.getAsInteger("port") ?: 22, user))
        return uri
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        if (uri.lastPathSegment != "ssh" || args == null || args.size < 2) return 0
        val settings = ProviderSettings(context!!)
        val removed = settings.sshMachines().filter {
            it.host.equals(args[0], ignoreCase = true) && it.user == args[1]
        }
        removed.forEach(settings::removeSshMachine)
        return removed.size
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val s = ProviderSettings(context!!)
        // The host's real theme, read straight from its preferences.
        if (uri.lastPathSegment == "look") {
            val mode = context!!.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("mode", "system") ?: "system"
            return MatrixCursor(arrayOf("mode")).apply { addRow(arrayOf(mode)) }
        }
        if (uri.lastPathSegment == "ssh") {
            val cols = arrayOf("name", "host", "port", "user")
            return MatrixCursor(cols).apply {
                s.sshMachines().forEach { addRow(arrayOf<Any>(it.name, it.host, it.port, it.user)) }
            }
        }
        if (uri.lastPathSegment == "sshkey") {
            val cols = arrayOf("private", "public", "line")
            return MatrixCursor(cols).apply {
                // The line to put in a machine's authorized_keys; making it makes the pair first.
                val line = SshKeys.authorizedKeysLine(s)
                addRow(arrayOf(s.sshPrivateKeyDer, s.sshPublicKeyDer, line))
            }
        }
        // The PC in use hands over the live base+key it actually reaches; the
        // others go back by their stored address.
        if (uri.lastPathSegment == "pcs") {
            val cols = arrayOf("name", "kind", "base", "key", "url")
            return MatrixCursor(cols).apply {
                val active = s.desktopUrl.trim()
                s.pcsShown().forEach { pc ->
                    val isActive = pc.url.equals(active, ignoreCase = true)
                    addRow(arrayOf(
                        pc.name, pc.kind,
                        if (isActive) s.desktopBase() else s.baseForPc(pc.url),
                        if (isActive) s.desktopKey() else s.keyForPc(pc.url),
                        pc.url,
                    ))
                }
            }
        }
        val cols = arrayOf("base", "key", "device", "device_name", "account")
        return MatrixCursor(cols).apply {
            // The current desktop, this device's identity and the account token.
            addRow(arrayOf(s.desktopBase(), s.desktopKey(), s.deviceId, s.deviceName(), s.accountToken))
        }
    }
}

package com.pelnono.chat

import android.provider.Settings
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Tags requests to the bridge with the app build, a hashed installation id and the account.
 *
 * Only requests whose URL points at the bridge get tagged. An id that cannot be made is not
 * guessed at: the request goes without it instead.
 */
object EmberClient {
    val app = "android/416"

    /** This installation's id: a SHA-256 hash of the Android id, or empty when there is none. */
    val machine: String by lazy {
        val raw = runCatching {
            Settings.Secure.getString(EmberApp.context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // A missing or blank id gives "", so tag() sends no machine header. The salted SHA-256 is
        // 32 bytes, written as 64 lowercase hex characters.
        if (raw.isNullOrBlank()) "" else
            MessageDigest.getInstance("SHA-256").digest("ember-machine:$raw".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }

    /** Tags a request if it is going to the bridge and leaves every other request alone. */
    fun tag(c: HttpURLConnection, account: String) {
        // Plain prefix match on the path; any other request gets no headers.
        if (!c.url.path.startsWith("/bridge")) return
        c.setRequestProperty("X-Ember-App", app)
        if (machine.isNotEmpty()) c.setRequestProperty("X-Ember-Machine", machine)
        if (account.isNotBlank()) c.setRequestProperty("X-Ember-Account", account)
    }
}

package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The app lock: a secret kept on this phone (store "app_lock") and the 6-digit codes
 *  Google Authenticator makes from it (RFC 6238: HMAC-SHA1, 30-second steps). */
object AppLock {
    private const val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    /** Opened with a right code for the life of the process; LockGate follows it. */
    var unlocked by mutableStateOf(false)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("on", false)

    fun secret(ctx: Context): ByteArray? = prefs(ctx).getString("secret", null)?.let(::fromBase32)

    /** Stores the secret and turns the lock on. */
    fun keep(ctx: Context, secret: ByteArray) {
        prefs(ctx).edit().putString("secret", base32(secret)).putBoolean("on", true).commit()
    }

    /** Turns the lock off and forgets the secret. */
    fun turnOff(ctx: Context) { prefs(ctx).edit().clear().commit() }

    /** 160 random bits, the size authenticator apps use for SHA-1. */
    fun newSecret(): ByteArray = ByteArray(20).also { SecureRandom().nextBytes(it) }

    /** What the setup QR holds. */
    fun otpauth(secret: ByteArray) = "otpauth://totp/Ember?secret=${base32(secret)}&issuer=Ember"

    /** The secret as it is typed back in: base32 in groups of four. */
    fun backupKey(secret: ByteArray) = base32(secret).chunked(4).joinToString(" ")

    /** The code of this 30-second step or of the one either side (the phone's clock may drift). */
    fun right(secret: ByteArray, code: String): Boolean {
        val step = System.currentTimeMillis() / 30_000
        return code.length == 6 && (-1L..1L).any { totp(secret, step + it) == code }
    }

    fun unlock(ctx: Context, code: String): Boolean {
        val s = secret(ctx) ?: return false
        if (right(s, code)) unlocked = true
        return unlocked
    }

    /** The secret in a typed backup key, an otpauth:// link or Google Authenticator's export
     *  (otpauth-migration://offline?data=…, the Ember entry or else the first). */
    fun secretFrom(text: String): ByteArray? = runCatching {
        val t = text.trim()
        when {
            t.startsWith("otpauth-migration:") -> {
                val data = android.util.Base64.decode(Uri.parse(t).getQueryParameter("data"), android.util.Base64.DEFAULT)
                val entries = fields(data).filter { it.first == 1 }.mapNotNull { it.second }.map { e ->
                    fields(e).mapNotNull { (f, v) -> v?.let { f to it } }.toMap()
                }
                (entries.firstOrNull { it[3]?.decodeToString() == "Ember" } ?: entries.firstOrNull())?.get(1)
            }
            t.startsWith("otpauth:") -> Uri.parse(t).getQueryParameter("secret")?.let(::fromBase32)
            else -> fromBase32(t)
        }
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun totp(secret: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val at = h[h.size - 1].toInt() and 0xf
        return "%06d".format((ByteBuffer.wrap(h, at, 4).int and 0x7fffffff) % 1_000_000)
    }

    private fun base32(b: ByteArray): String {
        val out = StringBuilder(); var buf = 0; var bits = 0
        for (x in b) {
            buf = (buf shl 8) or (x.toInt() and 0xff); bits += 8
            while (bits >= 5) { out.append(ABC[(buf shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) out.append(ABC[(buf shl (5 - bits)) and 31])
        return out.toString()
    }

    /** Spaces, dashes and padding are ignored; any other stray letter makes it null. */
    private fun fromBase32(s: String): ByteArray? {
        val out = java.io.ByteArrayOutputStream(); var buf = 0; var bits = 0
        for (c in s.uppercase()) {
            if (c == ' ' || c == '-' || c == '=') continue
            val v = ABC.indexOf(c); if (v < 0) return null
            buf = (buf shl 5) or v; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }

    /** The top-level fields of a protobuf message: (field number, bytes of a length-delimited
     *  field, or null for a number). */
    private fun fields(b: ByteArray): List<Pair<Int, ByteArray?>> {
        val out = mutableListOf<Pair<Int, ByteArray?>>(); var i = 0
        fun varint(): Long {
            var r = 0L; var shift = 0
            while (true) { val x = b[i++].toInt(); r = r or ((x and 0x7f).toLong() shl shift); if (x >= 0) return r; shift += 7 }
        }
        while (i < b.size) {
            val tag = varint(); val f = (tag shr 3).toInt()
            when ((tag and 7).toInt()) {
                0 -> { varint(); out += f to null }
                2 -> { val n = varint().toInt(); out += f to b.copyOfRange(i, i + n); i += n }
                1 -> i += 8
                5 -> i += 4
                else -> return out
            }
        }
        return out
    }
}

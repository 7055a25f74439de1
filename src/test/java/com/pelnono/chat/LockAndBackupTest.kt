/*
 * Exercises AppLock's authenticator lock and SettingsBackup's copy. The lock tests check AppLock
 * against a TOTP written out here, and decode its secret from an otpauth URI, a backup key and a
 * migration export built by hand. The backup tests save the providers preferences and clear them
 * as a new install would. MainActivity's start or EmberApp.onCreate then brings them back. Secret
 * keys return only from a sealed copy opened with the lock's backup key.
 */
package com.pelnono.chat

import android.content.Context
import android.os.Environment
import android.util.Base64
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockAndBackupTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The code an authenticator app shows now (RFC 6238, written out apart from AppLock's). */
    private fun authenticator(secret: ByteArray, shift: Long = 0): String {
        // The counter is the number of 30-second steps since the epoch, and shift looks one step
        // back or ahead.
        val t = System.currentTimeMillis() / 30_000 + shift
        // HMAC-SHA1 runs over the counter as 8 big-endian bytes, with byte 0 holding bits 56 to 63
        // and byte 7 bits 0 to 7.
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            .doFinal(ByteArray(8) { (t shr (56 - 8 * it)).toByte() })
        // The low four bits of the last of the 20 HMAC bytes pick an offset from 0 to 15, so the
        // four bytes read end at index 18 at most.
        val o = h[19].toInt() and 15
        // The first byte's top bit is masked off, leaving a 31-bit number. Its last six digits are
        // the code, so 1234 comes out as 001234.
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    @Test
    fun theLockAsksForACodeAndOpensWithTheAuthenticatorsOnly() {
        val secret = AppLock.newSecret()
        // unlocked is set false so the gate starts closed.
        AppLock.keep(ctx, secret); AppLock.unlocked = false
        compose.setContent { CompositionLocalProvider(LocalContext provides ctx) { LockGate { Text("Chats") } } }
        compose.onNodeWithText("Ember is locked").assertIsDisplayed()
        compose.onNodeWithText("Chats").assertDoesNotExist()
        // These are the codes for the previous, current and next step. The wrong code picked below
        // differs from all three, even if the clock ticks over or the lock allows a step of drift.
        val now = (-1L..1L).map { authenticator(secret, it) }
        compose.onNode(hasSetTextAction()).performTextReplacement((0..999_999).map { "%06d".format(it) }.first { it !in now })
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("That code isn't right").assertIsDisplayed()
        compose.onNodeWithText("Chats").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement(authenticator(secret))
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Chats").assertIsDisplayed()
    }

    @Test
    fun googleAuthenticatorsExportGivesEmbersSecret() {
        val ours = AppLock.newSecret(); val other = ByteArray(10) { 7 }
        // A length-delimited protobuf field: tag byte n shl 3 or 2 (field 1 gives 10), then a
        // one-byte length, which only holds for payloads under 128 bytes.
        fun field(n: Int, b: ByteArray) = byteArrayOf((n shl 3 or 2).toByte(), b.size.toByte()) + b
        // One OTP entry as field 1 of the payload, with secret, name and issuer as its fields 1 to
        // 3. The Ember entry comes second, after another issuer's entry.
        fun entry(secret: ByteArray, issuer: String) = field(1, field(1, secret) + field(2, "me".toByteArray()) + field(3, issuer.toByteArray()))
        val data = Base64.encodeToString(entry(other, "Mail") + entry(ours, "Ember"), Base64.NO_WRAP)
        assertArrayEquals(ours, AppLock.secretFrom("otpauth-migration://offline?data=" + URLEncoder.encode(data, "UTF-8")))
        assertArrayEquals(ours, AppLock.secretFrom(AppLock.otpauth(ours)))
        // Text that is in neither form yields null.
        assertNull(AppLock.secretFrom("not a key!"))
    }

    @Test
    fun aBackupBringsTheSettingsBackAfterAReinstall() {
        AppLock.turnOff(ctx)
        prefs("providers").edit().putString("key_openai", "sk-1").putString("your_name", "Ada").commit()
        assertTrue(SettingsBackup.save(ctx))
        prefs("providers").edit().clear().commit()                  // a new install
        Robolectric.buildActivity(MainActivity::class.java).create() // starts
        assertEquals("Ada", prefs("providers").getString("your_name", null))
        assertNull(prefs("providers").getString("key_openai", null)) // an unsealed copy holds no secrets
        assertTrue(SettingsBackup.broughtBack(ctx))
    }

    @Test
    fun theAppsStartCopiesTheSettingsAsCopyNowDoes() {
        AppLock.turnOff(ctx)
        // The copy in public Documents is deleted first, so the file read below can only be the
        // one the start wrote.
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ember/settings.json").apply { delete() }
        prefs("providers").edit().putString("key_openai", "sk-1").putString("your_name", "Ada").commit()
        (ctx as EmberApp).onCreate() // the app starts
        val atStart = JSONObject(copy.readText()).getJSONObject("settings")
        assertTrue(saveSettingsBackup(ctx)) // Copy now
        assertEquals(JSONObject(copy.readText()).getJSONObject("settings").toString(), atStart.toString())
        // Each setting is stored as an object, and a string value sits under s.
        assertEquals("Ada", atStart.getJSONObject("providers").getJSONObject("your_name").getString("s"))
    }

    @Test
    fun aSealedBackupOpensWithTheBackupKeyAndBringsItsSecretsBack() {
        val secret = AppLock.newSecret()
        AppLock.keep(ctx, secret)
        prefs("providers").edit().putString("key_openai", "sk-1").putString("desktop_url", "homepc01").commit()
        assertTrue(SettingsBackup.save(ctx))
        // The lock's secret goes too, so only the backup key can open the sealed copy.
        prefs("providers").edit().clear().commit(); AppLock.turnOff(ctx); AppLock.unlocked = false // a new install
        Robolectric.buildActivity(MainActivity::class.java).create() // starts
        assertNotNull(SettingsBackup.waiting)
        // A random secret fails to open it. The key recovered from backupKey opens it, restores
        // the secrets and turns the lock back on, already unlocked.
        assertFalse(SettingsBackup.openWith(ctx, AppLock.newSecret()))
        assertTrue(SettingsBackup.openWith(ctx, AppLock.secretFrom(AppLock.backupKey(secret))!!))
        assertEquals("sk-1", prefs("providers").getString("key_openai", null))
        assertEquals("homepc01", prefs("providers").getString("desktop_url", null))
        assertTrue(AppLock.enabled(ctx) && AppLock.unlocked)
    }
}

/*
 * Covers tr's lookup in the chosen language with its English fallback, and the device headers
 * emberDevice puts on a connection. The language goes back to English after each test so a choice
 * made here does not leak into other tests.
 */
package com.pelnono.chat

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CoreTypesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After
    fun english() = AppLanguage.choose(ctx, "en")

    @Test
    fun trSpeaksThePickedLanguageAndFallsBackToEnglish() {
        AppLanguage.choose(ctx, "fr")
        assertEquals("Réglages", tr("Settings"))
        // A sentence with no entry in the table comes back exactly as written.
        assertEquals("No such sentence anywhere", tr("No such sentence anywhere"))
        AppLanguage.choose(ctx, "ru")
        // French has an entry for Settings but Russian does not, so the English text comes back
        // even though ru is chosen and, after apply, active.
        assertEquals("Settings", tr("Settings"))
        AppLanguage.apply(ctx)
        assertEquals("ru", AppLanguage.active)
    }

    @Test
    fun emberDeviceTagsARequestWithTheIdThePcKnows() {
        val s = ProviderSettings(ctx)
        s.desktopUrl = "http://192.168.1.5:8765"
        s.desktopDeviceToken = "granted"
        s.learnPc("http://10.0.0.9:8765", "Laptop", "Ember Desktop", null, client = "phone-on-laptop")
        val c = URL("http://127.0.0.1:9/ember/chats").openConnection() as HttpURLConnection
        c.emberDevice(s)
        // With no PC address given, the request carries this phone's own device id and the granted
        // token.
        assertEquals(s.deviceId, c.getRequestProperty("X-Ember-Device"))
        assertEquals("granted", c.getRequestProperty("X-Ember-Device-Token"))
        val other = URL("http://127.0.0.1:9/ember/chats").openConnection() as HttpURLConnection
        // Passing the address of a PC learned with a client name sends that name as the device id
        // instead.
        emberDevice(other, s, "http://10.0.0.9:8765")
        assertEquals("phone-on-laptop", other.getRequestProperty("X-Ember-Device"))
    }
}

package com.pelnono.chat

import android.content.Intent
import android.os.Looper
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val apk = javaClass.getResourceAsStream("/update/Ember.apk")!!.use { it.readBytes() }

    @Test
    fun updateIsFoundDownloadedResumedAfterACutVerifiedAndInstalled() = UpdateServer(apk, 999999, "99.0").use { srv ->
        LoopbackHosts.map("updates.example", srv.port)
        srv.cutAt = apk.size / 2
        runBlocking { UpdatePage.runUpdate(null, ctx) }
        assertEquals(999999L, UpdatePage.found?.code)
        runBlocking { UpdatePage.runUpdate(UpdatePage.found, ctx) }
        assertTrue(UpdatePage.status, UpdatePage.fetched)
        assertTrue(srv.asked.toString(), srv.asked.any { it.startsWith("GET") && it.endsWith("range=bytes=${apk.size / 2}- if-range=${srv.etag}") })
        assertArrayEquals(apk, File(ctx.cacheDir, "updates/Ember-99.0.apk").readBytes())
        val handed = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handed.action)
        assertEquals("application/vnd.android.package-archive", handed.type)
    }

    @Test
    fun aDownloadThatIsNoWholeEmberIsCalledDamagedAndNotInstalled() = UpdateServer(ByteArray(5000) { it.toByte() }, 999999, "99.0").use { srv ->
        LoopbackHosts.map("updates.example", srv.port)
        UpdatePage.damaged = false
        Updater.run(ctx, MainScope())
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (UpdatePage.damaged) break
            Thread.sleep(50)
        }
        assertTrue(Updater.note, UpdatePage.damaged)
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertTrue(File(ctx.cacheDir, "updates").listFiles()!!.none { it.name.endsWith(".apk") })
        UpdatePage.damaged = false // else its dialog meets the next test's start
    }
}

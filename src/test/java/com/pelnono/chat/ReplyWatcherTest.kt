/*
 * Runs the reply watcher service end to end against a local desktop server. The settings point at
 * the server with its key and with reply notifications on, and sync is asked to start the service.
 * The test then drives the started intent through Robolectric's service lifecycle. It polls the
 * shadowed notification manager, first for the browser task notice and then, after a new assistant
 * turn is added, for the answer notice. The checks and the change to the chat data both hold the
 * server object's lock.
 */
package com.pelnono.chat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reply watcher, started by its setting, against the Ember Desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
class ReplyWatcherTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * One server per test instance, built with the same key the settings later give as the desktop
     * key, and closed after each test.
     */
    private val desk = EmberDesktop("pc-key")

    @After fun stop() = desk.close()

    /**
     * True once any posted notification carries the text as its body or its title.
     */
    private fun posted(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text || it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == text }

    /**
     * Polls ok every 100 ms while holding desk's lock, and fails with the label once the time is
     * up; with 10 seconds that is about 100 checks.
     */
    private fun until(what: String, seconds: Int, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!synchronized(desk) { ok() }) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(100) }
    }

    @Test
    fun aNewAnswerOnThePcAndABrowserTaskAreNotified() {
        val chat = desk.chat("Fix the build", "user" to "why is it red?")
        desk.browserJobs += EmberDesktop.BrowserJob("j1", "Book a table", listOf("example.org"))
        ProviderSettings(app).apply {
            desktopUrl = desk.url
            setKey(Provider.DESKTOP, "pc-key")
            notifyReplies = true
        }
        ReplyWatcher.sync(app)
        // Robolectric records a service start instead of running it, so the intent sync sent is
        // taken here and the service is built from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(ReplyWatcher::class.java.name, started.component!!.className)
        // create followed by startCommand with start id 1 runs the service as the system would;
        // the finally block destroys it so its work stops even when a wait times out.
        val watcher = Robolectric.buildService(ReplyWatcher::class.java, started).create().startCommand(0, 1)
        try {
            until("the browser task", 10) { posted("An agent wants to use your browser") }
            // The first look only learns the chats; the answer comes after it, and the next look (a
            // minute on) tells of it.
            Thread.sleep(1_000)
            // The new turn and the later lastActivity are set inside one synchronized block on
            // desk, the same lock that until's checks hold.
            synchronized(desk) { chat.turns += EmberDesktop.Turn("assistant", "A typo"); chat.lastActivity += 1_000 }
            // 75 seconds leaves room for the watcher's next look, about a minute after the first.
            until("the answer's notification", 75) { posted("Claude answered on your PC") }
        } finally { watcher.destroy() }
    }
}

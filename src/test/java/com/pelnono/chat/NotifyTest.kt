/*
 * Checks Notify's reply cards through the notification manager's shadow. Nothing is posted while
 * Notify.visible is true. Replies under the same key collect as messages on a single card. The
 * card's tap opens MainActivity with the given extra, and seen takes the card away.
 */
package com.pelnono.chat

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    @Test
    fun aReplyPostsOneCardPerChatOnlyWhileEmberIsAwayAndSeenTakesItBack() {
        val app = RuntimeEnvironment.getApplication()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        Notify.visible = true
        Notify.reply(app, "chat:1", "Trip", "Claude", "Pack light", "chat" to "1")
        assertEquals(0, posted.allNotifications.size)
        Notify.visible = false
        Notify.reply(app, "chat:1", "Trip", "Claude", "Pack light", "chat" to "1")
        Notify.reply(app, "chat:1", "Trip", "Claude", "And a hat", "chat" to "1")
        // single fails unless both replies landed on one notification.
        val card = posted.allNotifications.single()
        // The card's messages array lists each reply's text in the order the replies came.
        assertEquals(listOf("Pack light", "And a hat"),
            @Suppress("DEPRECATION") card.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() })
        val tap = shadowOf(card.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "1", tap.component?.className to tap.getStringExtra("chat"))
        Notify.seen(app, "chat:1")
        assertEquals(0, posted.allNotifications.size)
    }
}

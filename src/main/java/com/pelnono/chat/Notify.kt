package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.os.Build

// Background "a reply arrived" notifications. One rolling notification per chat (keyed by chat id) that
// grows with a Messaging-style thread instead of one card per message. It is dismissable, and nothing is
// posted while Ember is in front.
object Notify {
    private const val MESSAGES = "ember_messages"

    /** True while Ember is in the foreground. Nothing is posted then. */
    @Volatile var visible = false

    // Rolling per-chat buffers of (sender, text, time), kept for the life of the process.
    private val recent = HashMap<String, ArrayDeque<Triple<String, String, Long>>>()

    private fun channel(ctx: Context): NotificationManager {
        val n = ctx.getSystemService(NotificationManager::class.java)
        if (n.getNotificationChannel(MESSAGES) == null) {
            // IMPORTANCE_HIGH: shows as a heads-up and in the shade.
            val ch = NotificationChannel(MESSAGES, tr("Messages"), NotificationManager.IMPORTANCE_HIGH)
            ch.description = tr("Replies in your chats while Ember isn't open")
            n.createNotificationChannel(ch)
        }
        return n
    }

    /** Adds a reply to the chat's thread and posts/updates its notification, unless Ember is visible. */
    fun reply(ctx: Context, key: String, chat: String, sender: String, text: String, open: Pair<String, String>) {
        // Blank replies are dropped before the buffer is touched, so an empty bubble is never
        // added.
        if (visible || text.isBlank()) return
        val n = channel(ctx)
        if (!n.areNotificationsEnabled()) return
        // The buffer is shared between threads, and only the copy taken under the lock is
        // rendered.
        val lines = synchronized(recent) {
            val q = recent.getOrPut(key) { ArrayDeque() }
            q.addLast(Triple(sender, text.trim().take(600), System.currentTimeMillis()))
            // Only the six newest replies are kept. Each is trimmed and cut to 600 characters.
            while (q.size > 6) q.removeFirst()
            q.toList()
        }
        val tap = Intent(ctx, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(open.first, open.second)
        // key.hashCode() serves as both the request code and the notification id, so each chat
        // keeps one PendingIntent and one card.
        val pi = PendingIntent.getActivity(ctx, key.hashCode(), tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = Notification.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_flame)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setCategory(Notification.CATEGORY_MESSAGE)
        if (Build.VERSION.SDK_INT >= 28) {
            // MessagingStyle — the chat thread grows inside the notification, and a new reply
            // lands as the last bubble.
            val me = Person.Builder().setName(tr("You")).build()
            val style = Notification.MessagingStyle(me).setConversationTitle(chat).setGroupConversation(true)
            for ((who, what, at) in lines) style.addMessage(what, at, Person.Builder().setName(who).build())
            b.setStyle(style)
        } else {
            // Before API 28 only the newest reply shows. lines is never empty here because one was
            // just added.
            b.setContentTitle(chat).setContentText("$sender: ${lines.last().second}")
        }
        // Posting again under the same id replaces the chat's card instead of adding another.
        runCatching { n.notify(key.hashCode(), b.build()) }
    }

    /** Drops the chat's buffer and cancels its notification. */
    fun seen(ctx: Context, key: String) {
        synchronized(recent) { recent.remove(key) }
        // Cancels by the same hash id that reply() posts under.
        runCatching { ctx.getSystemService(NotificationManager::class.java).cancel(key.hashCode()) }
    }
}

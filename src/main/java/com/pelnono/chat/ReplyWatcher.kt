/*
 * A foreground service polls every 15 seconds while it runs. It posts one notification for each
 * new browser job awaiting approval, and on every fourth pass one for each known chat whose last
 * activity moved forward. sync starts or stops the service from the reply setting. onStartCommand
 * sets up the channels and the ongoing notice, and onDestroy cancels the loop. seen and toldJobs
 * belong to this instance, so a recreated service learns the chats again and forgets which jobs it
 * announced.
 */
package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReplyWatcher : Service() {

    private var job: Job? = null
    private val seen = mutableMapOf<String, Long>()   // title → last-seen activity
    private val toldJobs = mutableSetOf<String>()     // job ids we've already asked about

    companion object {
        private const val WATCHING = "ember_watching"
        private const val REPLIES  = "ember_replies"
        private const val APPROVALS= "ember_approvals"

        private const val ONGOING_ID = 41

        // Start the watcher when reply notifications are on, stop it when they're off.
        fun sync(ctx: Context) {
            val on = ProviderSettings(ctx).notifyReplies
            val i = Intent(ctx, ReplyWatcher::class.java)
            // startForegroundService requires the service to call startForeground soon after, and
            // onStartCommand does that first thing.
            if (on) ctx.startForegroundService(i) else ctx.stopService(i)
        }
    }

    /**
     * The system calls this when its time limit for this foreground service type runs out; the
     * service drops its notification and stops, and onDestroy then cancels polling.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels()
        // Channels are created first because a notification posted to a channel that does not
        // exist is not shown.
        startForeground(ONGOING_ID, ongoing())
        // A repeated start, such as another sync call, reuses the running loop instead of
        // launching a second one.
        if (job == null) job = watch()
        return START_STICKY
    }

    override fun onDestroy() { job?.cancel(); job = null; super.onDestroy() }

    /**
     * The scope is standalone, so only cancelling the returned Job stops the loop.
     */
    private fun watch(): Job = CoroutineScope(Dispatchers.IO).launch {
        val s = ProviderSettings(applicationContext)
        var tick = 0
        var primed = false
        while (true) {
            // Every loop: any browser job the agent asked your permission for.
            runCatching { fetchBrowserJobs(s) }.getOrNull()?.forEach { j ->
                if (toldJobs.add(j.id)) askAbout(j)
            }

            // Every 4th loop (~1 min): did a reply land in any chat?
            if (tick++ % 4 == 0) {
                // tick is 0, 4, 8 and so on at these passes, so chats are checked at once and then
                // about every 60 seconds; a failed fetch waits for the next such pass.
                runCatching { fetchChats(s) }.getOrNull()?.let { chats ->
                    chats.forEach { c ->
                        val prev = seen[c.title]
                        seen[c.title] = c.lastActivity
                        // A title seen for the first time has no prev and is only recorded; a
                        // notification needs a later, larger lastActivity for a known title.
                        if (primed && prev != null && c.lastActivity > prev) tell(c.title)
                    }
                    // primed is set only after a fetch that succeeded, so if the first attempt
                    // fails, the next success is still the learning pass.
                    primed = true   // the first pass just learns what's already there
                }
            }
            delay(15_000)
        }
    }

    private fun askAbout(j: BrowserJobAsk) {
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(this, j.id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, APPROVALS)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(tr("An agent wants to use your browser"))
            .setContentText(j.goal)
            .setStyle(Notification.BigTextStyle().bigText(j.goal + "\n" + tr("Sites") + ": " + j.sites.joinToString(", ")))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        notifier().notify(j.id.hashCode(), n)
    }

    private fun tell(title: String) {
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("remote_chat", title)
        // The request code is derived from the title, so each chat keeps its own PendingIntent
        // with its own remote_chat extra.
        val pi = PendingIntent.getActivity(this, title.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, REPLIES)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(title)
            .setContentText("Claude answered on your PC")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        notifier().notify(title.hashCode(), n)   // one entry per chat
    }

    private fun ongoing(): Notification = Notification.Builder(this, WATCHING)
        .setSmallIcon(R.drawable.ic_flame)
        .setContentTitle("Ember is watching your chats")
        .setContentText("You'll be told when Claude answers on your PC.")
        .setOngoing(true)
        .build()

    private fun notifier() = getSystemService(NotificationManager::class.java)

    private fun channels() {
        val m = notifier()
        // Importance goes from minimal for the ongoing notice to high for approvals; creating an
        // existing channel again keeps the importance the user chose.
        m.createNotificationChannel(NotificationChannel(WATCHING, "Watching your chats", NotificationManager.IMPORTANCE_MIN))
        m.createNotificationChannel(NotificationChannel(REPLIES, "Replies from your PC", NotificationManager.IMPORTANCE_DEFAULT))
        m.createNotificationChannel(NotificationChannel(APPROVALS, tr("Browser jobs to approve"), NotificationManager.IMPORTANCE_HIGH))
    }
}

/*
 * Runs the natural-voice install on a worker thread while the service holds the foreground.
 * Progress is mirrored into VoiceInstall on the main thread and into an ongoing notification.
 * start() launches the service, and the shared busy flag lets only one worker run at a time. When
 * the worker finishes, it sets VoiceInstall's label, error and changed fields, and the service
 * then stops itself.
 */
package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Fetches the natural-voice model inside a foreground service,
 * so the download survives the app being backgrounded.
 *
 * The UI watches [VoiceInstall] for progress.
 */
class VoiceDownload : Service() {

    /**
     * VoiceInstall fields are written only through this handler, so UI-visible state changes on
     * the main thread even though the worker reports from its own thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * On a foreground-service timeout, the install is asked to cancel, and the service leaves the
     * foreground and stops at once.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        KokoroVoice.cancelInstall()
        done()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val first = tr("Starting download…")
        // This runs before the busy check, so every start request puts the service in the
        // foreground, including repeat requests while a download is already running.
        note(first, 0)
        if (busy) return START_NOT_STICKY
        busy = true
        main.post { VoiceInstall.error = ""; VoiceInstall.label = first; VoiceInstall.fraction = 0f }
        thread {
            try {
                var shown = -1
                KokoroVoice.install(applicationContext) { frac, label ->
                    main.post { VoiceInstall.fraction = frac; VoiceInstall.label = label }
                    // Example: frac 0.37 gives pct 37 and bucket 18. Then 0.38 gives bucket 19 and
                    // refreshes the notification, while 0.39 is still bucket 19 and is skipped.
                    val pct = (frac * 100).toInt()
                    // Only refresh the notification every two percent.
                    if (pct / 2 != shown) { shown = pct / 2; note(label, pct) }
                }
                main.post {
                    VoiceInstall.label = ""
                    VoiceInstall.error = ""
                    // changed is bumped on success and on failure, but not on cancellation.
                    VoiceInstall.changed++
                }
            } catch (e: InstallCancelled) {
                main.post { VoiceInstall.label = "" }
            } catch (e: Throwable) {
                main.post {
                    VoiceInstall.label = ""
                    VoiceInstall.error = e.message ?: tr("Download failed")
                    VoiceInstall.changed++
                }
            } finally {
                // Cleared in finally so that a later start can launch a new worker whatever the
                // outcome.
                busy = false
                main.post { done() }
            }
        }
        return START_NOT_STICKY
    }

    private fun done() { runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }; stopSelf() }

    private fun note(text: String, pct: Int) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Natural voice"), NotificationManager.IMPORTANCE_LOW),
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Ember")
            .setContentText(text)
            .setProgress(100, pct.coerceIn(0, 100), false)
            .setOngoing(true)
            .build()
        // The overload taking a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIF_ID, n)
    }

    companion object {
        @Volatile private var busy = false

        fun running() = busy

        /**
         * A failure from startForegroundService is returned in the Result instead of being thrown.
         */
        fun start(ctx: Context): Result<ComponentName?> =
            runCatching { ctx.startForegroundService(Intent(ctx, VoiceDownload::class.java)) }

        private const val CHANNEL = "voice-download"
        private const val NOTIF_ID = 7
    }
}

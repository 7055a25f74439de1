package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps Ember's process in the foreground while the ChatGPT sign-in page is open in the
 * browser, so the loopback server is still there when the page sends the browser back.
 */
class LoginKeepAlive : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tr("Sign in with ChatGPT"), NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle("Ember")
            .setContentText(tr("Waiting for ChatGPT sign-in…"))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIF_ID, n)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "sign-in"
        private const val NOTIF_ID = 8

        /** A refused start only means the process may be let go while the page is open. */
        fun start(ctx: Context) { runCatching { ctx.startForegroundService(Intent(ctx, LoginKeepAlive::class.java)) } }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LoginKeepAlive::class.java)) }
    }
}

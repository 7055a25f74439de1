package com.pelnono.chat

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Process-wide hooks: the application [Context] for code that lives outside an Activity, and the
 * crash logger that writes the report to `last_crash.txt`.
 */
class EmberApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: the crash handler and following() run after it, and reading the lateinit
        // before this throws.
        context = this
        installCrashLogger()
        following()
    }

    /**
     * Writes the crash report to disk, then hands the crash on to the previous handler so the
     * process still dies.
     */
    private fun installCrashLogger() {
        // Read before replacing, so the new handler chains to the earlier one instead of to
        // itself.
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        // The crash-screen process does not write a report of its own.
        val recovering = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            Application.getProcessName().endsWith(":crash")
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (!recovering) runCatching {
                File(filesDir, "last_crash.txt").writeText(
                    "Ember ${runCatching {
                        packageManager.getPackageInfo(packageName, 0).versionName
                    }.getOrDefault("")} · ${Build.MODEL} · Android ${Build.VERSION.RELEASE}\n\n" +
                        Log.getStackTraceString(error))
            }
            fallback?.uncaughtException(thread, error)
        }
    }

    /**
     * Applies the language, loads the history, copies the settings backup, readies the reading
     * voice, starts the reply watcher when its notifications are on and starts following the
     * network state.
     * Skipped in the crash-screen process.
     */
    private fun following() {
        // getProcessName() needs API 28; below that every process takes this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            Application.getProcessName().endsWith(":crash")) return
        AppLanguage.apply(this)
        PersonalHistory.init(this)
        // The logins are copied at every start (a blank phone writes no copy).
        saveSettingsBackup(this)
        Speaker.init(this)
        ReplyWatcher.sync(this)
        runCatching {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { Net.online = true; LanRoute.forget() }
                override fun onLost(network: Network) { Net.online = false; LanRoute.forget() }
            })
            // Sets the starting state; no active network gives null capabilities and counts as
            // offline.
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            Net.online = (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
        }
    }

    companion object {
        lateinit var context: Context
            private set
    }
}

package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared state of an update check and download. Owns its own scope so the
// check is not tied to the caller's scope.
object Updater {
    // null = idle; otherwise the download fraction.
    var progress by mutableStateOf<Float?>(null)
    var opened by mutableStateOf(0)
    var newer by mutableStateOf(false)
    // Status text shown while checking or downloading.
    var note by mutableStateOf("")
    private val own = MainScope()

    fun run(ctx: Context, scope: CoroutineScope) {
        // A non-null progress means a check is running or its final note is still shown, so a
        // second call is ignored until done() resets it.
        if (progress != null) return
        progress = 0f; note = "Checking…"
        own.launch {
            val u = withContext(Dispatchers.IO) { latest() }
            when {
                u == null -> { note = "Couldn't reach updates.example"; done() }
                // Compares build numbers, not names, and an equal build counts as up to date.
                u.code <= installedCode(ctx) -> { note = "Ember is up to date"; done() }
                else -> {
                    note = String.format(tr("Getting Ember %s"), u.name)
                    val err = download(ctx, u,
                        { if (it.isNotEmpty()) note = it },
                        { p -> progress = p })
                    // Remember the build once it has been downloaded.
                    if (err == null) seen(ctx).edit().putLong("got", u.code).apply()
                    // "damaged" sets a flag on the update page and clears the note, while any
                    // other non-null error string is shown as the note unchanged.
                    if (err == "damaged") UpdatePage.damaged = true
                    note = when (err) { "damaged" -> ""; null -> "Ready — finish the install when Android asks."; else -> err }
                    done()
                }
            }
        }
    }

    // Leaves the final note visible briefly, then returns to idle.
    private suspend fun done() { delay(2500); progress = null; note = "" }
}

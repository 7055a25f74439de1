package com.pelnono.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Handles a press of the update button: pauses a running download,
// downloads a release that was already found, or checks for a newer one.
suspend fun runEmberUpdate(
    u0: Update?,
    ctx: Context,
    busy: MutableState<Boolean>,
    progress: MutableState<Float>,
    status: MutableState<String>,
    found: MutableState<Update?>,
) {
    // Pressing the button again while it runs pauses the download
    // rather than starting another
    if (busy.value) {
        // Only sets the flag; the call already running clears busy and pausing when its download
        // returns.
        UpdatePage.pausing = true
        return
    }
    if (u0 != null) {
        // Clear flags left by an earlier pause or finished download before starting again.
        UpdatePage.pausing = false
        UpdatePage.fetched = false
        busy.value = true
        progress.value = 0f
        status.value = tr("Downloading Ember") + " " + u0.name + "…"
        // The size is looked up once and then remembered
        if (UpdatePage.sizeMb == null) {
            // The check branch below stores the size when it finds a release, so it is usually
            // reused here.
            UpdatePage.sizeMb = withContext(Dispatchers.IO) { sizeMb(u0) }
        }
        val problem = download(ctx, u0,
            onStatus = { if (it.isNotEmpty()) status.value = it },
            onProgress = { progress.value = it })
        busy.value = false
        if (problem == null) {
            found.value = null
            progress.value = 1f
            UpdatePage.fetched = true
        }
        // A paused or failed download can be resumed later
        UpdatePage.resumable = problem != null
        if (problem == "damaged") UpdatePage.damaged = true
        // "damaged" leaves the status blank; any other problem string is shown as it stands.
        status.value = if (problem == null)
            tr("Ready \u2014 finish the install when Android asks.")
        else when (problem) { "paused" -> tr("Update paused, press to continue")
            "damaged" -> ""; else -> problem }
        UpdatePage.pausing = false
        return
    }
    // Nothing found yet: check for the newest release; a same or older
    // code is not an update
    UpdatePage.fetched = false
    status.value = tr("Checking…")
    val latestNow = withContext(Dispatchers.IO) { latest() }
    when {
        latestNow == null -> status.value = tr("Couldn't reach embermobile.app. Try again later.")
        latestNow.code <= installedCode(ctx) ->
            status.value = tr("No update is available, you have the latest version")
        else -> {
            val mb = withContext(Dispatchers.IO) { sizeMb(latestNow) }
            UpdatePage.sizeMb = mb
            found.value = latestNow
            // Locale.US keeps a dot separator, so 12.3456 becomes " · 12.35 MB"; a null size adds
            // nothing.
            status.value = "Ember ${latestNow.name} " + tr("update available") +
                (mb?.let { " · %.2f MB".format(Locale.US, it) } ?: "")
        }
    }
}

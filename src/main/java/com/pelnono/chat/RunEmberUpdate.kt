package com.pelnono.chat

import android.content.Context

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Handles a press of the update button: pauses a running download,
// downloads a release that was already found, or checks for a newer one.
suspend fun UpdatePage.runUpdate(release: Update?, ctx: Context) {
    // Pressing the button again while it runs pauses the download
    // rather than starting another
    if (busy) {
        // Only sets the flag; the call already running clears busy and pausing when its download
        // returns.
        UpdatePage.pausing = true
        return
    }
    if (release != null) {
        // Clear flags left by an earlier pause or finished download before starting again.
        UpdatePage.pausing = false
        UpdatePage.fetched = false
        busy = true
        progress = 0f
        status = tr("Downloading Ember") + " " + release.name + "…"
        // The size is looked up once and then remembered
        if (UpdatePage.sizeMb == null) {
            // The check branch below stores the size when it finds a release, so it is usually
            // reused here.
            UpdatePage.sizeMb = withContext(Dispatchers.IO) { sizeMb(release) }
        }
        val problem = download(ctx, release,
            onNote = { if (it.isNotEmpty()) status = it },
            onProgress = { progress = it })
        busy = false
        if (problem == null) {
            found = null
            progress = 1f
            UpdatePage.fetched = true
        }
        // A paused or failed download can be resumed later
        UpdatePage.resumable = problem != null
        if (problem == "damaged") UpdatePage.damaged = true
        // "damaged" leaves the status blank; any other problem string is shown as it stands.
        status = if (problem == null)
            tr("Ready \u2014 finish the install when Android asks.")
        else when (problem) { "paused" -> tr("Update paused, press to continue")
            "damaged" -> ""; else -> problem }
        UpdatePage.pausing = false
        return
    }
    // Nothing found yet: check for the newest release; a same or older
    // code is not an update
    UpdatePage.fetched = false
    status = tr("Checking…")
    val latestNow = withContext(Dispatchers.IO) { latest() }
    when {
        latestNow == null -> status = tr("Couldn't reach embermobile.app. Try again later.")
        latestNow.code <= installedCode(ctx) ->
            status = tr("No update is available, you have the latest version")
        else -> {
            val mb = withContext(Dispatchers.IO) { sizeMb(latestNow) }
            UpdatePage.sizeMb = mb
            found = latestNow
            // Locale.US keeps a dot separator, so 12.3456 becomes " · 12.35 MB"; a null size adds
            // nothing.
            status = "Ember ${latestNow.name} " + tr("update available") +
                (mb?.let { " · %.2f MB".format(Locale.US, it) } ?: "")
        }
    }
}

/*
 * Builds a plain-text send intent whose text ends with the download link and shows it through the
 * system chooser.
 */
package com.pelnono.chat

import android.content.Context
import android.content.Intent

/** Invite friends — opens the Android share sheet with Ember's download link. */
object ShareApp {
    const val DOWNLOAD_URL = "https://app-download.example"

    fun share(ctx: Context) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Ember")
            .putExtra(Intent.EXTRA_TEXT, "Try Ember — AI chat with GPT, Claude, Grok and models that run on your phone: $DOWNLOAD_URL")
        // NEW_TASK lets this start from a non-Activity context such as the application.
        ctx.startActivity(Intent.createChooser(send, "Share Ember").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

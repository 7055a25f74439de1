package com.pelnono.chat

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Open the ChatGPT sign-in page in a Custom Tab and tell the user to finish there. */
fun openSignInPage(activity: Activity, pending: Auth.Pending, model: ChatViewModel) {
    // Sign-in completes in the Custom Tab, not here, and the status says so.
    CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(pending.url))
    model.signInStatus = "Finish signing in on the ChatGPT page…"
}

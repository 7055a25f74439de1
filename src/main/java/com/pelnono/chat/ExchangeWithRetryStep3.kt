package com.pelnono.chat

/** Tells the user to return to the app to finish signing in. */
internal suspend fun ChatViewModel.exchangeWithRetryStep3() {
    // Only updates the status text, and does not wait for the user.
    signInStatus = "Almost done — switch back to Ember…"
}

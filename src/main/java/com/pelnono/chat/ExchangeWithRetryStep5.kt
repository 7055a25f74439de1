/*
 * Shows sign-in progress by setting the view model's signInStatus text.
 */
package com.pelnono.chat

internal suspend fun ChatViewModel.exchangeWithRetryStep5() {
    signInStatus = "Finishing sign-in…"
}

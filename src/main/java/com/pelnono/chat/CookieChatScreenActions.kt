/*
 * Offers a Whole chat button, only when the chat isn't too long, and a Cancel button; both clear
 * work.joining.
 */
package com.pelnono.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CookieChatScreenActions(
    work: ChatWork,
    store: CookieStore,
    title: String,
    who: ModelChoice,
) {
    if (!work.tooLong) {
        // Keyed on work, store, title and who, so the click lambda is rebuilt only when one of
        // them changes.
        TextButton(onClick = remember(work, store, title, who) { {
            work.joining = null
            store.setGuestMode(title, who.model, "whole")
        } }) { Text("Whole chat") }
    }
    TextButton(onClick = remember(work) { { work.joining = null } }) { Text("Cancel") }
}

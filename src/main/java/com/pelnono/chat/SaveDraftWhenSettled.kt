package com.pelnono.chat

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/** The typed draft is saved once typing settles; an emptied input is saved at once. */
private suspend fun saveDraftWhenSettled(work: ChatWork, store: CookieStore, title: String) {
    // Each new input cancels the pending 600 ms wait, so only settled text is saved.
    snapshotFlow { work.input }.drop(1).collectLatest { t ->
        if (t.isNotEmpty()) delay(600)
        store.setDraft(title, t)
    }
}

package com.pelnono.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Catch up now, then drop the pull. */
suspend fun catchUpAndUnpull(
    catching: Mutex,
    vm: ChatViewModel,
    store: CookieStore,
    title: String,
    msgs: SnapshotStateList<RemoteMsg>,
    loading: MutableState<Boolean>,
    pcId: String,
    note: MutableState<String>,
    lastPcModelState: MutableState<String>,
    modelState: MutableState<String>,
    scope: CoroutineScope,
    pulled: MutableState<Boolean>,
) {
    try {
        // The finally below also runs if this coroutine is cancelled, so pulled never stays true
        // once this returns or throws.
        catchUp(catching, vm, store, title, msgs, loading, pcId, note, lastPcModelState, modelState, scope, fresh = true)
    } finally {
        // Drop the pull whether or not the catch-up worked.
        pulled.value = false
    }
}

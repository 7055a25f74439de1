package com.pelnono.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Catches up with the chat right away. */
suspend fun catchUpNow(
    catching: Mutex, vm: ChatViewModel, store: CookieStore, title: String, msgs: SnapshotStateList<RemoteMsg>,
    loading: MutableState<Boolean>, pcId: String, note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>, scope: CoroutineScope
) = catchUp(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, model, scope, true)

package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Catches up with the chat right away. */
private suspend fun catchUpNow(
    work: ChatWork, vm: ChatViewModel, store: CookieStore, title: String, pcId: String,
    msgs: SnapshotStateList<RemoteMsg>, ctx: Context, scope: CoroutineScope
) = catchUp(work, vm, store, title, pcId, msgs, ctx, scope, true)

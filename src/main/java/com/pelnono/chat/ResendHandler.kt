package com.pelnono.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Sends a text again: drops a matching failed bubble, checks the PC for it, then puts it in the box and sends it.
class ResendHandler(private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<RemoteMsg>, private val scope: CoroutineScope, private val store: CookieStore, private val title: String, private val catching: Mutex, private val vm: ChatViewModel, private val loading: androidx.compose.runtime.MutableState<Boolean>, private val pcId: String, private val note: androidx.compose.runtime.MutableState<String>, private val lastPcModel: androidx.compose.runtime.MutableState<String>, private val selectedModel: androidx.compose.runtime.MutableState<String>, private val input: androidx.compose.runtime.MutableState<String>, private val attached: androidx.compose.runtime.snapshots.SnapshotStateList<Attachment>, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val ctx: Context, private val watching: androidx.compose.runtime.MutableState<Job?>, private val working: androidx.compose.runtime.MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(
        again: String
    ) {
                // If a failed user message with the same words is in the list, take it out
                // so the resend doesn't leave the same message twice.
                val failed = msgs.indexOfLast { it.role == "user" && it.error && sameWords(it.text, again) }
                // indexOfLast picks the newest matching failed copy. Only that one is removed,
                // even when several match.
                val retrying = failed >= 0
                if (retrying) {
                    // This is removed and saved before the coroutine starts, so the catch-up below
                    // already sees the list without it.
                    msgs.removeAt(failed)
                    saveChat(msgs, scope, store, title)
                }

                scope.launch {
                    // With no failed copy to replace, the PC check is skipped and the text is sent
                    // straight away.
                    if (retrying) {
                        val before = msgs.count { it.role == "user" && !it.error && sameWords(it.text, again) }
                        // Ask the PC first - it may have received the message even though the send looked failed.
                        catchUp(
                            catching,
                            vm,
                            store,
                            title,
                            msgs,
                            loading,
                            pcId,
                            note,
                            lastPcModel,
                            selectedModel,
                            scope,
                            fresh = false
                        )
                        // Only a new non-failed user message with the same words, added by the
                        // catch-up, counts here.
                        if (msgs.count { it.role == "user" && !it.error && sameWords(it.text, again) } > before) {
                            return@launch    // it did land; never send it twice
                        }
                    }
                    // The send step is given input rather than the text itself, so the text goes
                    // in the box first. A draft already there, and the pictures picked for it, stay.
                    val draft = input.value
                    input.value = again
                    send(
                        androidx.compose.runtime.mutableStateListOf(),
                        store,
                        title,
                        vm,
                        msgs,
                        scope,
                        input,
                        busy,
                        ctx,
                        pcId,
                        note,
                        watching,
                        working,
                        catching,
                        loading,
                        lastPcModel,
                        selectedModel
                    )
                    input.value = draft
                    store.setDraft(title, draft)
                }
    }
}

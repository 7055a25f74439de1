/*
 * Draws the content of one lazy-list item for a chat with no messages, picking between a fetching
 * view and an idle view from the shared loading flag. The class is itself a composable function
 * value taking a LazyItemScope, so it can be passed where an item's content lambda is expected. It
 * reads only loading.value and hands every other collaborator, plus its scope, to catchUpNow when
 * the button is pressed. ResendHandler passes the same mutex, message list and loading flag to
 * catchUp.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Placeholder item for an empty chat: a loading note while the chat is fetched from the PC, otherwise a button to fetch it.
class ClaudeChatItem(private val scope: CoroutineScope, private val catching: Mutex, private val vm: ChatViewModel, private val store: CookieStore, private val title: String, private val loading: androidx.compose.runtime.MutableState<Boolean>, private val pcId: String, private val note: androidx.compose.runtime.MutableState<String>, private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<RemoteMsg>, private val lastPcModel: androidx.compose.runtime.MutableState<String>, private val selectedModel: androidx.compose.runtime.MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope
    ) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 40.dp),
                    Arrangement.Top,
                    Alignment.CenterHorizontally
                ) {
                    // Reading loading.value during composition subscribes this item to it, so
                    // whenever the flag changes, the item recomposes into the other branch.
                    if (loading.value) {
                        FillingFlame()
                        Text(
                            "Fetching this chat from your PC…",
                            Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    } else {
                        Text(
                            "Nothing here yet. What you type is typed into this chat on your PC.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                        // The click handler returns at once, and catchUpNow runs in a new
                        // coroutine on the injected scope, so its lifetime follows that scope
                        // rather than this item.
                        OutlinedButton(
                            { scope.launch { catchUpNow(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, selectedModel, scope) } },
                            Modifier.padding(top = 12.dp)
                        ) { FetchButtonLabel() }
                    }
                }
    }
}

/** A flame that fills and empties while the chat is fetched. */
@Composable
private fun FillingFlame() {
    // Alpha rises from 0.25 to 1 over 900 ms and then reverses, so one dim-bright-dim cycle takes
    // 1.8 s and the icon never fully vanishes.
    val fill by rememberInfiniteTransition().animateFloat(0.25f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse))
    // The null content description leaves the icon unannounced, and the Text beside it carries the
    // meaning.
    Icon(painterResource(R.drawable.ic_flame), null, Modifier.size(36.dp).alpha(fill), tint = MaterialTheme.colorScheme.primary)
}

/**
 * The label shown is whatever tr returns for the fixed English phrase.
 */
@Composable
private fun FetchButtonLabel() = Text(tr("Fetch it again"))

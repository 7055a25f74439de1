package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

// One chat message. A class so fields can be mutated in place; the mutable
// fields are observable state, so changing one recomposes only what reads it.
// `id` is the stable row key.
class UiMsg(
    val role: String,
    initial: String,
    initialAttachments: List<Attachment> = emptyList(),
    val id: String = UUID.randomUUID().toString(),
    val time: Long = System.currentTimeMillis(),
    initialModel: String = "",
) {
    /**
     * Copies the initial attachments into an observable list, so later changes to the caller's
     * list are not seen here, while adds or removes here recompose whatever reads them.
     */
    val attachments: SnapshotStateList<Attachment> = mutableStateListOf<Attachment>().apply { addAll(initialAttachments) }
    /**
     * Only text, model and attachments take constructor values; every other flag starts false, and
     * every other string and list starts empty.
     */
    var text: String by mutableStateOf(initial)
    var error: Boolean by mutableStateOf(false)
    var notice: Boolean by mutableStateOf(false)
    var isStep: Boolean by mutableStateOf(false)
    val details: SnapshotStateList<String> = mutableStateListOf()
    val sizes: SnapshotStateList<String> = mutableStateListOf()
    var showDetails: Boolean by mutableStateOf(false)
    var model: String by mutableStateOf(initialModel)
    val sources: SnapshotStateList<Source> = mutableStateListOf()
    var searched: Boolean by mutableStateOf(false)
    var making: Boolean by mutableStateOf(false)
    var status: String by mutableStateOf("")
    var seen: Boolean by mutableStateOf(false)
    var showTime: Boolean by mutableStateOf(false)
    var showSources: Boolean by mutableStateOf(false)

    // A separator row rather than a real message.
    val isMarker: Boolean get() = role == "marker"
}

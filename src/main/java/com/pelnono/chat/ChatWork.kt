package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

// One chat's working state, kept in snapshot state outside the compose tree.
class ChatWork(store: CookieStore, title: String, startModel: String) {
    /**
     * Most fields are snapshot state so compose redraws on change. sendNow, retrying and misses
     * are plain fields, so changing them never triggers a redraw.
     */
    var sending by mutableStateOf<Job?>(null)        // the in-flight send
    var working by mutableStateOf(false)             // this chat has a send in flight
    var opened by mutableStateOf(false)              // loaded messages
    var loading by mutableStateOf(false)             // still loading
    var pulled by mutableStateOf(false)              // already pulled
    var stoppedAt by mutableLongStateOf(0L)          // when the Stop button was hit
    var sendingText by mutableStateOf("")            // what was sent
    val attached = mutableStateListOf<Attachment>()  // ready to send
    val docs = mutableStateListOf<PickedDoc>()       // documents ready to send
    var attachError by mutableStateOf("")
    var picturing by mutableStateOf(false)             // a photo is being processed
    var plusOpen by mutableStateOf(false)            // the attach row is toggled up
    var showContext by mutableStateOf(false)         // the full-context dialog
    var viewing by mutableStateOf<ImageBitmap?>(null) // a sent photo opened full-size
    var sendNow = false                              // send exactly what's in the box
    var busy by mutableStateOf(false)
    var calledBack by mutableStateOf(false)
    var heldWhileBusy by mutableStateOf(false)
    var retryId by mutableStateOf<String?>(null)     // this chat's held-back id
    /**
     * Keeps insertion order and drops duplicate ids. It is neither snapshot state nor
     * synchronized.
     */
    val retrying: MutableSet<String> = LinkedHashSet() // ids being retried
    var note by mutableStateOf("")                   // a warning or error to show
    var synced by mutableStateOf(false)              // this chat's held-back list was already synced
    var model by mutableStateOf(startModel)          // the model to talk to
    var lastPcModel by mutableStateOf("")
    var joining by mutableStateOf<ModelChoice?>(null)
    var tooLong by mutableStateOf(false)             // the last send hit the length limit
    var asking by mutableStateOf<List<String>>(emptyList()) // the question claude is waiting on
    var askingAbout by mutableStateOf("")
    var notices by mutableStateOf<List<String>>(emptyList()) // notices to show
    var autoPicking by mutableStateOf(false)         // open the picker right away
    /**
     * Store values are read once, when this object is built. Later store changes don't reach these
     * fields.
     */
    var autoText by mutableStateOf(store.autoText(title)) // what to send automatically
    /**
     * Always starts at 5, unlike autoLeft and autoSent, which come from the store.
     */
    var autoCount by mutableIntStateOf(5)
    var input by mutableStateOf(store.draft(title))    // what's being typed
    var putBack by mutableStateOf<String?>(null)     // a send that didn't go through, put back in the box
    /**
     * Both lists are looked up by title only at construction. The title itself isn't kept.
     */
    val heldBack = heldShown(title)                    // held-back messages shown in this chat
    val waitingHere = heldMsgs(title)                // messages still waiting for this chat
    val guestSlots = mutableStateListOf<Int>()       // background automations running here
    var autoLeft by mutableIntStateOf(store.autoLeft(title)) // autoresumes left
    var autoSent by mutableIntStateOf(store.autoSent(title)) // autoresumes sent
    /**
     * Atomic rather than snapshot state, so any thread can read or flip it directly.
     */
    val leaving = AtomicBoolean(false)                // the chat screen is gone
    /**
     * A coroutine Mutex suspends waiters instead of blocking threads. It isn't reentrant, so
     * locking it again inside a pull suspends forever.
     */
    val catching = Mutex()                            // one pull at a time per chat
    var watching by mutableStateOf<Job?>(null)        // the job watching the transcript
    var resumeOwed by mutableStateOf(false)           // a resume is owed but hasn't started
    /**
     * A plain Int, neither atomic nor observed.
     */
    var misses = 0                                    // polls in a row that missed
}

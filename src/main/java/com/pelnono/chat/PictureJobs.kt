package com.pelnono.chat

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Picture work runs in an app-wide scope, so it outlives the screen that
// started it. Each result is stored under its message time, and the screen
// picks it up from `done`.
object PictureJobs {
    /**
     * SupervisorJob keeps one failed picture from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val running: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val done = mutableStateMapOf<Long, RemoteMsg>()

    /** Swap the placeholder for the finished paper, wherever it belongs. */
    fun finish(store: CookieStore, title: String, m: RemoteMsg) {
        // Same lock as in start, so the two read-modify-write passes on the store never
        // interleave.
        synchronized(this) {
            val list = store.messages(title)
            val idx = list.indexOfFirst { it.at == m.at && it.guest == m.guest }
            // An unmatched message is appended; a matched one is replaced only while it still
            // holds placeholder or lost-connection text.
            if (idx < 0) store.setMessages(title, list + m)
            else if (list[idx].text.isBlank() || list[idx].text == MAKING_PICTURE || list[idx].text.startsWith("Connection lost")) {
                val l = list.toMutableList(); l[idx] = m; store.setMessages(title, l)
            }
        }
        // The state map is updated on the main thread.
        Handler(Looper.getMainLooper()).post { done[m.at] = m }
    }
    val work: CoroutineScope get() = scope
    fun start(
        store: CookieStore, title: String, at: Long, label: String,
        work: suspend () -> RemoteMsg
    ) {
        running.add(at)
        scope.launch {
            // A failure becomes an error message with the same time and guest, so it still
            // replaces the placeholder.
            val m = runCatching { work() }.getOrElse {
                RemoteMsg("assistant", it.message ?: tr("Couldn't make the picture."), error = true, at = at, guest = label)
            }
            // The placeholder is found by its message time and guest.
            synchronized(PictureJobs) {
                store.setMessages(title, store.messages(title).map { if (it.at == at && it.guest == label) m else it })
            }
            running.remove(at)
            withContext(Dispatchers.Main) { done[at] = m }
        }
    }
}

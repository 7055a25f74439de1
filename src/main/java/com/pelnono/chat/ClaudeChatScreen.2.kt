package com.pelnono.chat

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ClaudeChatScreen(creds: Creds, chatId: String?, title: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val store = remember { ClaudeStore(ctx) }
    var opened by remember { mutableStateOf(false) }
    val msgs = remember { mutableStateListOf<RemoteMsg>() }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var stoppedAt by remember { mutableLongStateOf(0L) }
    var pulled by remember { mutableStateOf(false) }    // pull-to-refresh (swipe down)
    var watching by remember { mutableStateOf<Job?>(null) }
    var loading by remember { mutableStateOf(true) }
    var note by remember { mutableStateOf("") }
    val useSys = store.useSysModel
    // With the system model on, the chat model starts empty instead of the stored choice.
    var model by remember { mutableStateOf(if (useSys) "" else store.chatModel) }
    var lastPcModel by remember { mutableStateOf("") }
    var findOpen by remember { mutableStateOf(false) }
    var find by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(emptyList<String>()) }
    var askingAbout by remember { mutableStateOf("") }
    val attached = remember { mutableStateListOf<Attachment>() }   // pictures staged for sending (≤4)
    var attachError by remember { mutableStateOf("") }    // tells the user why a picture couldn't be added
    var plusOpen by remember { mutableStateOf(false) }    // bottom-sheet: gallery / camera
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    var viewing by remember { mutableStateOf<ImageBitmap?>(null) }       // full-screen tap-to-zoom

    // Loads the picture off the main thread and stages it, keeping at most four attachments.
    fun addPicture(uri: Uri) {
        // Clears the previous message so a stale error isn't shown during a new attempt.
        attachError = ""
        scope.launch {
            val got = withContext(Dispatchers.IO) { pictureResult(ctx, uri) }
            // The limit is checked when loading finishes, so several pending picks still stop at
            // four; extras are dropped without setting attachError.
            got.onSuccess { if (attached.size < 4) attached.add(it) }
            got.onFailure { attachError = it.message ?: "Couldn't load that picture" }
        }
    }

    // Copies the list here, before switching to IO, so the background write gets a fixed snapshot
    // rather than the state list the UI keeps changing. Saved under the chat title.
    fun save() { val s = msgs.toList(); scope.launch(Dispatchers.IO) { store.setMessages(title, s) } }
}

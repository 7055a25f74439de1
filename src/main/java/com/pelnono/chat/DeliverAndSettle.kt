package com.pelnono.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keep the files, deliver until the PC takes the work, then settle the UI. */
internal suspend fun Context.deliverAndSettle(
    msgId: String,
    files: List<PickedDoc>,
    vm: ChatViewModel,
    title: String,
    toClaude: String,
    pictures: List<Attachment>,
    pcId: String,
    work: ChatWork,
): Result<Boolean> {
    keepSentFiles(this, msgId, files) // survive until the PC really took it
    // The kept files are forgotten only when delivery succeeds.
    val r = deliverUntilTaken(
        vm.settings, title, toClaude, pictures.map { it.base64 }, pcId,
        files, msgId, true,
        { work.calledBack },
        { work.note = it },
    ); if (r.isSuccess) { forgetSentFiles(this, msgId) }
    // A true result marks the message queued and false marks it taken; these and the note clear
    // run on Main.
    if (r.getOrNull() == true) withContext(Dispatchers.Main) { markQueuedOnPc(vm, msgId) }
    if (r.getOrNull() == false) withContext(Dispatchers.Main) { markTakenByPc(vm, msgId) }
    if (r.isSuccess) withContext(Dispatchers.Main) { clearRetryNote(work) }
    return r
}

package com.pelnono.chat

/** A picture job: its id, the prompt, and the images that go with it. */
class PictureJob(val id: String, val prompt: String, val images: List<String>)

/** Draws a picture the paired PC asked this phone for and sends it back, or why there is none.
 *  Only the phone's own ways of drawing are used: the PC can't be asked to draw its own job. */
fun runPictureJob(job: PictureJob, vm: ChatViewModel) {
    var picture: String? = null
    val r = runCatching { vm.drawPicture(job.prompt, job.images, phoneOnly = true) { if (picture == null) picture = it } }
    runCatching { sendPictureBack(vm.settings, job.id, picture, r.exceptionOrNull()?.plainly() ?: tr("no picture came back")) }
}

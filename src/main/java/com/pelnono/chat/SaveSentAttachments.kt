package com.pelnono.chat

import android.app.Application

/** Save each sent attachment to the "Ember Uploads" gallery folder. */
fun saveSentAttachments(sent: List<Attachment>, ctx: Application) =
    sent.forEach { Images.saveToGallery(ctx, it.base64, "Ember Uploads") }

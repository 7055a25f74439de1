package com.pelnono.chat

/** Saves a created picture to the device gallery. */
fun ChatViewModel.savePictureToGallery(b64: String) {
    // Takes the same base64 text that the picture worker receives.
    Images.saveToGallery(getApplication(), b64, "Ember Created")
}

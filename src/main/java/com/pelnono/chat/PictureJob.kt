package com.pelnono.chat

/** A picture job: its id, the prompt, and the images that go with it. */
class PictureJob(val id: String, val prompt: String, val images: List<String>)

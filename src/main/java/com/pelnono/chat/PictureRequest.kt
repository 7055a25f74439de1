package com.pelnono.chat

import org.json.JSONObject

// What to put on the paper depends on who is drawing.
class PictureRequest(
    val maker: String,
    val prompt: String,
    val label: String,
    val api: JSONObject? = null
)

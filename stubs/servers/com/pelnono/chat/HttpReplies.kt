package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

// Test harness for the stand-in servers on loopback: how each of them answers a request.

/** Answers [ex] with [code] and the JSON [j]. */
internal fun send(ex: HttpExchange, code: Int, j: JSONObject) {
    ex.responseHeaders.add("Content-Type", "application/json")
    send(ex, code, j.toString().toByteArray())
}

/** Answers [ex] with [code] and the bytes [b]. */
internal fun send(ex: HttpExchange, code: Int, b: ByteArray) {
    ex.sendResponseHeaders(code, b.size.toLong())
    ex.responseBody.use { it.write(b) }
}

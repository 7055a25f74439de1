package com.pelnono.chat

import java.io.File

/**
 * How many user and assistant messages in a saved Claude chat contain [query],
 * ignoring case. Returns 0 when the chat file is missing, the query is blank,
 * or reading fails.
 */
fun claudeHits(ctx: android.content.Context, title: String, query: String): Int {
  return runCatching {
    val q = query.trim().lowercase()
    // Any character other than a letter, digit, '-' or '_' becomes '_', and the result is capped
    // at 60 characters.
    val safe = title.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("").take(60)
    // The hex hash of the full title keeps files apart when two titles clean to the same 60
    // characters.
    val file = File(File(ctx.filesDir, "remote-chats"), "${safe}_${Integer.toHexString(title.hashCode())}.json")
    if (!file.exists()) return 0
    // A blank query would match every message, since contains("") is always true.
    if (q.isEmpty()) return 0
    val arr = org.json.JSONArray(file.readText())
    (0 until arr.length()).count { i ->
      val m = arr.getJSONObject(i)
      (m.optString("role") in setOf("user", "assistant")) &&
        m.optString("text").lowercase().contains(q)
    }
  }.getOrDefault(0)
}

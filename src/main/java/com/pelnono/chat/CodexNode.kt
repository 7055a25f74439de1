package com.pelnono.chat

import org.json.JSONObject

/** One node of a Codex screen, read from its raw JSON object. */
class CodexNode(val raw: JSONObject) {
  /**
   * Missing keys read as empty strings, and a missing enabled reads as false.
   */
  val id: String get() = raw.optString("id")
  val role: String get() = raw.optString("role")
  val text: String get() = raw.optString("text")
  val enabled: Boolean get() = raw.optBoolean("enabled")
}

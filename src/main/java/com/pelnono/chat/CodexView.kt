package com.pelnono.chat

/** The phone's Codex view: title, chats, turns, and the current question
 *  with its answer nodes.
 */
class CodexView(
  val title: String,
  val chats: List<CodexNode>,
  val turns: List<CodexTurn>,
  val asking: String = "",
  val answers: List<CodexNode> = emptyList(),
)

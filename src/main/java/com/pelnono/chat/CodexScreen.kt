package com.pelnono.chat

/** One screen from the computer: its window, its context and its nodes. */
class CodexScreen(
  val window: String,
  val context: String,
  val nodes: List<CodexNode>,
)

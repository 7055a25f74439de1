package com.pelnono.chat

/** One conversation turn: who spoke and the text. */
class CodexTurn(val who: String, val text: String)

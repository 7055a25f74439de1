package com.pelnono.chat

/** Something an agent on the PC waits for the user to allow. */
class Approval(val id: String, val what: String, val detail: String)

package com.pelnono.chat

/** The messages the [CookieStore] keeps for the chat with this title. */
internal fun CookieStore.keptMessages(title: String): List<RemoteMsg> = messages(title)

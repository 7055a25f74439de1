/*
 * One search result pointing to a message within a chat, with a snippet.
 */
package com.pelnono.chat

class SearchHit(val chatId: String, val chatTitle: String, val msgId: String, val time: Long, val snippet: String)

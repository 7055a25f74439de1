/*
 * Holds a chat's title, id and lastActivity value, all read-only after construction.
 */
package com.pelnono.chat

class AccountChat(val title: String, val id: String, val lastActivity: Long)

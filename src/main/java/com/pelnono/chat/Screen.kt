/*
 * Names the app's screens as string route constants; because the object is private, it is usable
 * only within this file.
 */
package com.pelnono.chat

private object Screen { const val CHAT = "chat"; const val SETTINGS = "settings"; const val TERMINAL = "terminal"; const val MONITOR = "monitor"; const val CODEX_CLI = "codex-cli"; const val REMOTE = "remote"; const val PICTURES = "pictures"; const val PC_CHATS = "pc-chats"; const val COOKIE = "cookie"; const val SEARCH = "search"; const val NEW_CHAT = "new-chat"; const val BRAND = "brand" }

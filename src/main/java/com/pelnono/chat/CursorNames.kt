package com.pelnono.chat

// Process-wide map from id to name, shared across threads.
object CursorNames {
  @Volatile var byId: Map<String, String> = emptyMap()
}

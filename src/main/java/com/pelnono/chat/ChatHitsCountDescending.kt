package com.pelnono.chat

/** Rank by hit count (descending). */
val byHitsDesc = compareByDescending<ChatHits> { it.count }

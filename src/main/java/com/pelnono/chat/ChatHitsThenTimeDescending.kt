package com.pelnono.chat

/** Tie-break by newest time. */
val byHitsThenNewest = byHitsDesc.thenByDescending { it.time }

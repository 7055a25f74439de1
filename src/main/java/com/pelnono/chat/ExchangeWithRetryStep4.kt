package com.pelnono.chat

/** Predicate that passes once the observed flag is true. */
internal val exchangeWithRetryStep4: suspend (Boolean) -> Boolean = { it }

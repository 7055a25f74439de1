package com.pelnono.chat

/** Newest-first comparator for a Cursor thread's lastActivity. */
private class CursorChatsComparator<T> : java.util.Comparator<Pair<T, com.pelnono.chat.RemoteChat>> {
    /**
     * Comparing b before a reverses the natural order, so the newest thread comes first.
     */
    override fun compare(a: Pair<T, com.pelnono.chat.RemoteChat>, b: Pair<T, com.pelnono.chat.RemoteChat>): Int =
        compareValues(b.second.lastActivity, a.second.lastActivity)
}

package com.pelnono.chat

/**
 * Deleted messages of a chat, recorded as key → time of deletion, so that a deletion
 * survives merging two copies of the same chat.
 */
object ChatDeletions {
    /** The field name of the deletion record. */
    const val FIELD = "deletedMessages"

    /** A message's key: its id, or "time|text" when it has no id. */
    fun key(id: String, time: Long, text: String): String =
        if (id.isNotEmpty()) id else "$time|$text"

    /** Joins two deletion records, keeping the later date for each key. */
    fun union(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
        val out = a.toMutableMap()
        // A missing key counts as Long.MIN_VALUE, so any incoming time is taken; on equal times
        // the value from a stays.
        for ((k, v) in b) if ((out[k] ?: Long.MIN_VALUE) < v) out[k] = v
        return out
    }

    /**
     * Stamps each key with one deletion time, later than both [now] and the chat's own
     * last update.
     */
    fun stamp(keys: List<String>, now: Long, chatUpdatedAt: Long): Map<String, Long> {
        // Example: now 100, chatUpdatedAt 150 gives 151, so the deletion outdates the chat's last
        // update.
        val at = maxOf(now, chatUpdatedAt + 1L)
        return keys.associateWith { at }
    }

    /** The chat's timestamp, raised to its latest deletion. */
    fun updatedAt(activity: Long, deletions: Map<String, Long>): Long =
        maxOf(activity, deletions.values.maxOrNull() ?: 0L)

    /** The result of a merge: the messages in time order, the joined deletions and the new date. */
    class Settled<T>(val messages: List<Row<T>>, val deletions: Map<String, Long>, val updatedAt: Long)

    class Row<T>(val key: String, val time: Long, val value: T)

    /**
     * Merges a local chat with the same chat seen elsewhere.
     *
     * Messages known only on this device are kept unless a deletion record names them;
     * incoming messages named by a deletion are dropped. The resulting date is one past
     * the incoming one (with deletions counted) when local-only messages were kept, so
     * the merged copy outranks both inputs; otherwise it stays as it was.
     */
    fun <T> settle(
        here: List<Row<T>>,
        deletionsHere: Map<String, Long>,
        incoming: List<Row<T>>,
        deletionsIncoming: Map<String, Long>,
        incomingUpdatedAt: Long,
    ): Settled<T> {
        val gone = union(deletionsHere, deletionsIncoming)
        // A message present on both sides is taken from the incoming copy.
        val theirs = incoming.map { it.key }.toSet()
        val onlyHere = here.filter { it.key !in theirs && it.key !in gone }
        // Incoming rows come first and sortedBy is stable, so on equal times incoming rows stay
        // ahead.
        val kept = (incoming.filterNot { it.key in gone } + onlyHere).sortedBy { it.time }
        val stamp = updatedAt(incomingUpdatedAt, gone)
        // Example: incoming date 200, latest deletion 210 gives 210, or 211 when local-only
        // messages were kept.
        return Settled(kept, gone, if (onlyHere.isEmpty()) stamp else stamp + 1)
    }
}

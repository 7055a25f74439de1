package com.pelnono.chat

/**
 * Decides whether a message needs a live web search. Heuristic, local, instant.
 */
object SearchPolicy {
    /**
     * Matched against the lowercased, trimmed text and anchored at the start, so a greeting only
     * counts when the message opens with it.
     */
    private val CHAT = Regex("^(hi|hello|hey|yo|sup|thanks|thank you|thx|ok|okay|cool|nice|great|lol|haha|good (morning|night|evening|afternoon)|how are you|what's up|whats up|bye|see you|yes|no|sure)\\b")
    private val CREATIVE = Regex("\\b(write|draft|poem|story|joke|translate|rewrite|reword|summari[sz]e|explain this|fix (this|my)|code|function|script|regex|sql|email to|letter to|brainstorm|pretend|role ?play)\\b")
    private val RESEARCH = Regex("\\b(latest|news|today|tonight|tomorrow|yesterday|this (week|month|year)|current(ly)?|right now|price|prices|cost|how much|weather|forecast|score|scores|result|results|release(d)?|launch(ed)?|update|version|who (is|was|are|won)|where (is|are|can)|when (is|was|did|does|will)|what happened|stock|exchange rate|near me|open now|opening hours|schedule|review|reviews|compare|vs\\.?|best|cheapest|recommend(ed)?|how (do|to|can) i (buy|get|find)|20[2-3]\\d)\\b")
    /**
     * A question with no research signal needs at least five words: "what is a monad" (four)
     * returns false.
     */
    private val QUESTION = Regex("^(who|what|when|where|which|how|why|is|are|was|were|does|do|did|can|could|will|should|has|have)\\b")

    /** true if `text` would benefit from a live web lookup. */
    fun needsSearch(text: String): Boolean {
        val t = text.lowercase().trim()
        val words = t.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Fewer than three words never searches, even "weather today?".
        if (words.size < 3) return false                    // too short to be a real info ask
        if (words.size <= 6 && CHAT.containsMatchIn(t)) return false   // tiny conversational nudge
        // Checked before RESEARCH, so "write a poem about the latest news" stays false.
        if (CREATIVE.containsMatchIn(t)) return false       // creative / transform — model's own knowledge
        if (RESEARCH.containsMatchIn(t)) return true        // explicit recency / lookup signal
        // A real question about something concrete → search. Otherwise chat, skip it.
        return (t.endsWith("?") || QUESTION.containsMatchIn(t)) && words.size >= 5
    }
}

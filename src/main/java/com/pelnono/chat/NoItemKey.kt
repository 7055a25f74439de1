package com.pelnono.chat

/* The grid's default per-item lambda: gives null for every item. */
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored: every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}

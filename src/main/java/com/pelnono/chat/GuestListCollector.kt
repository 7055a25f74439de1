package com.pelnono.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves the live guest roster for the chat whenever it changes (unless the pane is
 * leaving) and remembers it as the previous roster for the next change.
 */
internal class GuestListCollector(
    private val work: ChatWork,
    private val store: CookieStore,
    private val title: String,
    private val lastGuests: Ref.ObjectRef<List<ModelChoice>>,
) : FlowCollector<List<ModelChoice>> {
    override suspend fun emit(now: List<ModelChoice>) {
        // The save is skipped while the pane is leaving.
        if (!work.leaving.get()) store.setGuests(title, now)
        // This is updated even when the save is skipped, so the next change is compared with this
        // roster.
        lastGuests.element = now
    }
}

package com.pelnono.chat

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, the current input is saved as the chat's draft. */
private class DraftDisposer(
    private val store: CookieStore, private val title: String, private val work: ChatWork
) : DisposableEffectResult {
    /**
     * This saves without the settle delay, so leaving keeps the latest typing.
     */
    override fun dispose() { store.setDraft(title, work.input) }
}

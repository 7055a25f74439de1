package com.pelnono.chat

import kotlinx.coroutines.CompletableDeferred

/**
 * Runs the agents in [order] one after another. In "boss" mode [lead] does the work and
 * the others add only their own view; in "discussion" mode they talk the message over and
 * [lead] then writes up the result.
 */
internal suspend fun ChatViewModel.inOrder(
    order: List<ModelChoice>,
    mode: String,
    lead: ModelChoice,
    you: String,
    leadName: String,
    search: Boolean,
) {
    for ((i, who) in order.withIndex()) {
        // The lead is matched by model, so every entry sharing the lead's model gets the lead
        // hint.
        val hint = when {
            mode == "boss" && who.model == lead.model -> "You lead this chat: do what $you asks, in full."
            mode == "boss" -> "$leadName leads this chat and does the work. Give $you your own view, briefly, without restating the others."
            // Any other mode gets no hint, so no system message is added.
            mode == "discussion" -> "The agents are talking $you's message over before $leadName reports back. Add your own thinking briefly: build on it, question it or improve what the others said."
            else -> null
        }
        // web search only for the first agent
        ask(who, hint, search && i == 0)
    }
    // In discussion mode the lead sums up once everyone has spoken.
    if (mode == "discussion") {
        val close = "The agents have talked it over. Write $you the result: what you all concluded and what to do next, clearly and briefly."
        // The lead speaks a second time here, always without web search.
        ask(lead, close, webSearch = false)
    }
}

/** One turn of an ordered chat: [who] answers into a new message, seeing the conversation
 *  plus [system]. Suspends until this turn has finished, so the turns run one after another. */
private suspend fun ChatViewModel.ask(who: ModelChoice, system: String?, webSearch: Boolean) {
    // A cleared chat skips this turn without adding a reply.
    if (messages.isEmpty()) return
    val reply = UiMsg("assistant", "", initialModel = who.model)
    messages.add(reply)
    val finished = CompletableDeferred<Unit>()
    // The hint is appended after the history, so it is the last message the model sees.
    val history = apiHistoryAs(messages.size - 2, who.model) +
        listOfNotNull(system?.let { ChatApi.Msg("system", it) })
    respond(
        reply, history, who.provider, who.model,
        false, imageProvider, webSearch,
        onFinished = { finished.complete(Unit) },
    )
    finished.await()
}

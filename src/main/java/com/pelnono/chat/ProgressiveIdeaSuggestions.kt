package com.pelnono.chat

/** Three short things the person might say next, asked of the agent that just answered and
 *  shown one by one as each line of its answer comes in. */
object ProgressiveIdeaSuggestions {
    fun askForSuggestionsTask(asked: String, answered: String, vm: ChatViewModel, pr: Provider, model: String) {
        val prompt = "Here is the last exchange of a chat.\n<user>\n${asked.take(2000)}\n</user>\n" +
            "<assistant>\n${answered.take(4000)}\n</assistant>\n\n" +
            "Write three short things the user might say next, in the user's language, each under " +
            "ten words, one per line, with no numbering and nothing else."
        val out = StringBuilder()
        // Lines without their end yet are held back, so a half-written idea is never shown.
        fun ideas(all: Boolean) = out.split('\n').let { if (all) it else it.dropLast(1) }
            .map { it.trim().trimStart('-', '*', '•').trim().trim('"') }.filter { it.isNotEmpty() }.take(3)
        runCatching {
            vm.askAgent(ModelChoice(pr, model), listOf(ChatApi.Msg("user", prompt))) { d ->
                out.append(d)
                if ('\n' in d) ideas(false).let { vm.main.post { vm.suggestions = it } }
            }
        }.onFailure { return }
        ideas(true).let { vm.main.post { vm.suggestions = it } }
    }
}

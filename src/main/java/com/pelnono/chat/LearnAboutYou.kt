/*
 * Sends one update prompt built from recent text to the chosen provider and collects the streamed
 * reply. It hands the reply to PersonalHistory only when the stream ends without throwing.
 */
package com.pelnono.chat

/** Asks the given provider to update PersonalHistory from the recent text and
 *  stores the reply when the request succeeds. */
fun learnAboutYou(recent: String, pr: Provider, vm: ChatViewModel, s: String) {
  val out = StringBuilder()
  val msgs = listOf(ChatApi.Msg("user", PersonalHistory.updatePrompt(recent)))
  val ok = runCatching {
    when (pr) {
      Provider.CHATGPT -> vm.streamChatGpt(s, msgs, out, { out.append(it) }, { _ -> })

      Provider.CLAUDE -> ClaudeApi.stream(vm.settings.key(pr), s, msgs) { out.append(it) }

      Provider.CUSTOM -> OpenAiCompat.stream(vm.settings.customUrl, vm.settings.key(pr), s, msgs) { out.append(it) }

      // The route's three parts fill the base URL, key and model slots used by the other
      // OpenAI-compatible calls.
      Provider.DESKTOP -> vm.desktopRoute(s).let { (b, k, m) ->
        OpenAiCompat.stream(b, k, m, msgs) { out.append(it) }
      }

      Provider.SSH -> SshChat.stream(vm.settings, msgs) { out.append(it) }

      else -> OpenAiCompat.stream(pr.baseUrl, vm.settings.key(pr), s, msgs) { out.append(it) }
    }
  }.isSuccess
  // Text that a failed stream already appended is dropped here, not stored.
  if (!ok) return
  PersonalHistory.take(out.toString())
}

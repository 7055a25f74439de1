package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    val settings = ProviderSettings(app)
    private val repo = ChatRepository(settings)
    private val chats = ChatStore(app)
    private val statePrefs = app.getSharedPreferences("forge_state", android.content.Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /** The active chat. */
    var currentChatId = "default"
        private set

    private fun chatOf(pid: String) = chats.load(currentChatId)[pid].orEmpty()
    private fun setChatOf(pid: String, list: List<UiMsg>) {
        // Replaces only this provider's list; other providers' lists in the chat are kept.
        chats.save(currentChatId, chats.load(currentChatId) + (pid to list))
    }

    /** Title of the chat on the PC linked to the active chat, or blank if there is none. */
    fun claudeOnPc(): String = settings.pcChat(currentChatId)

    private val joiningClaudeState = mutableStateOf(false)
    var joiningClaude: Boolean
        get() = joiningClaudeState.value
        set(value) { joiningClaudeState.value = value }

    /** The conversation as a plain-text transcript, skipping markers and blank messages. */
    private fun asPlainText(): String = buildString {
        appendLine("Here is a conversation I had with another assistant. Carry on from here.")
        appendLine()
        for (m in messages) {
            if (m.isMarker || m.text.isBlank()) continue
            appendLine(if (m.role == "user") "Me:" else "${m.model.ifBlank { "Assistant" }}:")
            appendLine(m.text.trim())
            appendLine()
        }
    }

    /** Can this chat be handed to Claude on the user's PC? Only when the desktop provider
     *  has both a URL and a key. */
    fun canHandOver(): Boolean =
        settings.desktopUrl.isNotBlank() && settings.key(Provider.DESKTOP).isNotBlank()

    /** Bring this whole conversation into a chat on the user's PC.
     *
     *  First the context is handed over, then the model switch is issued into that same chat,
     *  so the agent over there runs the model picked on the phone. */
    fun joinClaudeOnPc(model: String, answerHere: Boolean = false, then: (String) -> Unit) {
        // Only one join may run at a time; the flag is cleared on the main thread when the attempt
        // ends.
        if (joiningClaude) return
        // Captured once so the link is saved for the chat that started the join, even if the
        // active chat changes meanwhile.
        val chatId = currentChatId
        val already = settings.pcChat(chatId)
        // The transcript is built here, before the coroutine starts, so it reflects the messages
        // as they were when the join began.
        val context = asPlainText()
        joiningClaude = true
        // Shown while joining; removed once the attempt ends.
        val progress = UiMsg("assistant", "Bringing Claude on your PC into this chat\u2026").also { it.isNotice = true }
        messages.add(progress)

        // Work out which chat on the PC belongs to this conversation: the new chat is found by
        // diffing what existed before the hand-over against what exists now.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // A chat already linked to this one skips the hand-over and only gets the model
                // switch.
                var title = already
                if (title.isBlank()) {
                    // A failed listing counts as no existing chats rather than a failed join.
                    val before = runCatching { fetchChats(settings).map { it.title }.toSet() }.getOrDefault(emptySet())
                    handOverToClaude(settings, context)
                    // Polls up to 12 times, 2.5 s apart, giving the PC about 30 s to show the new
                    // chat. If several new titles appear, the most recently active one wins.
                    for (i in 0 until 12) {
                        delay(2500)
                        // A failed listing just means another retry. A chat that never shows up
                        // here is still a failure below.
                        title = (runCatching { fetchChats(settings) }.getOrElse { emptyList() })
                            .filter { it.title !in before }
                            .maxByOrNull { it.lastActivity }
                            ?.title ?: continue
                        break
                    }
                    if (title.isBlank()) throw Exception("Claude didn’t open the chat on your PC")
                    settings.setPcChat(chatId, title)
                }
                // Best-effort: a failed model switch doesn't fail the join.
                if (model.isNotBlank()) {
                    runCatching { deliver(settings, title, "/model $model", emptyList()) }
                }
                title
            }
            // The work runs on the IO dispatcher, but messages and selection state are changed
            // only on the main thread.
            main.post {
                joiningClaude = false
                messages.remove(progress)
                val title = result.getOrNull()
                if (title == null) {
                    messages.add(UiMsg("assistant", "Claude on your PC didn’t join: ${result.exceptionOrNull()?.message ?: "Couldn’t reach your PC"}").also { it.isNotice = true })
                }
                if (title != null) {
                    val choice = ModelChoice(Provider.DESKTOP, "claude-desktop/$title")
                    // Either answer here with the PC chat, or ask it alongside the active model.
                    if (answerHere) {
                        // Removed from alsoAsk so the PC chat isn't asked twice once it becomes
                        // the selected model.
                        alsoAsk.removeAll { it.model == choice.model }
                        selectModel(choice)
                    } else if (!isAlsoAsked(choice) && !(active == choice.provider && activeModel == choice.model)) {
                        alsoAsk.add(choice)
                    }
                    messages.add(UiMsg("marker", "Claude on your PC joined this chat", provider = "claude-desktop"))
                    persist()
                    // Refresh the remote chats so the drawer gains the new entry.
                    loadRemoteChats()
                }
                // An empty string tells the caller the join succeeded.
                then(result.exceptionOrNull()?.message ?: "")
            }
        }
    }

    /** Hand this conversation to Claude on the PC as plain text, then refresh the remote chats. */
    fun handOverToClaude(model: String, then: (String) -> Unit) {
        val context = asPlainText()
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { handOverToClaude(settings, context); delay(4000); loadRemoteChats() }
            main.post { then(r.exceptionOrNull()?.message ?: "") }
        }
    }

}

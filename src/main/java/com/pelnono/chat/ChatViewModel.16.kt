package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val settings = ProviderSettings(application)

    private val main = Handler(Looper.getMainLooper())

    val messages: SnapshotStateList<UiMsg> = mutableStateListOf()
    val pending: SnapshotStateList<Attachment> = mutableStateListOf()
    internal val pendingFiles: SnapshotStateList<PickedDoc> = mutableStateListOf()
    private val alsoAsk: SnapshotStateList<ModelChoice> = mutableStateListOf()


    /** Messages typed while Ember is busy. Sent in order as soon as it is free. */
    class Queued(val text: String, val pictures: List<Attachment>, internal val files: List<PickedDoc> = emptyList())
    private val queueFile get() = File(getApplication<Application>().filesDir, "ember-queue.json")

    val queued = mutableStateListOf<Queued>()

    private var queueWatch: kotlinx.coroutines.Job? = null

    private fun watchQueue() {
        if (queueWatch?.isActive == true) return
        queueWatch = viewModelScope.launch {
            while (queued.isNotEmpty()) {
                kotlinx.coroutines.delay(700)
                // The model must stay free on two checks in a row, about 1.4 seconds apart, before
                // the next queued message goes out.
                if (busy || joiningClaude) continue
                kotlinx.coroutines.delay(700)
                if (busy || joiningClaude) continue
                // Taking from the front keeps queued messages going out in the order they were
                // written.
                val next = queued.removeAt(0)
                // The queued attachments go back into the pending lists so that send() picks them
                // up exactly as if they had just been attached.
                pending.addAll(next.pictures); pendingFiles.addAll(next.files)
                send(next.text)
            }
        }
    }

    // Hands the message to Claude on the PC, then polls every 3 seconds (up to 60 times) for its answer.
    private fun sendToPc(text: String) {
        val title = claudeOnPc()
        val chatId = currentChatId
        // The pictures are copied before pending is cleared, so the delivery still sends them.
        val sent = pending.toList()
        messages.add(UiMsg("user", text.trim(), sent))
        pending.clear()
        startAnswering(chatId)
        val thinking = UiMsg("assistant", "", recipient = "claude-desktop")
        messages.add(thinking)
        viewModelScope.launch(Dispatchers.IO) {
            val posted = runCatching {
                deliver(settings, title, text.trim(), sent.map { it.base64 }, settings.pcChatId(chatId))
            }
            if (posted.isFailure) {
                main.post {
                    doneAnswering(chatId)
                    messages.remove(thinking)
                    messages.add(UiMsg("assistant", posted.exceptionOrNull()?.message ?: "Couldn’t reach your PC")
                        .apply { error = true })
                }
                return@launch
            }
            main.post { thinking.status = "Claude is reading it on your PC…" }
            var answered = false
            // This waits at most 60 × 3 s = 180 s for an answer.
            for (i in 0 until 60) {
                delay(3000)
                // The user moved to another chat: stop waiting here.
                if (currentChatId != chatId) {
                    main.post {
                        messages.remove(thinking)
                        doneAnswering(chatId)
                    }
                    return@launch
                }
                answered = runCatching {
                    // The callback removes the placeholder as soon as the answer arrives.
                    pullPc(title, chatId) { main.post { messages.remove(thinking) } }
                }.getOrDefault(false)
                if (answered) break
            }
            main.post {
                doneAnswering(chatId)
                messages.remove(thinking)
                if (!answered) {
                    messages.add(UiMsg("assistant",
                        "Claude on your PC hasn’t answered yet. It will appear here when it does.")
                        .apply { notice = true })
                } else askTheOthers()
            }
        }
    }

    fun send(text: String) {
        if (text.isBlank() && pending.isEmpty() && pendingFiles.isEmpty()) return
        // Typed commands must never reach a model. Dispatch first, and stop.
        if (pending.isEmpty() && pendingFiles.isEmpty()) {
            // Typed commands are only checked when nothing is attached, so a message with
            // attachments always goes on to a model.
            if (TypedCall.take(getApplication(), text)) return
        }
        PersonalHistory.rememberIfAsked(text)

        // Sending while busy queues the message instead of dropping it. It goes
        // out on its own once Ember frees up, in the order it was written.
        if (busy || joiningClaude) {
            // Copies are stored because the pending lists are cleared right after.
            queued.add(Queued(text.trim(), pending.toList(), pendingFiles.toList()))
            pending.clear()
            pendingFiles.clear()
            watchQueue()
            return
        }

        suggestions = emptyList()

        if (isPcChat() && activeModel.startsWith("claude-desktop/")) { sendToPc(text); return }

        // This check comes before anything is added or cleared, so the user can switch models and
        // send the same message again.
        if (pending.isNotEmpty() && !seesPictures(activeModel)) {
            messages.add(UiMsg("assistant",
                "$activeModel can't see pictures. Pick GPT, Claude or Gemini from the model list to send this one.")
                .apply { notice = true })
            return
        }

        startNewDayIfNeeded()

        val provider = active
        val model = activeModel
        val makeImage = imageMode
        if (!makeImage) {
            val left = effectiveModel()
            // With no earlier model, the marker goes at the very top of the chat.
            if (left == null) messages.add(0, UiMsg("marker", model, recipient = model))
            else if (left != model) messages.add(UiMsg("marker", "Switched to $model", recipient = model))
        }

        val sentPictures = pending.toList()
        val sentFiles = pendingFiles.toList()
        pendingFiles.clear()
        // For example, "hi" with a.pdf shows as "hi\n📄 a.pdf", and a blank text with a.pdf shows
        // as "📄 a.pdf".
        val shown = (text.trim() + sentFiles.joinToString("") { "\n📄 ${it.name}" }).trim()
        val user = UiMsg("user", shown, sentPictures).also { msg ->
            sentFiles.forEach { d -> fileText(d)?.let { msg.details.add("file:${d.name}\n$it") } }
        }
        messages.add(user)
        pending.clear()
        if (sentPictures.isNotEmpty()) {
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) { sentPictures.forEach { sendAttachment(it, ctx) } }
        }

        // The history is built before the empty reply placeholder is added.
        val apiHistory = apiHistory(messages.size - 1)
        val imgProv = imageProvider

        // The other chosen models answer one after another, in order.
        if (!makeImage && alsoAsk.isNotEmpty() && !together && (chatMode != "equal" || chatFirst.isNotBlank() && chatFirst != model)) {
            val search = !provider.searchesOnItsOwn && !runsOnComputer(model) && (webSearchMode == "always" || webSearchMode == "auto" && SearchPolicy.needsSearch(text))
            inOrder(ModelChoice(provider, model), search)
            return
        }
        val showAs = if (makeImage) (if (imgProv == ImageProvider.CHATGPT) "ChatGPT image" else settings.imageModel(imgProv)) else model
        val reply = UiMsg("assistant", "", recipient = showAs)
        messages.add(reply)

        // No separate web search for images, for providers that search on
        // their own, or for models running on the computer.
        val search = !makeImage && !provider.searchesOnItsOwn && !runsOnComputer(model) &&
            (webSearchMode == "always" || (webSearchMode == "auto" && SearchPolicy.needsSearch(text)))

        val wantRace = !makeImage && alsoAsk.isNotEmpty()

        if (wantRace && together) {
            // The reply has already been added, so size − 2 is the same bound that was given to
            // apiHistory above.
            val sentUpTo = messages.size - 2
            respond(reply, apiHistory, provider, model, makeImage, imgProv, search)
            for (ch in alsoAsk.toList()) {
                val extra = UiMsg("assistant", "", recipient = ch.model)
                messages.add(extra)
                respond(extra, apiHistoryAs(sentUpTo, ch.model), ch.provider, ch.model, false, imageProvider, false)
            }
        } else respond(reply, apiHistory, provider, model, makeImage, imgProv, search, wantRace)
    }

    private fun askTheOthers() {
        // The list is copied now, so later changes to the choices don't affect this round.
        val others = alsoAsk.toList()
        viewModelScope.launch { askTheOthersRun(others) }
    }
}

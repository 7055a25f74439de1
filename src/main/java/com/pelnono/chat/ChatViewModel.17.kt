package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val settings: ProviderSettings

    /** This conversation's messages — the same list the screen shows. */
    private val messages: SnapshotStateList<UiMsg>

    /** Who else, besides the main agent, should answer each message — in this chat. */
    private val alsoAsk: SnapshotStateList<ModelChoice>

    /** The conversation that is open. */
    private var chatId: String

    /** Replies still coming, counted per chat. */
    private val answering: MutableMap<String, Int>

    /** Chats whose reply you've pressed Stop on. */
    private val stopped: MutableSet<String>

    /**
     * Run the group in order: every agent taking part answers, one after
     * another.
     */
    private fun inOrder(main: ModelChoice, search: Boolean) {
        val model = listOf(main) + alsoAsk
        // main comes first in the list, so if it is also asked along, its own entry is the one
        // that survives.
        val steps = model.distinctBy { it.model }
        // The agent set to go first answers first; the rest follow.
        val first = steps.find { it.model == chatFirst } ?: main
        // Whoever is first is listed once, and the rest keep their order from steps.
        val order = listOf(first) + steps.filterNot { it.model == first.model }
        val mode = chatMode
        // If chatLead isn't taking part, the main agent leads.
        val lead = steps.find { it.model == chatLead } ?: main
        val leadName = agentName(lead.model)
        val you = speaker()
        // Everything is read before launching, so changes made while the run goes on don't alter
        // it.
        viewModelScope.launch { runInOrder(order, mode, lead, you, leadName, search) }
    }

    /**
     * Search the web again for a question that was already answered. This adds
     * a fresh reply beneath, it doesn't replace what's there, and it goes to
     * the agent you're talking to, exactly like a new question would.
     */
    fun searchAgain(old: UiMsg) {
        if (busy) return
        val at = messages.indexOf(old)
        // If old isn't in the list, indexOf gives -1, the range is empty and nothing is sent. The
        // same happens when no user message comes before it.
        val qIdx = (at - 1 downTo 0).firstOrNull { messages[it].role == "user" } ?: return
        val pr = active
        val model = activeModel
        val reply = UiMsg("assistant", "", model = model)
        // The new reply goes at the very end of the list, not right below old.
        messages.add(reply)
        // The history stops at the question itself, so the earlier reply and anything after it
        // aren't sent.
        respond(reply, apiHistory(qIdx), pr, model, makeImage = false, imageProvider, search = true, false) {}
    }

    /** What the agents are sent: the whole conversation up to a message. */
    private fun apiHistory(lastIndex: Int): List<ChatApi.Msg> = apiHistoryAs(lastIndex, activeModel)

    /**
     * Is this chat one with several agents in it: others asked along, or two
     * different agents answering back to back?
     */
    fun isGroupChat(): Boolean {
        // Anyone asked along makes it a group.
        if (alsoAsk.isNotEmpty()) return true
        // Markers and other roles are dropped first, so two replies separated only by a marker
        // still count as back to back.
        val answers = messages.filter { !it.isMarker && (it.role == "user" || it.role == "assistant") }
        return answers.zipWithNext().any { (a, b) ->
            a.role == "assistant" && b.role == "assistant" &&
                a.model.isNotBlank() && b.model.isNotBlank() && a.model != b.model
        }
    }

    /** The name you give yourself in a group chat — defaulting to "Me". */
    fun speaker(): String = settings.yourName.ifBlank { "Me" }

    /**
     * What an agent is sent. In a conversation with several agents in it, a
     * message has to say who wrote it: the agent is looking at the words, not
     * at whose box they came out of, and without this it has nothing to tell
     * "the agents disagreed" from "you disagreed with yourself".
     */
    internal fun apiHistoryAs(lastIndex: Int, asModel: String): List<ChatApi.Msg> {
        // The range includes lastIndex. An index past the end throws.
        val kept = messages.subList(0, lastIndex + 1)
            // A failed reply is no answer, and neither is an error, a divider, or a
            // step marker: the agent being asked must not see backstage or a call
            // that found nothing as if they had been part of what was said.
            .filter { !it.error && !it.isMarker && !it.isStep && (it.role != "assistant" || it.text.isNotEmpty() || it.attachments.isNotEmpty()) }
        // A picture goes only where there is something to read it.
        val canSee = seesPictures(asModel)

        // A picture an agent made is shown to an agent that can see, as if you had sent it.
        fun madePicture(canSee: Boolean, m: UiMsg): ChatApi.Msg? {
            if (!canSee || m.role != "assistant" || m.attachments.isEmpty()) return null
            val by = agentName(m.model).ifBlank { "an assistant" }
            return ChatApi.Msg(
                "user",
                "(the picture $by just made, in this conversation)",
                m.attachments.map { it.base64 }
            )
        }

        // With no one else asked along, the history goes as it is, unlabelled.
        if (alsoAsk.isEmpty()) return kept.flatMap { m ->
            val images = if (m.role == "user" && canSee) m.attachments.map { it.base64 } else emptyList()
            // A user message, or an assistant message with no picture, yields just one entry.
            listOfNotNull(
                ChatApi.Msg(m.role, withFiles(m), images),
                madePicture(canSee, m)
            )
        }

        // Everyone taking part, the agent being asked among them.
        val others = listOf(activeModel) + alsoAsk.map { it.model }
        // distinct runs before the names are looked up, so the active model listed again in
        // alsoAsk is named once.
        val who = others.distinct().map { agentName(it) }.joinToString(", ")
        // It is told who is here and which of them it is.
        val header = ChatApi.Msg(
            "system",
            "This is a group conversation. The person you are talking to is ${speaker()}, " +
                "and several assistants are taking part: $who. Every turn is labelled with who " +
                "said it. You are ${agentName(asModel)} — answer only as yourself, never as " +
                "another assistant, and don't put your own name at the start of your reply; " +
                "Ember adds that."
        )
        // The history, each turn labelled so this agent can tell who was speaking.
        val real = kept.flatMap { m ->
            // Your turns carry your name; an agent's carry its own.
            val name = if (m.role == "user") speaker()
                else agentName(m.model).ifBlank { "Assistant" }
            // Another agent's words go back as a quotation in a user turn, not as
            // this agent's own turn.
            val theirs = m.role == "assistant" && m.model.substringBefore('#') != asModel.substringBefore('#')
            // Only the part before '#' is compared, so any model id sharing that prefix with
            // asModel counts as this agent's own turn and keeps its assistant role.
            listOfNotNull(
                if (theirs) ChatApi.Msg("user", AgentSaid.quote(name, m.text))
                else ChatApi.Msg(
                    m.role,
                    "$name: ${withFiles(m)}",
                    if (m.role == "user" && canSee) m.attachments.map { it.base64 } else emptyList()
                ),
                madePicture(canSee, m)
            )
        }
        // A Cursor agent gets your latest message last, after whatever came in
        // since you sent it.
        if (asModel.contains("cursor/")) {
            val lead = "${speaker()}: "
            // This finds your turn by its "name: " label, so a user-role turn whose text doesn't
            // start with that label is passed over.
            val j = real.indexOfLast { it.role == "user" && it.text.startsWith(lead) }
            // Nothing moves when your turn is already last or when no turn carries your label.
            if (j >= 0 && j < real.lastIndex) {
                val call = real[j]
                // Moves your latest turn to the end, keeping the order of the rest. For example,
                // [A, you, B, C] becomes [A, B, C, you].
                return listOf(header) + real.subList(0, j) + real.subList(j + 1, real.size) + call
            }
        }
        return listOf(header) + real
    }

    /**
     * What stands in the way of sending, as a sentence the person can act
     * on. Null means you're cleared to send.
     */
    private fun setupError(
        pr: Provider,
        model: String,
        makeImage: Boolean,
        ip: ImageProvider,
        prompt: String,
        inputImages: List<String>
    ): String? {
        if (makeImage) {
            // Image creation returns here and skips the agent checks below. Missing credentials
            // are reported before an empty prompt.
            return if (ip == ImageProvider.CHATGPT && tokens == null) "Not signed in. Open Settings and tap “Sign in with ChatGPT” to create images with your subscription."
            else if (ip == ImageProvider.GEMINI && settings.key(Provider.GEMINI).isBlank()) "No Gemini API key. Add it under Gemini API in Settings."
            else if (ip == ImageProvider.OPENAI && settings.key(Provider.OPENAI).isBlank()) "No OpenAI API key. Add it under OpenAI API in Settings."
            else if (ip == ImageProvider.GROK && settings.key(Provider.GROK).isBlank()) "No Grok API key. Add it under Grok (xAI) API in Settings."
            else if (ip == ImageProvider.STABILITY && settings.imageKey(ip).isBlank()) "No Stability AI key. Add it under Image creation in Settings."
            else if (prompt.isBlank() && inputImages.isEmpty()) "Describe the image you want."
            else null
        }
        // The model has to be offered under this same provider. A name that matches under another
        // provider isn't enough.
        if (model.isBlank() || modelChoices().none { it.provider == pr && it.model == model }) return "No AI agent connected. Go to Settings to add one and try again."
        if (pr == Provider.CHATGPT && tokens == null) return "Not signed in. Open Settings and tap “Sign in with ChatGPT”."
        if (pr == Provider.LOCAL && !LocalLlm.available) return "On-device models aren't supported on this device."
        // An unknown id and a model that isn't installed both end up here.
        if (pr == Provider.LOCAL && LocalLlm.byId(model)?.let { LocalLlm.isInstalled(getApplication<Application>(), it) } != true) return "That on-device model isn't downloaded. Get it in Settings → On this device."
        if (pr == Provider.CUSTOM && settings.customUrl.isBlank()) return "No address set for the custom API. Open Settings to add it."
        if (pr == Provider.DESKTOP && settings.desktopUrl.isBlank()) return "No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window."
        if (pr == Provider.DESKTOP && settings.key(pr).isBlank()) return "No access code for Ember Desktop. Copy it from the Ember Desktop window into Settings."
        if (pr == Provider.SSH && (settings.sshHost.isBlank() || settings.sshUser.isBlank())) return "No PC address or username set for SSH. Open Settings to add them."
        if (pr == Provider.SSH && !SshKeys.hasKey(settings)) return "No SSH key set up yet. Open Settings to generate one."
        // These four providers are checked above in their own way. DESKTOP with a blank key has
        // already returned at its own check.
        if (pr != Provider.CHATGPT && pr != Provider.CUSTOM && pr != Provider.LOCAL && pr != Provider.SSH && settings.key(pr).isBlank()) return String.format(tr("No API key for %s. Open Settings to add it."), pr.title)
        return null
    }

    private fun startAnswering(id: String) { answering[id] = (answering[id] ?: 0) + 1; refreshBusy() }
    private fun doneAnswering(id: String) {
        // An extra done call never stores zero or a negative count. The entry is removed instead.
        val n = (answering[id] ?: 0) - 1
        if (n > 0) answering[id] = n else answering.remove(id)
        refreshBusy()
    }
    /**
     * Busy means a reply is still coming in the open chat. The counter keeps it
     * busy until every reply in that chat is done.
     */
    private fun refreshBusy() { busy = (answering[chatId] ?: 0) > 0 }

    /** Stop the reply, then remove your last message and everything after it. */
    fun cancelLast() {
        stopReply()
        // Without any user message nothing is removed, but the reply has still been stopped.
        val at = messages.indexOfLast { it.role == "user" }
        if (at < 0) return
        // The ids of what is removed, so the saved chat drops them too.
        val deleted = messages.drop(at).map { it.id }
        // Removing from the end keeps the indices still to be removed valid.
        while (messages.size > at) messages.removeAt(messages.size - 1)
        persist(deleted)
    }

    /** Stop the reply that is still coming. */
    fun stopReply() { if (busy) stopped.add(chatId) }
}

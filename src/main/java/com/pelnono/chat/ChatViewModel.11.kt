package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /** Where the current model choice lives across launches. */
    private val settings = ProviderSettings(application)

    internal var sessionId: String? = null

    /** The conversation itself: what the model sees and what the screen shows. */
    val messages = mutableStateListOf<UiMsg>()

    /** Agents invited alongside the current one. */
    val alsoAsk = mutableStateListOf<ModelChoice>()

    private var chatId: String? = null

    private var chatCreated = 0L

    /** The user's own order for each named list, by item key. */
    private val order = mutableStateMapOf<String, List<String>>()

    /** The title the user gave this chat; blank when none was given. */
    internal var customTitle = ""

    /** Makes [c] the answering model; in a computer chat other agents only join alongside Claude. */
    fun selectModel(c: ModelChoice) {
        // In a computer chat, picking a non-Claude agent only adds it to alsoAsk. The answering
        // model stays as it is.
        if (isPcChat && !c.model.startsWith("claude-desktop")) {
            if (!isAlsoAsked(c)) alsoAsk.add(c)
            if (messages.any { !it.isMarker }) {
                if (messages.lastOrNull()?.isMarker == true) messages.removeAt(messages.lastIndex)
                messages.add(UiMsg(role = "marker", text = "${agentName(c.model)} joined · " +
                    "Claude still answers here", model = "claude-desktop"))
                persist()
            }
            return
        }
        val previous = ModelChoice(active, activeModel)
        active = c.provider
        activeModel = c.model
        settings.active = c.provider
        settings.activeModel = c.model
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        // In image mode the model still changes, but no marker is added and nothing is saved.
        if (imageMode) return
        // A chat holding only markers gets no marker and is not saved.
        if (!messages.any { !it.isMarker }) return // nothing to interrupt
        // A trailing marker is replaced rather than stacked, so repeated switches with no messages
        // between them leave one marker.
        if (messages.lastOrNull()?.isMarker == true) messages.removeAt(messages.lastIndex)
        // Checked after removing the trailing marker: if the marker still in force already names
        // this model, no new one is added.
        if (effectiveModel() != c.model) {
            val others = if (alsoAsk.isEmpty()) "" else
                " · with " + alsoAsk.joinToString(", ") { agentName(it.model) }
            messages.add(UiMsg(role = "marker", text = "${agentName(c.model)} is answering$others", model = c.model))
        }
        persist()
    }

    /** Which agent is answering the conversation as it stands, per the markers. */
    private fun effectiveModel() = messages.lastOrNull { it.isMarker }?.model

    /** Picks up settings changes, moving off an active model that is no longer listed. */
    fun settingsChanged() {
        settingsVersion++
        val visible = if (active == Provider.LOCAL) LocalLlm.installed(getApplication<Application>()).map { it.id }
            else settings.models(active)
        // ids starting with "@" and cursor models are kept as they are
        if (activeModel !in visible && !activeModel.startsWith("@") && !activeModel.contains("cursor/")) {
            activeModel = visible.firstOrNull() ?: settings.model(active)
            settings.activeModel = activeModel
        }
        dropGoneModels()
    }

    /** Replaces also-asked models their provider no longer lists with its first model,
        dropping the pick instead when that model is already asked. */
    fun dropGoneModels() {
        // Read once, so a pick is compared with the first agent as it stood on entry.
        val first = chatFirst
        // Iterates over a copy because the loop replaces or removes entries in alsoAsk.
        for (pick in alsoAsk.toList()) {
            if (pick.provider == Provider.LOCAL || pick.provider == Provider.DESKTOP ||
                pick.provider == Provider.SSH) continue
            val live = settings.models(pick.provider)
            // Any "#" suffix is ignored when matching. A provider listing no models leaves the
            // pick alone, since there is nothing to fall back to.
            if (live.isEmpty() || pick.model.substringBefore("#") in live) continue
            val fallback = ModelChoice(pick.provider, live.first())
            // The index is looked up again on each pass because earlier removals shift positions.
            val slot = alsoAsk.indexOf(pick)
            if (alsoAsk.any { it.model == fallback.model }) alsoAsk.removeAt(slot) // avoid duplicates
            else alsoAsk[slot] = fallback
            if (first == pick.model) chatFirst = fallback.model
            keepAgents()
        }
    }

    // ── history drawer ────────────────────────────────────────────────────

    /** Which conversation is showing. MutableState so dependents recompose when it changes.
        Switching chats flushes the outgoing draft and loads the incoming chat's one. */
    private var currentChatIdState by mutableStateOf<String?>(null)

    val currentChatId: String? get() = currentChatIdState

    private fun setCurrentChatId(v: String?) {
        // Flushed before the id changes so the draft is saved under the chat being left.
        flushDraft()
        currentChatIdState = v
        setChatDraftState(settings.chatDraft(v))
    }

    /** Saved conversations for the drawer. */
    val chatList = mutableStateListOf<ChatSummary>()

    /** [items] in the user's saved order for [list]: items without a saved place first, then the ordered ones. */
    fun <T> inYourOrder(list: String, items: List<T>, key: (T) -> String): List<T> {
        val mine = order[list] ?: return items
        val byKey = items.associateBy(key)
        val kept = mine.mapNotNull { byKey[it] }
        // Items with no saved place come first, then saved keys in saved order; saved keys with no
        // matching item are skipped. Saved [b, a] with items [a, b, c] gives [c, b, a].
        return items.filter { key(it) !in mine } + kept
    }

    /** Saves the user's order for [list] and stores all orders as JSON. */
    fun reorder(list: String, keys: List<String>) {
        order[list] = keys
        val o = JSONObject()
        // Every list's order is rewritten each time, e.g. {"chats":["a","b"]}.
        for ((k, v) in order) o.put(k, JSONArray(v))
        settings.chatOrder = o.toString()
    }

    /** The message the list should scroll to, if any. */
    var scrollTarget by mutableStateOf<String?>(null)

    fun chatName() = currentTitle()

    fun chatTitle(id: String) = chatList.firstOrNull { it.id == id }?.title ?: "that chat"

    /** The chat's own title, or else the first line of its first user message. */
    private fun currentTitle(): String =
        customTitle.ifBlank { null }
            ?: messages.firstOrNull { it.role == "user" }?.text?.lineSequence()?.firstOrNull()
                ?.take(60)?.takeIf { it.isNotBlank() } ?: "a chat"

    /** Shows a loaded conversation and makes it the current chat. */
    internal fun showChat(id: String, loaded: Pair<Long, List<SavedMsg>>) {
        setSuggestions(emptyList())
        val saved = ChatStore.agents(getApplication<Application>(), id).drop(1)
        val list = modelChoices()
        setPhoneAgents(saved.filterNot(::isMachineModel).mapNotNull { m ->
            list.find { it.model == m } ?:
                if (m.startsWith("@") || m.contains("cursor/")) ModelChoice(Provider.DESKTOP, m) else null
        })
        customTitle = ChatStore.customTitle(getApplication<Application>(), id)
        messages.clear()
        for (m in loaded.second) {
            // Images that fail to decode are dropped instead of failing the whole load.
            val atts = m.images.mapNotNull { runCatching { Images.fromBase64(it) }.getOrNull() }
            messages.add(UiMsg(m.role, m.text, atts, m.id, m.time, oneAgent(m.model)).also {
                it.error = m.error
                it.notice = m.notice
                it.step = m.step
                it.details.addAll(m.details)
                it.sizes.addAll(m.sizes)
                it.searched = m.searched
                it.sources.addAll(m.sources)
            })
        }
        // a question whose turn already has its answer reads as seen
        messages.indices.filter { messages[it].role == "user" }.forEach { i ->
            val reply = messages.drop(i + 1).firstOrNull { !it.isStep && !it.isMarker }
            // A reply with an error or notice leaves the question unseen. Steps and markers
            // between the question and its reply are skipped.
            if (reply?.role == "assistant" && !reply.error && !reply.notice) messages[i].seen = true
        }
        chatId = id
        setCurrentChatId(id)
        refreshBusy()
        settings.lastChatId = id
        chatCreated = loaded.first
        sessionId = UUID.randomUUID().toString()
        // Runs after setCurrentChatId because it reads currentChatId for the computer binding.
        useChatsOwnModel()
    }

    /** Switches to the model this chat last answered with. A chat bound to a Claude session
        on the computer uses that binding instead. */
    private fun useChatsOwnModel() {
        // falls back to a model that can answer when the chat's own one can't
        fun anyoneAvailable() {
            if (modelChoices().any { it.model == activeModel }) return
            val pick = modelChoices().firstOrNull() ?: return
            settings.active = pick.provider
            settings.activeModel = pick.model
            active = pick.provider
            activeModel = pick.model
        }

        // A computer binding wins over whatever model the markers name.
        val there = settings.pcChat(currentChatId)
        if (there.isNotBlank()) {
            active = Provider.DESKTOP
            activeModel = "claude-desktop/$there"
            settings.active = active
            settings.activeModel = activeModel
            return
        }
        // Uses the last marker, else the newest message that has a model. With neither, the
        // current model is kept.
        val wanted = effectiveModel() ?: messages.lastOrNull { !it.model.isNullOrBlank() }?.model ?: return
        if (wanted == activeModel) return
        val match = if (wanted.startsWith("claude-desktop")) {
            val id = settings.pcChat(currentChatId)
            if (id.isBlank()) { anyoneAvailable(); return }
            ModelChoice(Provider.DESKTOP, "claude-desktop/$id")
        } else {
            modelChoices().firstOrNull { it.model == wanted }
                ?: if (wanted.startsWith("@") || wanted.contains("cursor/")) ModelChoice(Provider.DESKTOP, wanted) else { anyoneAvailable(); return }
        }
        active = match.provider; activeModel = match.model
        settings.active = active; settings.activeModel = activeModel
    }
}

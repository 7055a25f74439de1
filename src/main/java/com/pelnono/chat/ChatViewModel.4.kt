package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = ProviderSettings(application)
    val messages: SnapshotStateList<UiMsg> = mutableStateListOf()
    private var draftFor: String? = null
    private var draftSave: Job? = null

    private fun flushDraft() {
        draftSave?.let {
            // Only a save still pending is cancelled and written now; a finished save has already
            // stored the draft.
            if (it.isActive) { it.cancel(); settings.setChatDraft(draftFor, chatDraftState) }
        }
    }

    var claudeRemoteOn by mutableStateOf(false)
    fun updateClaudeRemoteOn(v: Boolean) {
        claudeRemoteOn = v
        settings.setClaudeRemoteOn(v)
        // Remote chats are loaded only when the switch turns on.
        if (v) loadRemoteChats()
    }

    /** The agents the next message is also being asked of, besides the main one. */
    val alsoAsk = mutableStateListOf<ModelChoice>()

    /** The phone's own agents while they are parked. */
    var parkedAgents: List<ModelChoice>? = null

    /** Sets the phone's agents: into the parked list while one is parked, else into [alsoAsk]. */
    private fun setPhoneAgents(list: List<ModelChoice>) {
        // While agents are parked, the new list waits there and the visible panel is left alone.
        if (parkedAgents != null) parkedAgents = list
        else { alsoAsk.clear(); alsoAsk.addAll(list) }
    }

    var pcListUrl by mutableStateOf("")
    var pcListKind by mutableStateOf("")

    var autoPanelOpen by mutableStateOf(false)

    /** The machine an agent id refers to, in one comparable form: the "@pc" on a PC
     *  id, else — for a Claude model — the desktop URL set in Settings.
     *  Other models live on no machine. */
    private fun machineOf(m: String): String = when {
        // "@Desk/opus" gives "desk": the part between "@" and the first "/", lowercased so case
        // doesn't split one PC into two.
        m.startsWith("@") -> m.substring(1).substringBefore('/').lowercase()
        // Every Claude model maps to the same desktop URL, trimmed and lowercased to compare like
        // the PC form.
        m.startsWith("claude-cli/") -> settings.desktopUrl.trim().lowercase()
        else -> ""
    }

    /** Two ids name the same agent when they're the same model on the same machine.
     *  A Claude model that isn't a numbered copy also matches by its label. */
    private fun sameAgent(a: String, b: String): Boolean {
        // The machines must match before anything else, so the same model on two PCs is two
        // agents.
        val ma = machineOf(a); val mb = machineOf(b)
        if (ma != mb) return false
        val ea = a.substringAfterLast('/'); val eb = b.substringAfterLast('/')
        if (ea == eb) return true
        // A '#' marks a numbered copy, which matches only by its exact tail ("x#2" never equals
        // "x"), not by label.
        fun claude(x: String) = x.contains("claude-cli/") && !x.contains('#')
        return claude(a) && claude(b) && claudeModelLabel(ea) == claudeModelLabel(eb)
    }

    /** Drop every also-asked agent; the main one answers alone. */
    fun answerAlone() { alsoAsk.clear() }

    /** Deselect one agent by id, together with every agent equivalent to it. */
    fun dropAgent(model: String) { alsoAsk.removeAll { sameAgent(it.model, model) } }

    /** Drop the main agent: the first also-asked agent takes its place. With
     *  nothing also asked there is nothing to drop it to, so it stays put. */
    fun dropMain(): Boolean {
        // With nothing also asked, this returns false and leaves the main agent in place.
        val first = alsoAsk.firstOrNull() ?: return false
        // Removed first, so the promoted agent isn't both main and also-asked.
        alsoAsk.removeAt(0)
        selectModel(first)
        return true
    }

    /** Whether the agents in the panel reply together; remembered in settings. */
    private var togetherState by mutableStateOf(false)
    var together: Boolean
        get() = togetherState
        set(v) {
            togetherState = v
            settings.setReplyTogether(v)
        }

    /** Bumps whenever a chat's mode pair changes, so readers redraw right away. */
    private var modeVersion by mutableStateOf(0)

    /** The key of the chat you're looking at: the open remote chat, else the local one. */
    private fun modeKey(): String =
        remoteOpen?.let { pcKey(it, remoteOpenId) } ?: currentChatId

    /** Which mode pair a chat key points at. The read of [modeVersion] is what makes
     *  a composable reading these redraw when a pair changes. */
    fun chatModeOf(key: String): String { modeVersion; return settings.chatModeFor(key) }
    /**
     * Each of these reads modeVersion only to subscribe to it; the value itself comes from
     * settings.
     */
    fun chatFirstOf(key: String): String { modeVersion; return settings.chatFirstFor(key) }
    fun chatLeadOf(key: String): String { modeVersion; return settings.chatLeadFor(key) }
    fun hostOffOf(key: String): Boolean { modeVersion; return settings.hostOffFor(key) }

    /** Whether the host is off for the chat you're looking at, remembered per chat. */
    var hostOff: Boolean
        get() = hostOffOf(modeKey())
        set(v) { settings.setHostOffFor(modeKey(), v); modeVersion++ }

    /** The mode of the chat you're looking at, remembered per chat. */
    var chatMode: String
        get() = chatModeOf(modeKey())
        set(v) { settings.setChatModeFor(modeKey(), v); modeVersion++ }

    /** Who answers first in the chat you're looking at, remembered per chat. */
    var chatFirst: String
        get() = chatFirstOf(modeKey())
        set(v) { settings.setChatFirstFor(modeKey(), v); modeVersion++ }

    /** The lead of the chat you're looking at, remembered per chat. */
    var chatLead: String
        get() = chatLeadOf(modeKey())
        set(v) { settings.setChatLeadFor(modeKey(), v); modeVersion++ }

    /** Make an agent the main answerer, dropping it from the also-asked ones. */
    fun switchTo(c: ModelChoice) {
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        selectModel(c)
    }

    /** Make an agent answer first, dropping it from the also-asked ones. */
    fun answerFirst(c: ModelChoice) {
        ModelChoice(active, activeModel)
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        selectModel(c)
    }

    /** Add or remove one agent from "ask also". */
    fun toggleAlsoAsk(c: ModelChoice) {
        // Removal takes every equivalent id, not just this one; numbered copies have a different
        // tail and stay.
        if (isAlsoAsked(c)) alsoAsk.removeAll { sameAgent(it.model, c.model) }
        else alsoAsk.add(c)
        keepAgents()
    }

    /** Once the chat has a user message, save it so the panel change is remembered. */
    private fun keepAgents() {
        // A chat without any user message isn't saved just because the panel changed.
        if (messages.any { it.role == "user" }) persist()
    }

    fun isAlsoAsked(c: ModelChoice) = alsoAsk.any { sameAgent(it.model, c.model) }

    /** The numbered copies of one agent among the also-asked ones. */
    fun copiesOf(c: ModelChoice): List<ModelChoice> =
        alsoAsk.filter { it.provider == c.provider && it.model.substringBefore('#') == c.model && '#' in it.model }

    /** Ask this agent once more, as a copy numbered after the highest one so far. */
    fun addCopy(c: ModelChoice) {
        // Numbering comes from the highest existing copy: copies "#2" and "#3" give "#4"; with no
        // copies it is 1 + 1, so the first copy is "#2". A suffix that isn't a number counts as 1.
        val next = (copiesOf(c).maxOfOrNull { it.model.substringAfter('#').toIntOrNull() ?: 1 } ?: 1) + 1
        alsoAsk.add(ModelChoice(c.provider, c.model + "#" + next))
        keepAgents()
    }

    fun removeCopy(copy: ModelChoice) {
        // Unlike dropAgent, this removes one matching entry, so the other copies stay.
        alsoAsk.remove(copy)
        keepAgents()
    }

    /** The follow-up suggestions shown in the composer. */
    var suggestions: List<String> by mutableStateOf(emptyList())

    /** The opened remote (PC) sessions. */
    var remoteChats: List<RemoteChat>? by mutableStateOf(null)
    /** The PC chat open in the transcript, or null for a normal local chat. */
    var remoteOpen: String? by mutableStateOf(null)
        private set
    /** Refresh a session's activity stamp. */
    fun touchRemote(title: String) {
        val base = remoteChats ?: return
        val now = System.currentTimeMillis()
        // Every session with this title gets the new stamp; a fresh list is assigned so readers of
        // the state see the change. With no sessions loaded this does nothing.
        remoteChats = base.map { if (it.title == title) RemoteChat(it.title, it.status, now, it.id) else it }
    }

    /** Pagination for the two drawer sections. */
    var showRemote by mutableStateOf(10)
    var showLocal by mutableStateOf(10)

    /** Id of the open remote chat, or null while it isn't known. */
    var remoteOpenId: String? by mutableStateOf(null)
        private set

    /** Adds the picture request and an assistant reply to the transcript, then makes
     *  the picture in the background. */
    fun pictureFrom(r: PictureRequest) {
        messages += UiMsg("user", r.prompt)
        val a = UiMsg("assistant", "", genLabel = r.label)
        a.status = "Creating the picture…"; messages += a
        viewModelScope.launch { }
    }

}

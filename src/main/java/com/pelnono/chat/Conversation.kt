package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The running conversation: one voice loop, from the tap to the spoken answer.
 *
 *   LISTENING   dictating into the prompt box
 *   SENT        the prompt went out; waiting for the reply
 *   SPEAKING    the reply is being read aloud
 */
object Conversation {

    /** Where the conversation stands. */
    enum class Phase { OFF, LISTENING, SENT, SPEAKING }

    private val phaseState = mutableStateOf(Phase.OFF)
    val phase: Phase get() = phaseState.value
    private fun setPhase(p: Phase) { phaseState.value = p }

    /** A short line saying what is happening right now. */
    private val captionState = mutableStateOf("")
    var caption: String
        get() = captionState.value
        set(value) { captionState.value = value }

    /** Who or what is speaking, shown beside the caption. Empty until set. */
    private val captionWhoState = mutableStateOf("")
    var captionWho: String
        get() = captionWhoState.value
        set(value) { captionWhoState.value = value }

    /** True for as long as a voice loop is running, from the tap to the answer. */
    val on: Boolean get() = phase != Phase.OFF

    /** Start a loop: the phone is listening for a prompt. */
    fun begin() { setPhase(Phase.LISTENING) }

    // ── where dictation goes ────────────────────────────────────────────────

    private var owner: Any? = null
    private var wordsTarget: ((String) -> Unit)? = null
    private var sendTarget: (() -> Unit)? = null

    /** Dictation builds on whatever the box held when it started. */
    private var base: String? = null

    /** Reads and writes the box's text, so partial results can be shown live. */
    private var textReader: (() -> String)? = null
    private var textWriter: ((String) -> Unit)? = null

    /**
     * Words dictated before anyone was listening. They wait here until
     * somewhere to put them exists.
     */
    private val held = StringBuilder()
    private var sendHeld = false

    /**
     * Point dictation at a place to put words. Any words already held are
     * handed over, and sent if a send was asked for meanwhile.
     */
    fun attach(
        who: Any,
        onWords: (String) -> Unit,
        onSend: () -> Unit,
        text: (() -> String)? = null,
        setTo: ((String) -> Unit)? = null
    ) {
        owner = who
        wordsTarget = onWords
        sendTarget = onSend
        textReader = text
        textWriter = setTo
        base = null
        if (held.isNotEmpty()) {
            val kept = held.toString()
            onWords(kept)
            held.clear()
            if (sendHeld) {
                sendHeld = false
                onSend()
            }
        }
    }

    /** Stop. Only whoever attached may detach, so a newer chat is not undone. */
    fun detach(who: Any) {
        if (owner !== who) return
        owner = null
        wordsTarget = null
        sendTarget = null
        textReader = null
        textWriter = null
        base = null
    }

    /**
     * Words as they are spoken, onto the screen already, built on what the
     * box held when dictation started.
     */
    fun partial(said: String) {
        val read = textReader ?: return
        val write = textWriter ?: return
        val b = base ?: read().also { base = it }
        write(if (b.isBlank()) said else "$b $said")
    }

    /** The recognizer withdrew a partial after all. */
    fun dropPartial() {
        val b = base ?: return
        base = null
        textWriter?.invoke(b)
    }

    /**
     * Final words: they complete a live partial, else go to the attached
     * target, else are held until one attaches.
     */
    fun heard(said: String) {
        val b = base
        val write = textWriter
        if (b != null && write != null) {
            base = null
            write(if (b.isBlank()) said else "$b $said")
            return
        }
        wordsTarget?.invoke(said) ?: held.append(if (held.isEmpty()) said else " $said")
    }

    /** Send whatever is in the box, or mark held words to be sent once someone attaches. */
    fun sendNow() {
        val s = sendTarget
        if (s != null) s() else sendHeld = held.isNotEmpty()
    }

    // ── prompt sent: waiting for the reply ──────────────────────────────────

    private var before = ""
    private var sawReply = false
    private var spoke = false

    /** Mark the prompt sent and note which reply was current, so ours is new. */
    fun sent(lastReply: String) {
        before = lastReply
        sawReply = false
        spoke = false
        setPhase(Phase.SENT)
    }

    /**
     * Leave the conversation: clear the caption, any pending call and held
     * words, then stop dictation, speech and the voice track.
     */
    fun end() {
        caption = ""
        captionWho = ""
        offer = emptyList()
        held.clear()
        sendHeld = false
        if (phase == Phase.OFF) return   // already quiet; leave the media alone

        setPhase(Phase.OFF)
        Dictation.stop()
        Speaker.stop()
        VoiceTrack.close()
    }

    // ── calls ───────────────────────────────────────────────────────────────
    //
    // A spoken request to call someone on WhatsApp. A found person waits here
    // for a yes before anything opens.

    /** The phone has said it needs permission to read the contacts. */
    var needsContacts by mutableStateOf(false)

    /** The people offered for a call, which one is being asked about, and the name as spoken. */
    private var offer: List<WhatsAppCall.Person> = emptyList()
    private var index = 0
    private var spoken = ""

    /** Said aloud, with the phase set to speaking. */
    private fun say(words: String) { speaking(); Speaker.speak("call", words) }

    /** Ask about the person now in the offer. */
    private fun ask() {
        val name = offer[index].name
        say(if (offer.size == 1) "Would you like to call $name?" else "Do you mean $name?")
    }

    /**
     * Handles a spoken call request, or the answer to a pending offer.
     * Returns false when the words are not a call command.
     */
    fun command(ctx: Context, said: String): Boolean {
        if (offer.isNotEmpty()) return answer(ctx, said)

        val name = WhatsAppCall.nameIn(said) ?: return false

        when (val r = WhatsAppCall.find(ctx, name)) {
            is WhatsAppCall.Result.Found      -> { spoken = name; offer = listOf(r.person); index = 0; ask() }
            is WhatsAppCall.Result.Choices    -> { spoken = name; offer = r.people; index = 0; ask() }
            is WhatsAppCall.Result.NeedsPermission -> {
                needsContacts = true
                say("I need permission to see your contacts. Allow it, then ask me again.")
            }
            is WhatsAppCall.Result.Say        -> say(r.words)
        }
        return true
    }

    /**
     * The user's reply to an offer: yes calls, naming another offered person
     * switches to them, no moves on to the next one.
     */
    private fun answer(ctx: Context, said: String): Boolean {
        val who = offer[index]

        if (YES.containsMatchIn(said)) {
            offer = emptyList()
            if (WhatsAppCall.start(ctx, who, spoken)) end() else say("WhatsApp wouldn't start the call to ${who.name}.")
            return true
        }

        // Naming another offered person picks them instead.
        val words = Regex("").split(said.lowercase())
        val first = who.name.lowercase().split(* charArrayOf())
        val other = offer.indices.firstOrNull { i ->
            i != index && offer[i].name.lowercase().split(* charArrayOf()).any { it.length > 2 && it !in first && it in words }
        }
        if (other != null) {
            if (NO.containsMatchIn(said)) WhatsAppCall.declined(ctx, who)
            index = other
            ask()
            return true
        }

        if (NO.containsMatchIn(said)) WhatsAppCall.declined(ctx, who)

        // A no moves on to the next person offered.
        if (NO.containsMatchIn(said) && index + 1 < offer.size) {
            index += 1
            ask()
            return true
        }

        val many = offer.size > 1
        offer = emptyList()
        say(if (many && NO.containsMatchIn(said)) "That's everyone I found. I won't call." else "Okay, I won't call.")
        return true
    }

    private val YES = Regex("""^\W*(yes|yeah|yep|yup|sure|ok|okay|go ahead|do it|please do|correct|that's right)\b""", RegexOption.IGNORE_CASE)
    private val NO  = Regex("""\b(no|nope|nah|not that one|next|someone else|cancel|never mind|stop)\b""", RegexOption.IGNORE_CASE)

    // ── state reported from the page ────────────────────────────────────────

    /** Back to listening for a prompt. */
    internal fun listening() { setPhase(Phase.LISTENING) }

    /** The reply has started to arrive. */
    internal fun replySeen() { sawReply = true }

    /** Whether any of this prompt's reply has reached us yet. */
    internal fun sawReplyYet() = sawReply

    /** True only when the page offers a text this prompt has not already had back. */
    internal fun isNew(text: String) = text.isNotBlank() && text != before

    /** Speech is about to start; its voice has not begun yet. */
    internal fun speaking() { spoke = false; setPhase(Phase.SPEAKING) }

    /** Whether the phone is still talking, through the speaker or the voice track. */
    val talking: Boolean get() = Speaker.speakingId != null || VoiceTrack.playing

    /** The voice has begun, so the end of its audio will mean something. */
    internal fun voiceStarted() { spoke = true }

    /** Whether the voice has begun since the last prompt or speech started. */
    internal fun voiceHasStarted() = spoke
}

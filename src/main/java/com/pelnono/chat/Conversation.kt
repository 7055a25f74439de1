package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.delay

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
            onWords(held.toString())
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

// VisualTransformation that shows none of the typed text.
val LiveHidden = VisualTransformation {
    // The shown text is empty, so every offset in either direction can only map to 0.
    TransformedText(AnnotatedString(""), object : OffsetMapping {
        override fun originalToTransformed(offset: Int) = 0
        override fun transformedToOriginal(offset: Int) = 0
    })
}

/**
 * Hands-free conversation driver: reads unread replies aloud and switches between
 * listening, sent and speaking.
 *
 * listen/speak state machine:
 * SPEAKING → when speech is over, read the next unread reply or go back to listening
 * LISTENING → read unread replies; end after inactivity
 * SENT → listen again, then read the reply when it arrives
 */
@Composable
fun ConversationLoop(
    ctx: Context,
    replying: Boolean,
    /** {stable key, text} of the latest reply — the fallback when [newReplies] is not set. */
    lastReply: () -> Pair<String, String>?,
    /**
     * Assistant turns as {key, text, author?} — the loop reads any the user hasn't heard.
     */
    newReplies: (() -> List<Triple<String, String, String?>>)? = null,
    /** When set, recognized words are passed here. */
    onWords: ((String) -> Unit)? = null,
    /** Submit the typed text. */
    onSend: (() -> Unit)? = null,
    /** Optional getter and setter for the text the conversation works on. */
    text: (() -> String)? = null,
    setText: ((String) -> Unit)? = null,
    listen: () -> Unit,
) {
    val phase = Conversation.phase
    // rememberUpdatedState: non-restarting polls still see replies that arrive later.
    val replyingNow by rememberUpdatedState(replying)

    // ── Persisted replies read aloud ─────────────────────────────────────────────
    // Keys of replies already read aloud.
    val spoken = remember { mutableSetOf<String>() }
    val conversationOn = Conversation.on

    // Turning the conversation on marks everything already there as read.
    LaunchedEffect(conversationOn) {
        // This re-reads the live flag instead of the captured key, so a relaunch that starts after
        // the conversation was turned off marks nothing.
        if (Conversation.on) {
            // Clearing first means only replies present at this moment are marked as read;
            // anything arriving later is still unread.
            spoken.clear()
            spoken += unread(newReplies, lastReply, spoken).map { it.first }
        }
    }

    // Joining the unread keys means a new reply changes the key and restarts the effect below. An
    // empty string makes it return at once.
    val unreadText = if (!conversationOn || phase != Conversation.Phase.LISTENING) "" else unread(newReplies, lastReply, spoken).joinToString { it.first }

    // LISTENING with an unread reply → read it aloud.
    LaunchedEffect(unreadText) {
        if (unreadText.isEmpty()) return@LaunchedEffect
        // Phase and speech can change during the wait, so both are checked again afterwards.
        delay(1500)
        if (Conversation.phase == Conversation.Phase.LISTENING && !Conversation.talking) {
            readNext(spoken, ctx, newReplies, lastReply)
        }
    }

    // ── READ_CONTACTS permission (requested once whenever Conversation asks for it) ────
    val contactPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val needsContacts = Conversation.needsContacts
    LaunchedEffect(needsContacts) {
        if (Conversation.needsContacts) {
            // The flag is cleared before launching, so each request shows the permission dialog
            // once, even if the effect is relaunched.
            Conversation.needsContacts = false
            contactPermLauncher.launch("android.permission.READ_CONTACTS")
        }
    }

    // ── Pass recognized words on + bind the submitter ──
    val onWordsNow by rememberUpdatedState(onWords)
    val onSendNow by rememberUpdatedState(onSend)
    val textNow by rememberUpdatedState(text)
    val setTextNow by rememberUpdatedState(setText)
    DisposableEffect(Unit) {
        // Each effect gets a fresh owner, so detach removes only this attachment.
        val owner = Any()
        // The lambdas read the updated-state holders, so later callbacks take effect without
        // attaching again. Nothing is attached when onWords is null at first composition.
        if (onWordsNow != null) Conversation.attach(owner, { onWordsNow?.invoke(it) }, { onSendNow?.invoke() },
            if (textNow != null) ({ textNow?.invoke() ?: "" }) else null,
            if (setTextNow != null) ({ v: String -> setTextNow?.invoke(v) }) else null)
        onDispose { Conversation.detach(owner) }
    }

    // ── Inactivity: stop after 1 min idle ──
    LaunchedEffect(phase, Dictation.on) {
        if (phase != Conversation.Phase.LISTENING) return@LaunchedEffect
        // Without dictation, end shortly after listening starts.
        if (!Dictation.on) {
            delay(1500)
            if (Conversation.phase == Conversation.Phase.LISTENING && !Dictation.on) Conversation.end()
            return@LaunchedEffect
        }
        while (true) {
            // This checks every 60 s and ends only when no reply is in progress and nothing is
            // unread.
            delay(60000)
            if (Conversation.phase != Conversation.Phase.LISTENING) break
            if (!replyingNow && unread(newReplies, lastReply, spoken).isEmpty()) { Conversation.end(); break }
        }
    }

    // ── SENT: listen again once neither dictation nor speech is running ──
    LaunchedEffect(phase, Dictation.on) {
        if (phase == Conversation.Phase.SENT && !Dictation.on && !Conversation.talking) {
            delay(400)
            if (Conversation.phase == Conversation.Phase.SENT && !Dictation.on && !Conversation.talking) listen()
        }
    }

    // ── SENT: wait for the assistant reply ──
    LaunchedEffect(phase, replying) {
        if (phase != Conversation.Phase.SENT) return@LaunchedEffect
        // This records that a reply started. When replying turns false, the effect restarts and
        // moves past the sawReplyYet check.
        if (replying) { Conversation.replySeen(); return@LaunchedEffect }
        if (!Conversation.sawReplyYet()) {
            // If no reply starts within 8 s, the loop falls back to listening.
            delay(8000)
            if (Conversation.phase == Conversation.Phase.SENT && !Conversation.sawReplyYet()) { Conversation.listening(); listen() }
            return@LaunchedEffect
        }
        // Reply done → read it aloud; if there is nothing to read go back to listening.
        delay(1500)
        if (!readNext(spoken, ctx, newReplies, lastReply)) { Conversation.listening(); if (!Dictation.on) listen() }
    }

    // ── Speech started while listening or sent → stop dictation and enter SPEAKING ──
    LaunchedEffect(Conversation.talking) {
        if (Conversation.talking && Conversation.on && (Conversation.phase == Conversation.Phase.LISTENING || Conversation.phase == Conversation.Phase.SENT)) {
            if (Dictation.on) Dictation.stop()
            Conversation.speaking()
            Conversation.voiceStarted()
        }
    }

    // ── SPEAKING: once speech is over, read the next reply or go back to listening ──
    LaunchedEffect(phase, Conversation.talking) {
        if (phase != Conversation.Phase.SPEAKING) return@LaunchedEffect
        // This waits up to 10 s for speech to begin. If it never begins, the loop moves on as if
        // speech had ended.
        if (Conversation.talking) { Conversation.voiceStarted(); return@LaunchedEffect }
        if (!Conversation.voiceHasStarted()) {
            delay(10_000)
            if (Conversation.phase != Conversation.Phase.SPEAKING || Conversation.voiceHasStarted()) return@LaunchedEffect
        }
        delay(500)
        if (Conversation.phase == Conversation.Phase.SPEAKING && !Conversation.talking) {
            if (!readNext(spoken, ctx, newReplies, lastReply)) {
                Conversation.listening(); if (!Dictation.on) listen()
            }
        }
    }
}

/** Non-blank replies the loop hasn't read yet, as {key, text, who}. */
private fun unread(newReplies: (() -> List<Triple<String, String, String?>>)?, lastReply: () -> Pair<String, String>?, spoken: Set<String>): List<Triple<String, String, String?>> {
    // With newReplies, blank turns are dropped. The lastReply fallback yields at most one turn,
    // and only if Conversation.isNew accepts its text.
    val turns = if (newReplies != null) newReplies().filter { it.second.isNotBlank() }
    else listOfNotNull(lastReply()?.takeIf { Conversation.isNew(it.second) }?.let { Triple(it.first, it.second, null) })
    return turns.filter { it.first !in spoken }
}

/**
 * Read the earliest unread reply aloud and enter SPEAKING. Returns false when nothing is unread.
 */
private fun readNext(spoken: MutableSet<String>, ctx: Context, newReplies: (() -> List<Triple<String, String, String?>>)?, lastReply: () -> Pair<String, String>?): Boolean {
    val next = unread(newReplies, lastReply, spoken).firstOrNull() ?: return false
    // The key is marked before playback, so a reply is never picked again even if playback fails.
    spoken += next.first
    // Stop any dictation first so the mic can't cut the reply off.
    if (Dictation.on) Dictation.stop()
    Conversation.speaking()
    Conversation.caption = next.second; Conversation.captionWho = next.third.orEmpty()
    Speaker.stop()
    // Keys of the form "t<n>:<voice>" or "i<n>:<voice>" carry a voice name; names starting with @ are ignored.
    val voice = Regex("^[ti][0-9]+:(.+)$").find(next.first)?.groupValues?.get(1)?.takeIf { !it.startsWith("@") }
    // When VoiceTrack.open returns false, the reply is spoken through Speaker instead.
    if (!VoiceTrack.open(ctx, next.first, next.second, next.third.orEmpty(), voice)) Speaker.speak(next.first, next.second, voice)
    return true
}

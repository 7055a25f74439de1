package com.pelnono.chat

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.delay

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

package com.pelnono.chat

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Text-to-speech. Kokoro, run in the separate `:voice` process, or the phone's
 * own TextToSpeech as the fallback.
 *
 * Backends in this file, chosen by `useKokoro`:
 *  - SYSTEM: Android's TextToSpeech.
 *  - KOKORO: the voice process, spoken to over a Messenger.
 *
 * Long replies are chunked: one `utteranceId` per speech chunk, `#end` on the
 * last. `onStart` tracks which chunk is playing; the state clears on `#end`'s
 * `onDone`.
 */
object Speaker {
    private const val FILE = "file#"
    private lateinit var appCtx: Context
    @Volatile private var reading: Reading? = null
    private val main = Handler(Looper.getMainLooper())
    private val kokoroThread = Executors.newSingleThreadExecutor()

    /** The application context, or null before [init]. */
    internal fun context(): Context? = if (::appCtx.isInitialized) appCtx else null

    /** Use Kokoro instead of the system voice. */
    var useKokoro = false
    var kokoroVoice: Int = KokoroVoice.DEFAULT_VOICE

    /** Whether the phone's own speech works at all — asked once at init. */
    enum class SystemVoice { UNKNOWN, OK, NO_ENGINE, NO_LANGUAGE }
    var systemVoice by mutableStateOf(SystemVoice.UNKNOWN)
        private set
    /** The phone's own speech cannot read: no engine, or no voice for the language.
     *  The UI offers to install one. */
    var needsVoice by mutableStateOf(false)

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        // A repeated init refreshes appCtx but keeps the one engine.
        if (tts != null) return
        tts = TextToSpeech(appCtx) { status ->
            ready = status == TextToSpeech.SUCCESS
            val engine = tts
            val state =
                when {
                    !ready || engine == null || engine.engines.isEmpty() -> SystemVoice.NO_ENGINE
                    engine.isLanguageAvailable(Locale.getDefault()) < 0 -> SystemVoice.NO_LANGUAGE
                    else -> SystemVoice.OK
                }
            // Compose state is written on the main thread.
            main.post { systemVoice = state }
            if (!ready) return@TextToSpeech
            tts?.setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        val r = reading ?: return
                        // Utterances from an earlier reading, or from file writes, do not start
                        // with this reading's id plus '#', so they never move the position.
                        if (utteranceId?.startsWith("${r.id}#") != true) return
                        val tail = utteranceId.substringAfterLast('#')
                        // An "end" tail maps to the last part. A tail that is not a number leaves
                        // the position unchanged. substringAfterLast still works when the reading
                        // id itself contains '#'.
                        r.at = if (tail == "end") r.parts.lastIndex else tail.toIntOrNull() ?: r.at
                    }

                    override fun onDone(utteranceId: String?) {
                        if (utteranceId?.startsWith(FILE) == true) {
                            main.post { toFileDone.remove(utteranceId)?.invoke(true) }
                            return
                        }
                        // Only the final chunk clears the speaking state — a mid-reply
                        // chunk ending must not flip the button to idle.
                        if (utteranceId?.endsWith("#end") == true) main.post { speakingId = null; reading = null }
                    }

                    @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) {
                        if (utteranceId?.startsWith(FILE) == true) {
                            main.post { toFileDone.remove(utteranceId)?.invoke(false) }
                            return
                        }
                        main.post { speakingId = null }
                    }

                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        if (utteranceId?.startsWith(FILE) == true) {
                            main.post { toFileDone.remove(utteranceId)?.invoke(false) }
                        }
                    }
                },
            )
            // A reading asked for before the engine was ready is spoken now.
            queued?.let { (qid, qtext) -> queued = null; speak(qid, qtext) }
        }
    }

    private var speakingNow: String? by mutableStateOf(null)

    var speakingId: String?
        get() = speakingNow
        private set(v) {
            speakingNow = v
            // Audio focus is held exactly while speakingId is non-null.
            if (v != null) AudioFocus.take(context(), "reading") else AudioFocus.give("reading")
        }

    private var tts: TextToSpeech? = null
    private var ready = false

    /**
     * Speak [text], chunked. [agent] gives each agent a distinct voice.
     * [withKokoro] picks the backend, defaulting to the live `useKokoro` setting.
     */
    fun speak(id: String, text: String, agent: String? = null, withKokoro: Boolean = this.useKokoro) {
        // Any earlier reading is stopped, and a paused remainder is dropped, before the new text
        // is cleaned. So text that cleans to nothing still silences the old reading.
        stop()
        paused = null
        Dictation.soundBack(appCtx)
        val cleaned = clean(text).ifEmpty { return }
        if (withKokoro && !voiceBroken && KokoroVoice.isInstalled(appCtx)) {
            speakingId = id
            val voice =
                if (agent == null) kokoroVoice else AgentVoices.kokoroFor(appCtx, agent, kokoroVoice)
            val parts = chunk(cleaned, 400)
            reading = Reading(id, parts, agent, voice, kokoro = true)
            // If the send fails, the state is cleared and the same text falls through to the
            // phone's voice.
            if (sendToVoiceProcess(parts.first(), voice)) return
            speakingId = null
            reading = null
        }
        systemSpeak(id, cleaned, agent)
    }

    /** Try a Kokoro voice: it becomes the current one and reads a sample. */
    fun testKokoro(voice: Int) {
        retryKokoro()
        if (!KokoroVoice.isInstalled(appCtx)) {
            voiceProblem = tr("Download the natural voice first.")
            return
        }
        kokoroVoice = voice
        speak("voice-test", KokoroVoice.sample(), withKokoro = true)
    }

    /** Voice check in the agent settings. */
    fun testVoice(agent: String) {
        retryKokoro()
        speak("voice-test", KokoroVoice.sample(), agent)
    }

    /** The Google voices installed on the phone, for the voice picker. */
    fun phoneVoices(): List<Voice> = if (ready) AgentVoices.googleVoices(tts) else emptyList()

    /** What was left of a reading when the app went to the background. */
    private var paused: Reading? = null

    fun pauseForBackground() {
        val r = reading ?: return
        if (speakingId == null) return
        // drop(at) keeps the part that was playing, so resuming restarts that part from its
        // beginning.
        val left = r.parts.drop(r.at)
        stop()
        if (left.isNotEmpty()) paused = Reading(r.id, left, r.agent, r.voice, r.kokoro)
    }

    fun resumeFromBackground() {
        val p = paused ?: return
        paused = null
        // The rest is joined and chunked again. The backend follows the current useKokoro setting,
        // not the one the reading used.
        speak(p.id, p.parts.joinToString(" "), p.agent)
    }

    /** Why Kokoro last failed, shown to the user. Blank while it works. */
    var voiceProblem by mutableStateOf("")
        private set
    @Volatile private var voiceBroken = false
    @Volatile private var crashes = 0

    /** Opt Kokoro back in after a fix, instead of making the user relaunch. */
    fun retryKokoro() {
        voiceBroken = false
        crashes = 0
        voiceProblem = ""
    }

    /**
     * Why the voice process died, as the OS recorded it: the exit reason, its
     * description, and for a native crash one telling line from the trace.
     */
    private fun voiceCrashReason(): String =
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@runCatching ""
            val am = appCtx.getSystemService(ActivityManager::class.java)
            val exit =
                am.getHistoricalProcessExitReasons(appCtx.packageName, 0, 10)
                    .firstOrNull { it.processName.endsWith(":voice") && System.currentTimeMillis() - it.timestamp < 120_000 }
                    ?: return@runCatching ""
            val kind =
                when (exit.reason) {
                    ApplicationExitInfo.REASON_SIGNALED -> "signal ${exit.status}"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "out of memory"
                    ApplicationExitInfo.REASON_ANR -> "not responding"
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "too much memory or CPU"
                    ApplicationExitInfo.REASON_CRASH -> "crash"
                    else -> "reason ${exit.reason}"
                }
            // A native crash leaves its abort text in the trace stream; pull one
            // line of it, not the whole tombstone.
            val cause =
                if (exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) null
                else
                    runCatching { exit.traceInputStream?.use { it.readBytes() } }.getOrNull()
                        ?.let { bytes ->
                            Regex("[ -~]{12,}").findAll(String(bytes, Charsets.ISO_8859_1))
                                .map { it.value }
                                .firstOrNull { line ->
                                    listOf("abort", "Check failed", "terminate", "exception", "onnx", "sherpa", "espeak")
                                        .any { line.contains(it, ignoreCase = true) }
                                }
                        }
            // Parts are joined with " · " and cut to 240 characters.
            listOfNotNull(kind, exit.description?.takeIf { it.isNotBlank() }, cause).joinToString(" · ").take(240)
        }.getOrDefault("")

    // ---- the voice runs in its own process ----
    //
    // The model runs in `:voice`, so a native crash there takes down only the voice,
    // not the chat. This process splits long texts into chunks and hands each one over.
    private var voice: Messenger? = null
    private var binding = false
    private var waiting: Pair<String, Int>? = null
    private val toVoice = ArrayList<() -> Unit>()
    private var seq = 0

    private val replies =
        Messenger(
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // The voice reported an error: say why and continue with
                    // the phone's voice.
                    if (msg.what == 3 && msg.arg1 == seq && msg.arg2 == 1) {
                        val why = msg.data?.getString("error") ?: ""
                        voiceProblem =
                            if (why.isNotBlank()) tr("Kokoro couldn't speak: %s. Your phone's voice is reading instead.").format(why)
                            else tr("Kokoro couldn't speak. Your phone's voice is reading instead.")
                        voiceBroken = true
                        val r = reading
                        speakingId = null
                        reading = null
                        if (r != null) speak(r.id, r.parts.drop(r.at).joinToString(" "), r.agent)
                        return
                    }
                    if (msg.what != 3 || msg.arg1 != seq) return
                    crashes = 0
                    val r = reading
                    // Long text arrives part by part: only the end of the LAST part is the end.
                    if (r != null && r.kokoro && r.at < r.parts.lastIndex) {
                        r.at++
                        if (!sendToVoiceProcess(r.parts[r.at], r.voice)) {
                            speakingId = null
                            reading = null
                        }
                    } else {
                        speakingId = null
                        reading = null
                    }
                }
            },
        )

    private val voiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                binding = false
                voice = binder?.let { Messenger(it) }
                waiting?.let { (wt, wv) -> waiting = null; sendToVoiceProcess(wt, wv) }
                val queue = toVoice.toList()
                toVoice.clear()
                queue.forEach { it() }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                voice = null
                binding = false
                // Anything still waiting on the voice will never get an answer: fail it now.
                renders.keys.toList().forEach { renderFailed(it, "the voice stopped") }
                // A voice that dies twice is broken, not busy. Stop sending it work.
                if (++crashes >= 2) voiceBroken = true
                main.postDelayed(
                    {
                        val why = voiceCrashReason()

                        voiceProblem =
                            if (why.isNotBlank()) tr("Kokoro couldn't speak: %s. Your phone's voice is reading instead.").format(why)
                            else "Kokoro stopped working, so your phone's voice is reading. Press Test to try Kokoro again."
                    },
                    700,
                )
                // Read what was being spoken in the phone's voice instead.
                val id = speakingId
                main.post {
                    speakingId = null
                    // lastSpoken is the part last handed to the voice process, so only that part
                    // is read again from its start, not the rest of the reading.
                    val text = lastSpoken
                    if (id != null && text != null) systemSpeak(id, text)
                }
            }
        }
    private var lastSpoken: String? = null

    private fun sendToVoiceProcess(text: String, voiceId: Int): Boolean {
        lastSpoken = text
        val remote = voice
        if (remote == null) {
            if (!binding) {
                binding = appCtx.bindService(Intent(appCtx, VoiceService::class.java), voiceConnection, Context.BIND_AUTO_CREATE)
                if (!binding) return false
            }
            // Only one text waits for the connection. A later call replaces it. Returning true
            // means the text is queued, not that it was sent.
            waiting = text to voiceId
            return true
        }
        val msg =
            Message.obtain(null, 1).apply {
                replyTo = replies
                data = Bundle().apply {
                    // Every send takes a fresh seq, so only the newest send's reply can advance or
                    // end the reading.
                    putInt("seq", ++seq)
                    putString("text", text)
                    putInt("voice", voiceId)
                    putFloat("speed", 1f)
                }
            }
        return runCatching { remote.send(msg) }.isSuccess
    }

    /** Run [send] once the voice process is reachable, or now if it already is. */
    private fun toVoiceProcess(send: () -> Unit): Boolean =
        if (voice != null) {
            send()
            true
        } else {
            if (!binding) {
                binding = appCtx.bindService(Intent(appCtx, VoiceService::class.java), voiceConnection, Context.BIND_AUTO_CREATE)
                if (!binding) return false
            }
            toVoice.add(send)
            true
        }

    /** Whether the reading voice is Kokoro and it has not fallen over yet. */
    private fun kokoroWrites(): Boolean = useKokoro && !voiceBroken && KokoroVoice.isInstalled(appCtx)

    /** Bind the voice process ahead of a reading and ask it to get ready, so the
     *  model is loaded by the time it is asked to speak. */
    fun warmKokoro() {
        if (!::appCtx.isInitialized || !kokoroWrites()) return
        // The message is sent once the service is reachable. It is posted to the main thread
        // because the bind state and the toVoice queue live there.
        main.post { toVoiceProcess { runCatching { voice?.send(Message.obtain(null, 6)) } } }
    }

    private fun stopVoiceProcess() {
        val remote = voice ?: return
        runCatching { remote.send(Message.obtain(null, 2)) }
    }

    private fun systemSpeak(id: String, cleaned: String, agent: String? = null) {
        // No phone voice at all: ask for one instead.
        if (systemVoice == SystemVoice.NO_ENGINE || systemVoice == SystemVoice.NO_LANGUAGE) {
            needsVoice = true
            return
        }
        val engine = tts ?: return
        if (!ready) {
            // Don't drop it — the init callback will speak this instead.
            queued = id to cleaned
            return
        }
        // Each agent may have its own phone voice.
        runCatching { engine.voice = agent?.let { AgentVoices.googleFor(appCtx, engine, it) } ?: engine.defaultVoice }
        // The chunk size stays 100 under the engine's input limit and never exceeds 400. For
        // example, a limit of 4000 gives 3900, which is capped to 400.
        val max = (TextToSpeech.getMaxSpeechInputLength() - 100).coerceAtMost(400)
        val parts = chunk(cleaned, max).ifEmpty { return }
        speakingId = id
        reading = Reading(id, parts, agent, 0, kokoro = false)
        parts.forEachIndexed { i, part ->
            engine.speak(part, TextToSpeech.QUEUE_ADD, null, if (i == parts.lastIndex) "$id#end" else "$id#$i")
        }
    }

    private var queued: Pair<String, String>? = null

    /** System TTS has no model to fetch — only a voice *language* to install. */
    fun installSystemVoice(ctx: Context) {
        val candidates =
            if (systemVoice == SystemVoice.NO_LANGUAGE)
                // The language-data installer is tried only when the engine lacks the language.
                // After it come the store app, then the web page. The first one that starts wins.
                listOf(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
            else emptyList()
        val store =
            listOf(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")),
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")),
            )
        for (i in candidates + store) {
            if (runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        }
    }

    private var renderSeq = 0
    private val renders = LinkedHashMap<Int, Pair<() -> Unit, () -> Unit>>()
    private val firstGo = LinkedHashMap<Int, () -> Unit>()

    /** A render that fails on its first go is tried once more; after that it is
     *  written with the phone's voice and Kokoro is marked broken. */
    private fun renderFailed(seq: Int, why: String) {
        // A firstGo entry means this is the first failure. The render is dropped and toFile runs
        // again with again = true under a new seq. That second attempt has no firstGo entry, so
        // its failure goes to the phone voice.
        firstGo.remove(seq)?.let {
            renders.remove(seq)
            it()
            return
        }
        val (_, fallback) = renders.remove(seq) ?: return
        voiceProblem = if (why.isNotBlank()) tr("Kokoro couldn't speak: %s. Your phone's voice is reading instead.").format(why) else tr("Kokoro couldn't speak. Your phone's voice is reading instead.")
        voiceBroken = true
        fallback()
    }

    private val rendered =
        Messenger(
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    if (msg.what != 5) return
                    if (msg.arg2 == 1) {
                        renderFailed(msg.arg1, msg.data?.getString("error") ?: "")
                    } else {
                        firstGo.remove(msg.arg1)
                        renders.remove(msg.arg1)?.first?.invoke()
                    }
                }
            },
        )

    private val toFileDone = LinkedHashMap<String, (Boolean) -> Unit>()

    /** Write [text] as speech into [file], with Kokoro when it can, else the phone's
     *  engine. Returns false when the writing could not be started. */
    internal fun toFile(text: String, file: File, raw: Boolean = false, voice: String? = null, again: Boolean = false, done: (Boolean) -> Unit): Boolean {
        if (kokoroWrites()) {
            val cleaned = if (raw) text else clean(text)
            if (cleaned.isEmpty()) return false
            val voiceId = if (voice == null) kokoroVoice else AgentVoices.kokoroFor(appCtx, voice, kokoroVoice)
            val path = file.path
            // renderSeq, renders, firstGo and the bind state are used on the main thread, so the
            // work is posted there. true only means the write was scheduled. The outcome arrives
            // through done.
            main.post {
                val seq = ++renderSeq
                // The phone fallback gets the original text and raw flag and cleans it itself.
                val phone = { if (!phoneToFile(text, file, raw = raw, voice = voice, done)) done(false) }
                renders[seq] = ({ done(true) } to phone)
                // Only the first attempt gets a retry.
                if (!again) {
                    firstGo[seq] = {
                        if (!toFile(text, file, raw = raw, voice = voice, again = true, done = done)) done(false)
                    }
                }
                // false means the service could not be bound at all.
                if (!toVoiceProcess {
                        val remote = Speaker.voice
                        val sent =
                            remote?.runCatching {
                                send(
                                    Message.obtain(null, 4).apply {
                                        replyTo = rendered
                                        data = Bundle().apply {
                                            putInt("seq", seq)
                                            putString("text", cleaned)
                                            putInt("voice", voiceId)
                                            putString("path", path)
                                        }
                                    },
                                )
                            }?.isSuccess == true
                        if (!sent) renderFailed(seq, "")
                    }
                ) renderFailed(seq, "")
            }
            return true
        }
        return phoneToFile(text, file, raw = raw, voice = voice, done = done)
    }

    private fun phoneToFile(text: String, file: File, raw: Boolean, voice: String?, done: (Boolean) -> Unit): Boolean {
        val engine = tts ?: return false
        runCatching { engine.voice = voice?.let { AgentVoices.googleFor(appCtx, engine, it) } ?: engine.defaultVoice }
        if (!ready || systemVoice == SystemVoice.NO_ENGINE || systemVoice == SystemVoice.NO_LANGUAGE) return false
        val cleaned = if (raw) text else clean(text)
        if (cleaned.isEmpty()) return false
        // The FILE prefix sends this id's callbacks to toFileDone instead of the reading logic.
        // nanoTime keeps the ids distinct.
        val uid = FILE + System.nanoTime()
        toFileDone[uid] = done
        // A thrown exception counts as -1. On failure the callback is removed, so done is never
        // called, and the caller sees false.
        if (runCatching { engine.synthesizeToFile(cleaned, Bundle(), file, uid) }.getOrDefault(-1) != TextToSpeech.SUCCESS) {
            toFileDone.remove(uid)
            return false
        }
        return true
    }

    fun stop() {
        reading = null; tts?.stop(); KokoroVoice.stop()
        stopVoiceProcess()
        speakingId = null
    }

    internal fun clean(s: String): String =
        s.replace(Regex("```[\\s\\S]*?```"), " (code) ")
            .replace(Regex("[*_#`>|]"), "")
            .replace(Regex("\\[(.*?)]\\((.*?)\\)"), "$1")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Split text into speakable chunks at sentence boundaries. */
    internal fun chunk(text: String, maxLen: Int): List<String> {
        val out = mutableListOf<String>()
        var current = StringBuilder()
        // The lookbehind keeps the ., ! or ? on its own sentence and splits only at the whitespace
        // after it.
        for (sentence in text.split(Regex("(?<=[.!?])\\s+"))) {
            // A sentence joins the current chunk only if the chunk, the sentence and one space
            // still fit in maxLen. For example, with maxLen 400, a 390-character chunk and a
            // 20-character sentence need 411, so the chunk is flushed first. Chunks in the middle
            // keep their trailing space; only the last one is trimmed.
            if (current.length + sentence.length + 1 > maxLen && current.isNotEmpty()) {
                out.add(current.toString()); current = StringBuilder()
            }
            // A sentence longer than maxLen always flushes the current chunk first, so its
            // hard-split pieces stay in reading order.
            if (sentence.length > maxLen) { // a single huge sentence: hard-split it
                sentence.chunked(maxLen).forEach { out.add(it) }
            } else {
                current.append(sentence).append(' ')
            }
        }
        // Empty text splits into one empty sentence that only adds a space, so the result is an
        // empty list.
        if (current.isNotBlank()) out.add(current.toString().trim())
        return out
    }

    /** A reading in progress: its parts, which one is playing, and the voice reading it. */
    private class Reading(val id: String, val parts: List<String>, val agent: String?, val voice: Int, val kokoro: Boolean) {
        /**
         * at is written from the engine's progress callbacks and read on the main thread.
         */
        @Volatile var at: Int = 0
    }
}

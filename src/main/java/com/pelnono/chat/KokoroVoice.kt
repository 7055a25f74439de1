package com.pelnono.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The natural voice: Kokoro (English, 11 voices) run by sherpa-onnx.
 *
 * The pack (model, voices, tokens, espeak-ng data) is one .tar.bz2, downloaded once
 * into filesDir and unpacked there. Speaking happens in the `:voice` process
 * ([VoiceService]); a native crash there spares the chat.
 */
object KokoroVoice {
    class Pack(val title: String, val sizeMb: Int, val url: String, val dir: String)

    private val EN = Pack(
        title = "Natural voice (Kokoro)",
        sizeMb = 305,
        url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-en-v0_19.tar.bz2",
        dir = "kokoro-en-v0_19")

    /** The pack for the phone's language; null where Kokoro has none (it reads English only). */
    val pack: Pack? get() = EN.takeIf { Locale.getDefault().language == "en" }

    /** Speaker ids of the pack; the name's first letters say accent and gender ("bf" = British female). */
    private val NAMES = listOf("af", "af_bella", "af_nicole", "af_sarah", "af_sky", "am_adam", "am_michael",
        "bf_emma", "bf_isabella", "bm_george", "bm_lewis")
    const val DEFAULT_VOICE = 0
    val voiceIds: List<Int> = NAMES.indices.toList()
    fun label(id: Int): String = NAMES.getOrElse(id) { NAMES[DEFAULT_VOICE] }
    /** A stored id from an older pack may no longer exist. */
    fun validVoice(id: Int): Int = if (id in voiceIds) id else DEFAULT_VOICE

    fun sample(): String = listOf(
        "Hello! This is how I sound when I read your replies.",
        "Hi there. I'll read your answers aloud in this voice.",
    ).random()

    private fun root(ctx: Context) = File(ctx.filesDir, EN.dir)
    private fun part(ctx: Context) = File(ctx.filesDir, EN.dir + ".tar.bz2.part")

    fun isInstalled(ctx: Context): Boolean = root(ctx).let {
        File(it, "model.onnx").exists() && File(it, "voices.bin").exists() && File(it, "tokens.txt").exists()
    }

    @Volatile private var cancelled = false

    /** Cooperative: the worker sees it between reads and throws [InstallCancelled]. */
    fun cancelInstall() { cancelled = true }

    /** Blocking. Resumes a broken download from its .part; a cancel deletes the .part. */
    fun install(ctx: Context, onProgress: (Float, String) -> Unit) {
        cancelled = false
        val part = part(ctx)
        try {
            var barren = 0 // attempts in a row that added no bytes
            while (true) {
                val before = part.length()
                try {
                    fetch(part, onProgress); break
                } catch (e: InstallCancelled) {
                    throw e
                } catch (e: Exception) {
                    barren = if (part.length() > before) 0 else barren + 1
                    if (barren > 5) throw e
                    onProgress(part.length().toFloat() / (EN.sizeMb * 1_000_000L),
                        tr("Connection lost — carrying on from %s MB…").format(part.length() / 1_000_000))
                    Thread.sleep(3000)
                }
            }
            unpack(ctx, part, onProgress)
            part.delete()
        } catch (e: InstallCancelled) {
            part.delete()
            throw e
        }
    }

    private fun fetch(part: File, onProgress: (Float, String) -> Unit) {
        val have = part.length()
        val c = (URL(EN.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 60000
            if (have > 0) setRequestProperty("Range", "bytes=$have-")
        }
        val code = c.responseCode
        if (code == 416 && have > 0) return // the .part is already whole
        if (code !in 200..299) throw Exception(tr("Couldn't download it (error %s).").format(code))
        val resumed = code == HttpURLConnection.HTTP_PARTIAL
        val total = (if (resumed) have else 0L) + c.contentLengthLong.coerceAtLeast(0L)
        c.inputStream.use { input ->
            FileOutputStream(part, resumed).use { out ->
                val buf = ByteArray(1 shl 16)
                var done = if (resumed) have else 0L
                var shown = -1
                while (true) {
                    if (cancelled) throw InstallCancelled()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    val pct = if (total > 0) (done * 100 / total).toInt() else 0
                    if (pct == shown) continue
                    shown = pct
                    // The download is the first 90 %, unpacking the rest.
                    onProgress(pct * 0.009f, tr("Downloading… %s").format("$pct%"))
                }
            }
        }
    }

    /** Unpacks beside the final folder, then swaps it in, so a half-unpacked pack never counts as installed. */
    private fun unpack(ctx: Context, archive: File, onProgress: (Float, String) -> Unit) {
        val tmp = File(ctx.filesDir, EN.dir + ".tmp").apply { deleteRecursively(); mkdirs() }
        FileInputStream(archive).use { raw ->
            TarArchiveInputStream(BZip2CompressorInputStream(raw.buffered())).use { tar ->
                while (true) {
                    if (cancelled) { tmp.deleteRecursively(); throw InstallCancelled() }
                    val e = tar.nextEntry ?: break
                    // The archive holds one top folder (the pack's name); paths are taken below it.
                    val name = e.name.substringAfter('/', "")
                    val out = File(tmp, name)
                    if (name.isEmpty() || !out.canonicalPath.startsWith(tmp.canonicalPath)) continue
                    if (e.isDirectory) { out.mkdirs(); continue }
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { tar.copyTo(it) }
                    val frac = raw.channel.position().toFloat() / archive.length()
                    onProgress(0.9f + frac * 0.1f, tr("Unpacking… %s").format("${(frac * 100).toInt()}%"))
                }
            }
        }
        root(ctx).deleteRecursively()
        if (!tmp.renameTo(root(ctx))) throw Exception(tr("Download failed"))
    }

    fun uninstall(ctx: Context) {
        stop()
        synchronized(this) { tts?.release(); tts = null }
        root(ctx).deleteRecursively()
        part(ctx).delete()
    }

    // ---- speaking, in the process that holds the model (VoiceService) ----

    private var tts: OfflineTts? = null
    @Volatile private var track: AudioTrack? = null
    @Volatile private var speaking = 0

    /** Loads the model once; later calls return the loaded one. */
    @Synchronized fun engine(ctx: Context): OfflineTts = tts ?: root(ctx).let { r ->
        OfflineTts(config = OfflineTtsConfig(model = OfflineTtsModelConfig(
            kokoro = OfflineTtsKokoroModelConfig(
                model = File(r, "model.onnx").path, voices = File(r, "voices.bin").path,
                tokens = File(r, "tokens.txt").path, dataDir = File(r, "espeak-ng-data").path),
            numThreads = 2, debug = false, provider = "cpu")))
    }.also { tts = it }

    /** Blocking: speaks [text] to the end, or until [stop]. */
    fun speak(ctx: Context, text: String, voice: Int, speed: Float) {
        val mine = ++speaking
        val audio = engine(ctx).generate(text, validVoice(voice), speed)
        if (mine != speaking || audio.samples.isEmpty()) return
        val pcm = ShortArray(audio.samples.size) { (audio.samples[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(audio.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * 2).build()
        try {
            t.write(pcm, 0, pcm.size)
            track = t
            if (mine != speaking) return
            t.play()
            // Wait for the head to pass the last frame, checking for a stop.
            val ms = pcm.size * 1000L / audio.sampleRate
            val end = System.currentTimeMillis() + ms + 200
            while (mine == speaking && System.currentTimeMillis() < end && t.playbackHeadPosition < pcm.size) Thread.sleep(20)
        } finally {
            if (track === t) track = null
            runCatching { t.stop() }; t.release()
        }
    }

    /** Writes [text] as a WAV file at [path]. */
    fun render(ctx: Context, text: String, voice: Int, path: String): Boolean =
        engine(ctx).generate(text, validVoice(voice), 1f).save(path)

    fun stop() {
        speaking++
        track?.let { runCatching { it.pause(); it.flush() } }
    }
}

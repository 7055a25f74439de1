package com.pelnono.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Runs small models fully on the device through a native library, with
// models downloaded on demand. `available` is false when the native
// library can't be loaded on this device.
object LocalLlm {
    /**
     * runCatching also catches the linker error, so an unloadable library yields false instead of
     * crashing.
     */
    val available: Boolean = runCatching {
        System.loadLibrary("forgellm")
    }.isSuccess

    class Model(val id: String, val title: String, val blurb: String,
                val file: String, val url: String, val sizeMb: Int)

    val MODELS = listOf(
        Model(
            id = "qwen3-1.7b",
            title = "Small · Qwen3 1.7B",
            blurb = "Better answers. Best on phones/tablets from the last few years.",
            file = "Qwen3-1.7B-Q4_K_M.gguf",
            url = "https://huggingface.co/unsloth/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf",
            sizeMb = 1107),
        Model(
            id = "qwen3-0.6b",
            title = "Tiny · Qwen3 0.6B",
            blurb = "Faster, works on older devices, less smart.",
            file = "Qwen3-0.6B-Q8_0.gguf",
            url = "https://huggingface.co/unsloth/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q8_0.gguf",
            sizeMb = 639)
    )

    fun byId(id: String): Model? = MODELS.firstOrNull { it.id == id }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "models").apply { mkdirs() }
    private fun fileOf(ctx: Context, m: Model) = File(dir(ctx), m.file)

    fun isInstalled(ctx: Context, m: Model) = fileOf(ctx, m).exists()
    fun installed(ctx: Context) = MODELS.filter { isInstalled(ctx, it) }

    private val cancels = ConcurrentHashMap.newKeySet<String>()

    // Cooperative: the worker watches this and throws at a safe point.
    fun cancelInstall(m: Model) { cancels.add(m.id) }

    // Blocking. Downloads into a .part file, resumes via HTTP Range, and
    // on cancel deletes the .part so a partial file is never left behind.
    fun install(ctx: Context, m: Model, onProgress: (Float, String) -> Unit) {
        // Clears any earlier cancel request so this install isn't stopped at its first check.
        cancels.remove(m.id)
        try {
            download(ctx, m, onProgress)
        } catch (e: InstallCancelled) {
            // Only cancellation deletes the .part. Other failures leave it so the next install
            // resumes from its length.
            File(dir(ctx), m.file + ".part").delete()
            throw e
        }
    }

    private fun mb(bytes: Long) = "${bytes / 1_000_000} MB"

    private fun unmetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun download(ctx: Context, m: Model, onProgress: (Float, String) -> Unit) {
        val part = File(dir(ctx), m.file + ".part")
        // Decimal MB, matching mb(). This is used only for progress while waiting or retrying.
        val expected = m.sizeMb * 1_000_000L
        var barren = 0 // consecutive attempts that moved no bytes
        while (true) {
            if (cancels.contains(m.id)) throw InstallCancelled()
            val before = if (part.exists()) part.length() else 0L
            // Wi-Fi Only: wait out the gate as a retry rather than an
            // error, so flipping the switch mid-download just pauses it.
            if (ProviderSettings(ctx).wifiOnlyModels && !unmetered(ctx)) {
                onProgress(
                    if (expected > 0) before.toFloat() / expected else 0f,
                    tr("%1\$s of %2\$s · waiting for Wi-Fi…").format(mb(before), mb(expected)))
                Thread.sleep(5000)
                continue
            }
            try {
                fetch(part, m, onProgress)
                break // success
            } catch (e: InstallCancelled) {
                throw e
            } catch (e: Exception) {
                val got = if (part.exists()) part.length() else 0L
                // Any growth of the .part resets the count, so a slow but moving download retries
                // forever. Waiting for Wi-Fi never counts.
                barren = if (got > before) 0 else barren + 1
                // The 21st consecutive attempt that adds no bytes rethrows the last error. The
                // .part is kept for a later resume.
                if (barren > 20) throw e // too many attempts without progress: give up
                onProgress(
                    if (expected > 0) got.toFloat() / expected else 0f,
                    tr("%1\$s of %2\$s · connection lost, trying again…").format(mb(got), mb(expected)))
                Thread.sleep(3000)
            }
        }
        if (!part.renameTo(fileOf(ctx, m))) throw Exception("Couldn't save the model")
    }

    // One HTTP attempt: resume from the .part file's current length.
    private fun fetch(part: File, m: Model, onProgress: (Float, String) -> Unit) {
        val have = if (part.exists()) part.length() else 0L
        val c = (URL(m.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 60000 // no byte for a minute = treat as dead
            if (have > 0) setRequestProperty("Range", "bytes=$have-")
        }
        val code = c.responseCode
        // A 416 on a ranged request means the .part already holds the whole file, so returning
        // lets download() rename it.
        if (code == 416 && have > 0) return // already complete
        if (code !in 200..299) throw Exception("Download failed (HTTP $code)")

        // A server may ignore Range and send 200. The file is then rewritten from byte 0 (append =
        // false), so stale bytes never prefix the new body.
        val resumed = code == HttpURLConnection.HTTP_PARTIAL
        val offset = if (resumed) have else 0L
        // Content-Length counts only the bytes still to come. For example, with 400 MB on disk and
        // a 206 carrying 707 MB, total is 1107 MB. An unknown length (-1) is clamped to 0.
        val total = offset + c.contentLengthLong.coerceAtLeast(0L)

        c.inputStream.use { input ->
            FileOutputStream(part, resumed).use { out ->
                val buf = ByteArray(1 shl 18)
                var done = offset
                var lastReported = -1L
                while (true) {
                    // Cancel is seen between reads, so a stalled read can delay it by up to
                    // readTimeout.
                    if (cancels.contains(m.id)) throw InstallCancelled()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Progress is reported once per whole MB crossed, not once per 256 KiB read.
                    if (done / 1_000_000 != lastReported) {
                        lastReported = done / 1_000_000
                        onProgress(
                            if (total > 0) done.toFloat() / total else 0f,
                            tr("%1\$s of %2\$s").format(mb(done), mb(total)) +
                            " · ${if (total > 0) (done * 100 / total).toInt() else 0}%")
                    }
                }
            }
        }
    }

    fun delete(ctx: Context, m: Model) {
        // Unload failures are ignored so the files are still removed.
        runCatching { nativeUnload() } // release weights before unlinking
        fileOf(ctx, m).delete()
        File(dir(ctx), m.file + ".part").delete()
    }

    fun stop() { if (available) nativeStop() }

    // Qwen3 ChatML, with thinking off: the model starts a completed
    // empty think block and just writes the answer. Keep the tail of
    // the history (fits the 3072-token context).
    private fun prompt(history: List<ChatApi.Msg>): String {
        val sb = StringBuilder()
        sb.append("<|im_start|>system\n").append(SYSTEM_PROMPT).append("<|im_end|>\n")
        // Only the last 12 messages are kept. An empty history yields just the system turn and the
        // assistant opener.
        history.takeLast(12).forEach { m ->
            sb.append("<|im_start|>")
                .append(if (m.role == "assistant") "assistant" else "user").append('\n')
                .append(if (m.images.isNotEmpty() && m.text.isBlank())
                    "(sent a picture)" else m.text)
                .append("<|im_end|>\n")
        }
        sb.append("<|im_start|>assistant\n<think>\n\n</think>\n\n")
        return sb.toString()
    }

    // Blocking; call off the main thread. Streams the answer through
    // onDelta; a <think>…</think> block, if the model writes one, is
    // held back and only the text after it is streamed.
    fun chat(ctx: Context, m: Model, history: List<ChatApi.Msg>,
             onDelta: (String) -> Unit) {
        if (!available) throw Exception("On-device models aren't supported on this device.")
        if (!isInstalled(ctx, m)) {
            throw Exception("${m.title} isn't downloaded. Download it in Settings → On this device.")
        }
        // For example, 8 cores gives 6 threads and 1 core gives 2.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 6)
        if (!nativeLoad(fileOf(ctx, m).path, 3072, threads)) {
            throw Exception("Couldn't load ${m.title}. The device may be low on memory.")
        }
        val out = StringBuilder()
        var inThink = false
        nativeGenerate(prompt(history), 1024, 0.7f) { bytes ->
            val piece = String(bytes, Charsets.UTF_8)
            out.append(piece)
            when {
                "<think>" in out && "</think>" !in out -> inThink = true
                // After </think>, the buffer is cut down to the text that follows it. The rest of
                // the answer then streams piece by piece.
                inThink && "</think>" in out -> {
                    inThink = false
                    val tail = out.substring(out.indexOf("</think>") +
                        "</think>".length).trimStart()
                    out.setLength(0); out.append(tail)
                    if (tail.isNotEmpty()) onDelta(tail)
                }
                inThink -> {} // inside the block; ends at </think>
                else -> onDelta(piece)
            }
            true
        }.also { if (it < 0) throw Exception(
            "The on-device model hit an error. Try a new chat or the Tiny model.") }
    }

    fun interface Sink { fun onBytes(bytes: ByteArray): Boolean }

    private external fun nativeLoad(path: String, nCtx: Int, nThreads: Int): Boolean
    private external fun nativeGenerate(
        prompt: String, maxTokens: Int, temp: Float, sink: Sink): Int
    private external fun nativeStop()
    private external fun nativeUnload()
}

package com.pelnono.chat

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to ComfyUI on a linked computer. Every call goes out through that computer's Ember CLI
 * URL, under its bearer token.
 */
object ComfyGx {
    /** ComfyUI's port on the machine; calls that aren't direct go through /ember/media/tool/{port}. */
    @Volatile var port = 8188

    /** The first saved computer whose kind mentions Ember CLI, or null if there is none. */
    fun machine(s: ProviderSettings): ProviderSettings.SavedPc? =
        s.savedPcs().firstOrNull { it.kind.contains("Ember CLI") }

    class NotRunning : Exception("ComfyUI isn't running on that computer.")

    /** Every outbound call, through the machine's CLI; `direct` skips the tool route to ComfyUI's
     *  port. A 502 means the CLI answered but ComfyUI behind it isn't running. */
    private fun call(s: ProviderSettings, path: String, body: String? = null,
                     seconds: Int = 60, direct: Boolean = false): HttpURLConnection {
        /**
         * Only the first matching computer is ever used.
         */
        val pc = machine(s) ?: throw Exception("No computer with Ember CLI is linked in Ember.")
        val base = s.baseForPc(pc.url)
        /**
         * port is read on every call, so a change applies to the next request.
         */
        val prefix = if (direct) "" else "/ember/media/tool/$port"
        val c = URL("$base$prefix$path").openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = seconds * 1000
        c.setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}"); emberDevice(c, s, pc.url)
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        /**
         * 502 is checked before the general range so callers can catch NotRunning apart from other
         * failures.
         */
        if (c.responseCode == 502) throw NotRunning()
        if (c.responseCode !in 200..299) {
            // The error body is cut to 300 characters to keep the message short.
            val err = c.errorStream?.bufferedReader()?.readText()?.take(300) ?: ""
            throw Exception("ComfyUI said ${c.responseCode}: $err")
        }
        return c
    }

    private fun text(s: ProviderSettings, path: String, body: String? = null, seconds: Int = 60): String =
        call(s, path, body, seconds).inputStream.bufferedReader().readText()

    /**
     * URLEncoder form-encodes spaces as "+"; paths and queries need %20. A literal "+" is already
     * %2B, so only spaces change.
     */
    private fun enc(x: String) = URLEncoder.encode(x, "UTF-8").replace("+", "%20")

    /**
     * The machine's memory use, read DIRECT from the daemon's status rather than through the
     * tool route to ComfyUI.
     */
    fun stats(s: ProviderSettings): String {
        val status = JSONObject(call(s, "/ember/media/status", seconds = 15, direct = true)
            .inputStream.bufferedReader().readText())
        val parts = ArrayList<String>()
        // A GPU that shares system RAM, or reports no total, gets no line of its own; it only
        // makes the RAM line read as unified memory.
        var unified = false
        for (i in 0 until (status.optJSONArray("gpus")?.length() ?: 0)) {
            val g = status.optJSONArray("gpus")?.optJSONObject(i) ?: continue
            // isNull is true for a missing key as well as a JSON null.
            if (g.optBoolean("shared") || g.isNull("total")) { unified = true; continue }
            val used = gigabytes(g.optLong("used"))
            val total = gigabytes(g.optLong("total"))
            parts.add("VRAM ${used}/${total} GB")
        }
        status.optJSONObject("ram")?.let { ram ->
            parts.add("${if (unified) "Unified" else "RAM"} ${gigabytes(ram.optLong("used"))}/${gigabytes(ram.optLong("total"))} GB")
        }
        return parts.joinToString(" · ")
    }

    // Bytes to whole binary gigabytes (GiB).
    private fun gigabytes(bytes: Long) = Math.round(bytes / 1073741824.0)

    /** Candidate ports on which something answers as ComfyUI, through this machine's CLI. */
    fun runningPorts(s: ProviderSettings): List<Int> {
        val pc = machine(s) ?: return emptyList()
        // Ports are probed one after another, so each silent port can add up to ten seconds.
        return CANDIDATE_PORTS.filter { p ->
            runCatching {
                val c = URL("${s.baseForPc(pc.url)}/ember/media/tool/$p/system_stats")
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 5000; c.readTimeout = 5000
                c.setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}"); emberDevice(c, s, pc.url)
                // A 2xx alone isn't enough; the body must mention "devices" before the port counts
                // as ComfyUI.
                c.responseCode in 200..299 &&
                    c.inputStream.bufferedReader().readText().contains("devices")
            }.getOrDefault(false)
        }
    }

    /** Model files actually on the machine's disk, listed from the ComfyUI install's
     *  models/checkpoints, models/diffusion_models and models/unet folders. The status read and
     *  the folder listings all go DIRECT to the machine. */
    fun diskModels(s: ProviderSettings): List<String> {
        val status = JSONObject(call(s, "/ember/media/status", seconds = 15, direct = true)
            .inputStream.bufferedReader().readText())
        val dir = status.optJSONObject("comfy")?.optString("dir").orEmpty()
        // Without a known ComfyUI folder nothing is listed.
        if (dir.isBlank()) return emptyList()
        val exts = Regex("\\.(safetensors|gguf|ckpt|pt|sft)$", RegexOption.IGNORE_CASE)
        val names = ArrayList<String>()
        for (sub in listOf("checkpoints", "diffusion_models", "unet")) {
            // A folder that can't be listed is skipped rather than failing the whole list.
            val items = runCatching {
                JSONObject(call(s, "/ember/files/list?path=${enc("$dir/models/$sub")}", seconds = 15, direct = true)
                    .inputStream.bufferedReader().readText()).optJSONArray("items")
            }.getOrNull() ?: continue
            for (i in 0 until items.length()) {
                val f = items.optJSONObject(i) ?: continue
                val n = f.optString("name")
                if (!f.optBoolean("dir") && exts.containsMatchIn(n)) names.add(n)
            }
        }
        // The same file found in several folders is listed once, sorted ignoring case.
        return names.distinct().sortedBy { it.lowercase() }
    }

    /** Asks the machine to start ComfyUI on [port]. Called direct, not through the tool route. */
    fun start(s: ProviderSettings, port: Int) {
        // The "{}" body makes this a POST.
        call(s, "/ember/media/start-comfy?port=$port", body = "{}", seconds = 30, direct = true).inputStream.close()
    }

    /** ComfyUI's own node catalog. */
    fun objectInfo(s: ProviderSettings) = JSONObject(text(s, "/api/object_info", seconds = 90))

    /** Saved workflow files (user workflows dir), as relative file names ending in `.json`. */
    fun workflows(s: ProviderSettings): List<String> {
        val a = JSONArray(text(s, "/api/userdata?dir=workflows&recurse=true&split=false"))
        return (0 until a.length()).map { a.optString(it) }.filter { it.endsWith(".json") }.sortedBy { it.lowercase() }
    }

    /**
     * enc also encodes the "/", so the whole relative path travels as one path segment.
     */
    fun workflow(s: ProviderSettings, path: String): JSONObject =
        JSONObject(text(s, "/api/userdata/${enc("workflows/$path")}"))

    /** Queue an API-format prompt and poll `/history` every two seconds until it finishes,
     *  returning every output image the run produced as Base64. */
    suspend fun run(s: ProviderSettings, api: JSONObject): List<String> {
        val queued = JSONObject(text(s, "/api/prompt",
            JSONObject().put("prompt", api).put("client_id", "ember-chat").toString()))
        queued.optJSONObject("error")?.let { throw Exception(it.optString("message").ifBlank { "ComfyUI refused the workflow." }) }
        val id = queued.optString("prompt_id").ifBlank { throw Exception("ComfyUI didn't take the job.") }
        var fails = 0
        // Polls at most 300 times, two seconds apart, so a run gets about ten minutes before "took
        // too long".
        repeat(300) {
            delay(2000)
            val h = runCatching { JSONObject(text(s, "/api/history/$id")) }.getOrElse {
                // 15 failed reads in a row: ComfyUI has stopped answering.
                if (++fails >= 15) throw Exception(tr("ComfyUI stopped answering on that computer."))
                return@repeat
            }
            // Any good read resets the count, so only failures in a row end the run.
            fails = 0
            // No history entry for this id yet means the job hasn't finished, so keep polling.
            val item = h.optJSONObject(id) ?: return@repeat
            // A run that ComfyUI marks as errored ends at once instead of waiting out the loop.
            if (item.optJSONObject("status")?.optString("status_str") == "error") throw Exception("ComfyUI stopped with an error.")
            val outputs = item.optJSONObject("outputs") ?: return@repeat
            val b64 = mutableListOf<String>()
            val nodes = outputs.keys()
            while (nodes.hasNext()) {
                val images = outputs.optJSONObject(nodes.next())?.optJSONArray("images") ?: continue
                for (i in 0 until images.length()) {
                    val image = images.optJSONObject(i) ?: continue
                    // Only saved images count; other image types in the outputs are skipped.
                    if (image.optString("type") != "output") continue
                    val qs = "filename=${enc(image.optString("filename"))}&subfolder=${enc(image.optString("subfolder"))}&type=output"
                    // Each image is downloaded through the tool route with a five-minute read
                    // timeout.
                    b64.add(Base64.encodeToString(
                        call(s, "/api/view?$qs", seconds = 300).inputStream.readBytes(), Base64.NO_WRAP))
                }
            }
            // An entry whose outputs hold no saved images keeps polling until the loop runs out.
            if (b64.isNotEmpty()) return b64
        }
        throw Exception("ComfyUI took too long.")
    }
}

// ComfyUI's own default port, then the one its desktop app uses.
private val CANDIDATE_PORTS = listOf(8188, 8000)

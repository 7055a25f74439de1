package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to ChatGPT's private "Codex" endpoint, the one a ChatGPT
 * subscription signs in to.
 *
 * Unofficial and undocumented: this mimics the official Codex CLI's wire
 * format and can break without notice if that format changes.
 */
object CodexLink {

    private const val URL_RESPONSES = "https://chatgpt.com/backend-api/codex/responses"
    private const val CLIENT_VERSION = "0.163.0"

    /**
     * Sends a best-effort HEAD request to the endpoint so that DNS resolution
     * and the TLS handshake happen ahead of the real request.
     */
    fun warm() {
        // Every failure, including DNS and TLS errors, is swallowed here.
        runCatching {
            val c = URL(URL_RESPONSES).openConnection() as HttpURLConnection
            c.requestMethod = "HEAD"
            c.connectTimeout = 5000
            c.readTimeout = 5000
            c.responseCode // forces the connection to be made
            c.disconnect()
        }
        // Failures here are fine to swallow: the real request has its own
        // error handling.
    }

    /**
     * A literal replace: if SYSTEM_PROMPT's wording of the [image: ...] sentence changes at all,
     * nothing is removed and both ways of making pictures reach the model.
     */
    private val instructions: String
        get() = SYSTEM_PROMPT
            .replace(
                " You can make pictures: when one would help or is asked for, put a " +
                    "line of its own in your reply like [image: a detailed description of " +
                    "the picture], and it will be drawn and shown under your message.",
                ""
            ) +
            " When the user asks for a picture, drawing, logo or any image, create it with the " +
            "image generation tool. Search the web yourself when a question needs current " +
            "information. Don't include links or source citations unless the user asks for them."

    /**
     * Streams a reply. [onDelta] gets text as it arrives; [onImage] gets the
     * base64 data of a finished picture; [forceImage] tells the model to
     * draw; [onSource] reports a web source the model cited.
     * Throws a human-readable message on failure.
     */
    fun stream(
        tokens: Auth.Tokens,
        model: String,
        sessionId: String,
        history: List<ChatApi.Msg>,
        onDelta: (String) -> Unit,
        onImage: (String) -> Unit = {},
        forceImage: Boolean = false,
        onSource: (Source) -> Unit = {},
        /** A picture started being drawn (the image_generation_call item was added) */
        onImageStart: () -> Unit = {},
        /** Called for every parseable event the server sends, whatever its kind. */
        onAlive: () -> Unit = {},
    ) {
        val input = JSONArray()
        for (m in history) {
            // The instructions carry the real system prompt, so a system turn
            // goes in as a user line.
            val role = if (m.role == "system") "user" else m.role
            // Assistant turns go back as output_text and every other role as input_text.
            val part = if (role == "assistant") "output_text" else "input_text"
            val content = JSONArray().put(JSONObject().put("type", part).put("text", m.text))
            if (role == "user") {
                // Images go only on user turns, which includes system turns turned into user turns
                // above.
                for (img in m.images) content.put(
                    JSONObject().put("type", "input_image")
                        .put("image_url", "data:image/jpeg;base64,$img")
                )
            }
            input.put(JSONObject().put("type", "message").put("role", role).put("content", content))
        }

        val body = JSONObject()
            .put("model", model)
            .put("instructions", instructions)
            .put("input", input)
            .put(
                "tools", JSONArray()
                    .put(JSONObject().put("type", "image_generation").put("size", "auto"))
                    .put(JSONObject().put("type", "web_search"))
            )
            // Only a forced picture uses the object form; otherwise the model decides.
            .put("tool_choice", if (forceImage) JSONObject().put("type", "image_generation") else "auto")
            .put("parallel_tool_calls", false)
            .put("store", false)
            .put("stream", true)
            .put("include", JSONArray())
            .put("prompt_cache_key", sessionId)

        val c = openResolving(URL_RESPONSES)
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 20000
        // Seven minutes is the longest wait between reads, not for the whole reply, so a long
        // reply with steady events never hits it.
        c.readTimeout = 420000
        c.setRequestProperty("Authorization", "Bearer ${tokens.access}")
        c.setRequestProperty("chatgpt-account-id", tokens.accountId)
        c.setRequestProperty("OpenAI-Beta", "responses=experimental")
        c.setRequestProperty("originator", "codex_cli_rs")
        c.setRequestProperty("version", CLIENT_VERSION)
        c.setRequestProperty("User-Agent", "codex_cli_rs/$CLIENT_VERSION")
        c.setRequestProperty("session_id", sessionId)
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "text/event-stream")
        c.outputStream.use { it.write(body.toString().toByteArray()) }

        if (c.responseCode !in 200..299) {
            val err = c.errorStream?.bufferedReader()?.readText() ?: ""
            val msg = runCatching {
                val j = JSONObject(err)
                j.optJSONObject("error")?.optString("message") ?: j.optString("detail")
            }.getOrNull()?.takeIf { it.isNotEmpty() } ?: err.take(400)
            throw ChatApi.HttpError(c.responseCode, "Error ${c.responseCode}: $msg")
        }

        // Tracks whether any displayable content arrived -- text (via said()) or
        // an image (via onImage below).
        var gotSomething = false
        fun said(d: String) {
            // Empty deltas are still passed on but do not count as a reply.
            if (d.isNotEmpty()) gotSomething = true
            onDelta(d)
        }

        // Returning from inside use still closes the reader, so every exit from the loop releases
        // the stream.
        c.inputStream.bufferedReader().use { r ->
            for (line in r.lineSequence()) {
                // Only SSE "data:" lines are read; "event:" lines are skipped because the event
                // kind comes from the JSON's own "type".
                if (!line.startsWith("data:")) continue
                val p = line.removePrefix("data:").trim()
                // "[DONE]" and empty payloads are skipped, and lines that are not JSON are dropped
                // below without calling onAlive.
                if (p.isEmpty() || p == "[DONE]") continue
                val ev = runCatching { JSONObject(p) }.getOrNull() ?: continue
                // Real, parseable server output: the server is still talking to us.
                onAlive()
                when (ev.optString("type")) {
                    "response.output_text.delta" -> said(ev.optString("delta"))
                    "response.output_item.added" -> {
                        val item = ev.optJSONObject("item")
                        if (item != null && item.optString("type") == "image_generation_call") {
                            onImageStart()
                        }
                    }
                    // The picture arrives as finished base64 data on the item,
                    // not in deltas like text, so handle it on its own.
                    "response.output_item.done" -> {
                        val item = ev.optJSONObject("item")
                        // Inside the when, continue moves to the next stream line; items other
                        // than image_generation_call are ignored.
                        if (item == null || item.optString("type") != "image_generation_call") continue
                        val img = item.optString("result").takeIf { it.isNotEmpty() }
                        if (img != null) { gotSomething = true; onImage(img) }
                        else {
                            // No image came back -- surface it rather than
                            // leaving a silent gap, including whatever the
                            // server's own failure said if it said anything.
                            val why = item.optJSONObject("error")?.optString("message")
                                ?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""
                            // Sent through said() so the notice counts as content and "finished
                            // without a reply" is not added later.
                            said("\n\n(ChatGPT didn't make the picture$why.)")
                        }
                    }
                    "response.output_text.annotation.added" -> {
                        // A web source the model cited.
                        val a = ev.optJSONObject("annotation") ?: continue
                        if (a.optString("type") != "url_citation") continue
                        val url = a.optString("url")
                        if (url.isBlank()) continue
                        onSource(Source(a.optString("title").ifBlank { a.optString("url") }, a.optString("url")))
                    }
                    "response.completed" -> {
                        // Adds a placeholder only when no text or image came, so an empty reply is
                        // never shown as a blank message.
                        if (!gotSomething) said("(ChatGPT finished without a reply.)")
                        return
                    }
                    // The response stopped early -- say so instead of returning
                    // a silently cut reply.
                    "response.incomplete" -> {
                        val why = ev.optJSONObject("response")
                            ?.optJSONObject("incomplete_details")?.optString("reason") ?: ""
                        // The reason is shown with underscores as spaces, so max_output_tokens
                        // becomes "max output tokens".
                        said("\n\n(ChatGPT stopped before finishing${if (why.isNotBlank()) ": ${why.replace('_', ' ')}" else ""}.)")
                        return
                    }
                    "response.failed" -> {
                        val m = ev.optJSONObject("response")?.optJSONObject("error")?.optString("message") ?: "Response failed"
                        throw Exception(m)
                    }
                    "error" -> throw Exception(ev.optString("message", "Stream error"))
                }
            }
            // The stream ended without a terminal event; only an error if
            // nothing was shown at all.
            if (!gotSomething) {
                // A stream that ends without a terminal event is accepted if anything was shown,
                // so a cut-off reply passes silently.
                throw Exception("ChatGPT's connection closed before it answered.")
            }
        }
    }

    /**
     * The plan's models, straight from the server, keeping only those listed
     * as visible.
     */
    fun models(t: Auth.Tokens): List<String> {
        // Cuts the URL before "/responses", giving
        // .../backend-api/codex/models?client_version=0.163.0.
        val c = URL("$URL_RESPONSES".substringBefore("/responses") + "/models?client_version=$CLIENT_VERSION")
            .openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer ${t.access}")
        c.setRequestProperty("chatgpt-account-id", t.accountId)
        c.setRequestProperty("originator", "codex_cli_rs")
        c.setRequestProperty("version", CLIENT_VERSION)
        c.setRequestProperty("User-Agent", "codex_cli_rs/$CLIENT_VERSION")
        if (c.responseCode !in 200..299) throw Exception("Error ${c.responseCode}")
        val arr = JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("models")
        // A model with no visibility field is treated as "list" and kept; a model without a slug
        // makes getString throw.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("visibility", "list") == "list" }
            .map { it.getString("slug") }
    }
}

// ── CONNECTION ─────────────────────────────────────────────────────────────────────────

/** The Codex CLI version this app targets. */
const val CODEX_VERSION = "0.163.0"

fun openResolving(url: String): HttpURLConnection {
  // Hosts the system resolver can resolve are opened directly; otherwise the
  // A record is looked up through Cloudflare's DNS-over-HTTPS and the
  // connection goes to that IP.
  val u = java.net.URL(url)
  // Any exception from the system resolver, not only an unknown host, sends the lookup to
  // DNS-over-HTTPS.
  val system = runCatching { java.net.InetAddress.getAllByName(u.host) }
  if (system.isSuccess) return u.openConnection() as HttpURLConnection
  // A missing Answer array, a failed query or no type-1 (A) record gives null, and the plain
  // connection is used; otherwise the first A record wins.
  val ip = runCatching {
    val q = java.net.URL(
      "https://1.1.1.1/dns-query?name=${u.host}&type=A")
    val c = q.openConnection() as HttpURLConnection
    c.setRequestProperty("accept", "application/dns-json")
    c.connectTimeout = 8000; c.readTimeout = 8000
    val answers = org.json.JSONObject(c.inputStream.bufferedReader().readText())
      .optJSONArray("Answer") ?: return@runCatching null
    (0 until answers.length()).map { answers.getJSONObject(it) }
      .firstOrNull { it.optInt("type") == 1 }
      ?.optString("data")
  }.getOrNull() ?: return u.openConnection() as HttpURLConnection
  // pin to the IP, keep SNI + hostname-verification on the REAL host
  val c = java.net.URL(
    "https", ip, if (u.port > 0) u.port else 443, u.file
  ).openConnection() as javax.net.ssl.HttpsURLConnection
  c.setRequestProperty("Host", u.host)
  c.sslSocketFactory = SniFactory(u.host)
  // The certificate is checked against the original host, not the IP the URL now names.
  c.hostnameVerifier = HostnameVerifier { _, s ->
    javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
      .verify(u.host, s) }
  return c
}

package com.pelnono.chat

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Pictures from the image APIs, with the person's own keys. Each call gives the pictures as base64. */
object ImageGen {
    private fun open(url: String, auth: Pair<String, String>?) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000; readTimeout = 300_000
        auth?.let { setRequestProperty(it.first, it.second) }
    }

    /** Sends [body] and reads the JSON answer; a failure carries the API's own message. */
    private fun post(c: HttpURLConnection, body: ByteArray, type: String = "application/json"): JSONObject {
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        c.setRequestProperty("Accept", "application/json")
        c.outputStream.use { it.write(body) }
        val ok = c.responseCode in 200..299
        val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (!ok) throw Exception("Error ${c.responseCode}: " + (runCatching {
            JSONObject(text).let { j -> j.optJSONObject("error")?.optString("message") ?: j.optJSONArray("errors")?.optString(0) }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: text.take(300)))
        return JSONObject(text)
    }

    private fun need(model: String) { if (model.isBlank()) throw Exception(tr("no image model")) }

    /** The pictures of an images/generations answer, fetched when they come as addresses. */
    private fun pictures(j: JSONObject, none: String): List<String> {
        val data = j.optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).map { data.getJSONObject(it) }.mapNotNull { d ->
            d.optString("b64_json").ifEmpty { null } ?: d.optString("url").ifEmpty { null }?.let { u ->
                runCatching { Base64.encodeToString(URL(u).openStream().use { it.readBytes() }, Base64.NO_WRAP) }
                    .getOrElse { throw Exception(tr("Couldn't read the created image")) }
            }
        }.ifEmpty { throw Exception(tr(none)) }
    }

    fun openai(key: String, model: String, prompt: String): List<String> {
        need(model)
        val body = JSONObject().put("model", model).put("prompt", prompt)
        // The DALL·E models answer with an address unless asked for the data; gpt-image always sends data.
        if (model.startsWith("dall-e")) body.put("response_format", "b64_json")
        val c = open(Provider.OPENAI.baseUrl + "/images/generations", "Authorization" to "Bearer $key")
        return pictures(post(c, body.toString().toByteArray()), "OpenAI returned no image")
    }

    fun grok(key: String, model: String, prompt: String): List<String> {
        need(model)
        val body = JSONObject().put("model", model).put("prompt", prompt).put("response_format", "b64_json")
        val c = open(Provider.GROK.baseUrl + "/images/generations", "Authorization" to "Bearer $key")
        return pictures(post(c, body.toString().toByteArray()), "Grok returned no image")
    }

    /** Stable Image: [model] names the service (core, ultra) or an SD3 model; blank is core. */
    fun stability(key: String, model: String, prompt: String): List<String> {
        val sd3 = model.startsWith("sd3")
        val service = if (sd3) "sd3" else model.ifBlank { "core" }
        val fields = listOfNotNull("prompt" to prompt, "output_format" to "png", if (sd3) "model" to model else null)
        val mark = "ember" + System.nanoTime()
        val body = fields.joinToString("") { (k, v) ->
            "--$mark\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n"
        } + "--$mark--\r\n"
        val c = open("https://api.stability.ai/v2beta/stable-image/generate/$service", "Authorization" to "Bearer $key")
        val j = post(c, body.toByteArray(), "multipart/form-data; boundary=$mark")
        return listOf(j.optString("image").ifEmpty { throw Exception(tr("Stability AI returned no image")) })
    }

    /** Gemini's image models draw with generateContent and may start from [images]; Imagen
     *  models take the prompt alone. [onAlive] runs once the answer starts coming. */
    fun gemini(key: String, model: String, prompt: String, images: List<String>, onAlive: () -> Unit): List<String> {
        need(model)
        val root = Provider.GEMINI.baseUrl.substringBefore("/openai") + "/models/" + model
        val k = "key=" + URLEncoder.encode(key, "UTF-8")
        val made = if (model.startsWith("imagen")) {
            val body = JSONObject().put("instances", JSONArray().put(JSONObject().put("prompt", prompt)))
            val j = post(open("$root:predict?$k", null), body.toString().toByteArray()).also { onAlive() }
            val p = j.optJSONArray("predictions") ?: JSONArray()
            (0 until p.length()).mapNotNull { p.getJSONObject(it).optString("bytesBase64Encoded").ifEmpty { null } }
        } else {
            val parts = JSONArray().put(JSONObject().put("text", prompt))
            for (img in images) parts.put(JSONObject().put("inline_data", JSONObject().put("mime_type", Images.mimeOf(img)).put("data", img)))
            val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", parts)))
                .put("generationConfig", JSONObject().put("responseModalities", JSONArray().put("TEXT").put("IMAGE")))
            val j = post(open("$root:generateContent?$k", null), body.toString().toByteArray()).also { onAlive() }
            val out = j.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
            (0 until out.length()).mapNotNull { out.getJSONObject(it).optJSONObject("inlineData")?.optString("data")?.ifEmpty { null } }
        }
        return made.ifEmpty { throw Exception(tr("Gemini returned no image")) }
    }
}

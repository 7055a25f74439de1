package com.pelnono.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/**
 * Stand-in for ComfyUI reached through a PC's Ember CLI (/ember/media/tool/{port}/...) in tests,
 * on its own or behind EmberDesktop: system_stats names its device, api/object_info describes the
 * nodes it runs, api/userdata lists and serves the saved [workflows], POST api/prompt queues the
 * API-format graph it is sent, api/history/{id} lists one output picture per SaveImage node of
 * that graph (named after its filename_prefix), and api/view serves that picture as a PNG of the
 * width and height of the graph's EmptyLatentImage. Calls without "Bearer [code]" get 401; calls
 * to another port than the one it runs on ([port], null before it is started) get 502, as the
 * Ember CLI answers when nothing listens there.
 */
class ComfyStandIn(private val code: String, var port: Int? = 8188) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The graphs it was sent, by prompt id. */
    val prompts = mutableMapOf<String, JSONObject>()
    val workflows = mutableMapOf<String, JSONObject>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { answer(it) } }
        server.start()
    }

    fun answer(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $code") return send(ex, 401, "no".toByteArray())
        val at = ex.requestURI.path.substringAfter("/ember/media/tool/")
        if (at.substringBefore('/').toIntOrNull() != port) return send(ex, 502, "nothing listens on that port".toByteArray())
        val path = at.substringAfter('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "system_stats" -> send(ex, 200, JSONObject().put("devices", JSONArray().put(JSONObject().put("name", "cpu"))).toString().toByteArray())
            path == "api/object_info" -> send(ex, 200, NODES.toByteArray())
            path == "api/userdata" -> send(ex, 200, JSONArray(workflows.keys.toList()).toString().toByteArray())
            path.startsWith("api/userdata/workflows/") -> workflows[path.removePrefix("api/userdata/workflows/")]?.let { send(ex, 200, it.toString().toByteArray()) }
                ?: send(ex, 404, path.toByteArray())
            path == "api/prompt" -> {
                val id = "p${prompts.size + 1}"
                prompts[id] = JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONObject("prompt")
                send(ex, 200, JSONObject().put("prompt_id", id).toString().toByteArray())
            }
            path.startsWith("api/history/") -> {
                val id = path.removePrefix("api/history/")
                val outputs = JSONObject()
                nodes(prompts.getValue(id), "SaveImage").forEach { (nodeId, n) ->
                    val name = "${n.getJSONObject("inputs").getString("filename_prefix")}_$id.png"
                    outputs.put(nodeId, JSONObject().put("images", JSONArray().put(JSONObject().put("filename", name).put("subfolder", "").put("type", "output"))))
                }
                send(ex, 200, JSONObject().put(id, JSONObject().put("status", JSONObject().put("status_str", "success")).put("outputs", outputs)).toString().toByteArray())
            }
            path == "api/view" -> {
                val latent = nodes(prompts.getValue(query.getValue("filename").substringAfterLast('_').removeSuffix(".png")), "EmptyLatentImage").first().second.getJSONObject("inputs")
                val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(latent.getInt("width"), latent.getInt("height"), BufferedImage.TYPE_INT_RGB), "png", it) }
                send(ex, 200, png.toByteArray())
            }
            else -> send(ex, 404, path.toByteArray())
        }
    }

    private fun nodes(graph: JSONObject, type: String) =
        graph.keys().asSequence().map { it to graph.getJSONObject(it) }.filter { it.second.optString("class_type") == type }.toList()

    override fun close() = server.stop(0)

    private companion object {
        /** The nodes it runs, as ComfyUI's object_info gives them (inputs in ComfyUI's order). */
        const val NODES = """{
            "CheckpointLoaderSimple": {"input": {"required": {"ckpt_name": [["stand-in.safetensors"]]}}},
            "CLIPTextEncode": {"input": {"required": {"text": ["STRING", {"multiline": true}], "clip": ["CLIP"]}}},
            "EmptyLatentImage": {"input": {"required": {"width": ["INT", {"min": 16}], "height": ["INT", {"min": 16}], "batch_size": ["INT"]}}},
            "KSampler": {"input": {"required": {"model": ["MODEL"], "seed": ["INT", {"control_after_generate": true}], "steps": ["INT"], "cfg": ["FLOAT"],
                "sampler_name": [["euler"]], "scheduler": [["normal"]], "positive": ["CONDITIONING"], "negative": ["CONDITIONING"],
                "latent_image": ["LATENT"], "denoise": ["FLOAT"]}}},
            "VAEDecode": {"input": {"required": {"samples": ["LATENT"], "vae": ["VAE"]}}},
            "SaveImage": {"input": {"required": {"images": ["IMAGE"], "filename_prefix": ["STRING"]}}}
        }"""
    }
}

package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnono.chat.ProviderSettings.SavedPc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val settings = ProviderSettings(application)
    private val main = Handler(Looper.getMainLooper())

    val ollamaLoaded = mutableStateMapOf<String, Set<String>>()

    fun setOllama(url: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val note = try {
                val conn = URL("${settings.baseForPc(url)}/ember/ollama/${if (on) "start" else "stop"}")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(url)}")
                conn.outputStream.use { it.write("{}".toByteArray()) }
                // A 404 is checked before reading the body because inputStream throws on error
                // codes.
                if (conn.responseCode == 404) {
                    "Update Ember on that computer to start and stop Ollama from here"
                } else {
                    val body = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(body)
                    // Compose state is only written from the main thread, so results from the IO
                    // thread are posted there.
                    main.post { ollamaOn[url] = json.optBoolean("running") }
                    json.optString("note")
                }
            } catch (e: Throwable) {
                e.message ?: "Couldn't reach it"
            }
            // The caller's callback runs on the main thread, even when the request failed.
            main.post { onNote(note) }
            refreshOtherPcModels()
        }
    }

    private fun ollamaPath(pc: SavedPc, what: String): String {
        val base = settings.baseForPc(pc.url)
        // Ember CLI forwards to Ollama's own API on its default port 11434; Ember Desktop serves
        // its own ollama routes.
        return if (pc.kind.contains("Ember CLI")) "$base/ember/media/tool/11434/api/$what"
        else "$base/ember/ollama/$what"
    }

    fun refreshOllamaLoaded(pc: SavedPc) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val conn = URL(ollamaPath(pc, "ps")).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                if (conn.responseCode in 200..299) {
                    val body = conn.inputStream.bufferedReader().readText()
                    // A reply without "models" gives an empty set, which clears that computer's
                    // list.
                    val names = JSONObject(body).optJSONArray("models")?.let { arr ->
                        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") }
                    }.orEmpty().toSet()
                    main.post { ollamaLoaded[pc.url] = names }
                }
            } catch (e: Throwable) {
                // An unreachable computer keeps its last known list
            }
        }
    }

    fun loadOllamaModel(pc: SavedPc, model: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val cli = pc.kind.contains("Ember CLI")
            val note = try {
                val conn = URL(ollamaPath(pc, if (cli) "generate" else "load"))
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                // Loading a large model can take minutes, so this allows 10 × 60,000 = 600,000 ms.
                conn.readTimeout = 10 * 60_000
                conn.setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                conn.setRequestProperty("Content-Type", "application/json")
                // Ollama's generate with no prompt only loads the model: keep_alive -1 keeps it
                // loaded, 0 unloads it at once.
                val body = if (cli) JSONObject().put("model", model)
                    .put("keep_alive", if (on) -1 else 0).put("stream", false)
                else JSONObject().put("model", model).put("on", on)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                when (conn.responseCode) {
                    in 200..299 -> ""
                    404 -> "Update Ember Desktop on that computer to load and unload models from here"
                    502 -> "Ollama isn't running there"
                    else -> conn.errorStream?.bufferedReader()?.readText()?.take(200)
                        ?: "Couldn't do it"
                }
            } catch (e: Throwable) {
                e.message ?: "Couldn't reach it"
            }
            main.post { onNote(note) }
            // Re-reads the loaded list after success or failure so the UI matches the computer.
            refreshOllamaLoaded(pc)
        }
    }

    fun refreshOtherPcModels() {
        PcNames.byUrl = settings.savedPcs().associate { it.url.lowercase() to it.name }
        CursorNames.byId = settings.cursorNames()
        val pcs = settings.pcsShown().filter {
            it.has.contains("ollama") || it.kind.contains("Ember CLI")
        }
        if (pcs.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Each call launches its own coroutine, so computers are queried in parallel.
            for (pc in pcs) refreshOllamaLoaded(pc)
        }
    }

    private fun desktopRoute(model: String): Triple<String, String, String> {
        if (model.startsWith("@")) {
            val pc = PcLinks.pcOfModel(model) { name -> settings.savedPcs().firstOrNull { it.name == name }?.url }
                ?: throw Exception(tr("That computer isn't linked to this phone."))
            return Triple(settings.baseForPc(pc), settings.keyForPc(pc),
                model.substringAfter('/'))
        }
        // Names without "@" go to the default desktop.
        return Triple(settings.desktopBase(), settings.desktopKey(), model)
    }

}

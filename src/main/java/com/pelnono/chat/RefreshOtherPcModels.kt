package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Fetches and caches the model list for each given PC. */
fun ChatViewModel.refreshOtherPcModels(pcs: List<ProviderSettings.SavedPc>) {
    // Each PC gets its own try, so one unreachable PC is skipped without stopping the rest, and
    // its saved list stays as it was.
    for (pc in pcs) try {
        // An Ember CLI PC's Cursor models — scoped to that PC.
        val toolIds = if (!pc.kind.contains("Ember CLI")) emptyList() else runCatching {
            // A failure here only empties the Cursor list, so the Ollama request below still runs.
            val conn = (URL("${settings.baseForPc(pc.url)}/models").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                emberDevice(settings, pc.url)
            }
            val entries = JSONObject(conn.inputStream.bufferedReader().readText())
                .optJSONArray("data")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            // Cursor's display names ride the same listing — merge them into the saved names.
            val names = entries.filter { it.optString("id").startsWith("cursor/") }
                .associate { it.optString("id").removePrefix("cursor/") to it.optString("name") }
                .filterValues { it.isNotBlank() }
            if (names.isNotEmpty()) {
                // With map addition, fetched names replace saved ones for the same id. The cache
                // is then reread from settings so both agree.
                settings.setCursorNames(CursorNames.byId + names)
                CursorNames.byId = settings.cursorNames()
            }
            entries.filter { it.optString("id").startsWith("cursor/") }.map { it.optString("id") }
        }.getOrDefault(emptyList())
        // Ollama models the PC exposes via Ember status, plus its running flag.
        val conn = (URL("${settings.baseForPc(pc.url)}/ember/ollama").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}"); emberDevice(settings, pc.url)
        }
        if (conn.responseCode in 200..299) {
            val j = JSONObject(conn.inputStream.bufferedReader().readText())
            val models = j.optJSONArray("models")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                .filter { it.isNotBlank() }
            // An Ember CLI PC's names go in bare; others get the ollama/ prefix.
            val entries = (models.map { if (pc.kind.contains("Ember CLI")) it else "ollama/$it" } + toolIds)
            settings.setPcModels(pc.url, entries)
            // ollamaOn is written on the main thread.
            main.post { ollamaOn[pc.url] = j.optBoolean("running") }
        } else if (!pc.kind.contains("Ember CLI")) {
            // Not an Ember CLI PC: a 404 clears its cached models.
            if (conn.responseCode == 404) settings.setPcModels(pc.url, emptyList())
        } else {
            // An Ember CLI PC without a usable Ollama status falls back to its full listing. For
            // example, "ollama/x" and "x:7b" are kept and "other/x" is dropped.
            val c2 = (URL("${settings.baseForPc(pc.url)}/models").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}"); emberDevice(settings, pc.url)
            }
            if (c2.responseCode in 200..299) {
                val data = JSONObject(c2.inputStream.bufferedReader().readText()).optJSONArray("data")
                val ids = data?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("id") } }.orEmpty()
                    .filter { it.isNotBlank() }
                // Keep its Ollama, name:tag and Cursor entries, drop the rest.
                settings.setPcModels(pc.url, ids.filter { it.startsWith("ollama/") || (it.contains(':') && !it.contains('/')) || it.startsWith("cursor/") })
            }
        }
    } catch (_: Throwable) { /* unreachable PC — skip; its cached models (if any) are kept */ }
    // This runs even when every PC failed.
    main.post { settingsVersion++ }   // on the main thread, once all lists are in
}

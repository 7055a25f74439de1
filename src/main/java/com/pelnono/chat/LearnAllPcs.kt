package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Asks every saved PC's /ember/media/hello for its name, kind, version, client
 *  id and `has` list and records them in settings; failing PCs are skipped. */
fun learnAllPcs(others: List<ProviderSettings.SavedPc>, vm: ChatViewModel) {
  others.forEach { pc ->
    runCatching {
      val c = (URL("${vm.settings.baseForPc(pc.url)}/ember/media/hello").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${vm.settings.keyForPc(pc.url)}"); emberDevice(vm.settings, pc.url)
      }
      // Non-2xx responses record nothing for that PC.
      if (c.responseCode in 200..299) {
        val j = JSONObject(c.inputStream.bufferedReader().readText())
        val v = j.optString("version")
        val has = j.optJSONArray("has")?.let { a -> (0 until a.length()).map { a.optString(it) } }
        // Kind "desktop" with version "1.2" gives "desktop · 1.2"; a blank version leaves kind
        // alone.
        vm.settings.learnPc(pc.url, j.optString("name"), j.optString("kind") + if (v.isNotBlank()) " · $v" else "", has, j.optString("client_id"))
      }
    }
  }
  // Bumped once, on the main thread, after every PC was tried.
  vm.main.post { vm.settingsVersion++ }
  vm.refreshOtherPcModels()
}

/*
 * Lists the devices linked to a desktop PC over HTTP, and lets the user remove them from a Compose
 * card. fetchDevices sends a GET with the desktop key as a bearer token and parses the JSON into
 * LinkedDevice objects. forgetDevice POSTs one device id to remove it. DevicesCard keeps the list,
 * an error message and a busy flag in remembered state. It loads on Dispatchers.IO whenever the
 * PC's address or key changes and whenever Refresh is tapped, and it reloads after each removal.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.material3.Text

/**
 * Blocks on network I/O, which is why DevicesCard calls it inside withContext(Dispatchers.IO).
 */
fun fetchDevices(s: ProviderSettings): List<LinkedDevice> {
    val c = URL(s.desktopBase() + "/ember/devices").openConnection() as HttpURLConnection
    c.connectTimeout = 20000; c.readTimeout = 40000
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    // This runs before responseCode is read, because reading responseCode sends the request and
    // fixes its headers.
    emberDevice(c, s)
    val code = c.responseCode
    // A 404 gets its own message, which tells the user the PC lacks this endpoint, instead of the
    // generic error.
    if (code == 404) throw Exception("Your PC needs a newer Ember Desktop for this. Update it from downloads.example.")
    val raw = (if (code in 200..299) c.inputStream else c.errorStream)
        ?.let { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    // The body comes from errorStream when the status is not 2xx, and a null stream becomes "". A
    // body that is not JSON leaves o null instead of throwing.
    val o = runCatching { JSONObject(raw) }.getOrNull()
    // The message is taken from {"error":{"message":...}}. If it is missing or blank, the code
    // falls back to the status, e.g. "Error 500".
    if (code !in 200..299) throw Exception(o?.optJSONObject("error")?.optString("message")
        ?.ifBlank { null } ?: "Error $code")
    // A 2xx reply with an empty or unparseable body gives an empty list, not an exception.
    val arr = o?.optJSONArray("devices") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val d = arr.getJSONObject(i)
        // A missing field falls back to its opt default: "" for id and name, 0 for last_seen,
        // false for this.
        LinkedDevice(d.optString("id"), d.optString("name"),
            d.optLong("last_seen"), d.optBoolean("this"))
    }
}

/**
 * Sends {"id": id} and ignores the body of a 2xx reply. Any other status throws with the server's
 * error.message, or "Error <code>" if that path is absent.
 */
fun forgetDevice(s: ProviderSettings, id: String) {
    val c = URL(s.desktopBase() + "/ember/devices/forget").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.connectTimeout = 20000; c.readTimeout = 40000
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
    emberDevice(c, s)
    // The body must be written before responseCode is read, since reading the code completes the
    // request.
    c.outputStream.use { it.write(JSONObject().put("id", id).toString().toByteArray()) }
    val code = c.responseCode
    if (code !in 200..299) {
        val raw = (c.errorStream)?.let { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val msg = runCatching {
            JSONObject(raw).getJSONObject("error").getString("message")
        }.getOrNull() ?: "Error ${c.responseCode}"
        throw Exception(msg)
    }
}

/** Plain-language "x ago" for a timestamp in milliseconds. */
private fun ago(whenMs: Long): String {
    // Integer division rounds down, so 90 minutes gives "1 hour ago" and 1500 minutes gives "1 day
    // ago". A timestamp in the future gives a negative count and shows "just now".
    val mins = ((System.currentTimeMillis() - whenMs) / 60000).toInt()
    return when {
        mins < 1 -> tr("just now")
        mins < 60 -> if (mins == 1) tr("1 minute ago") else tr("%s minutes ago").format(mins)
        mins < 1440 -> (mins / 60).let { if (it == 1) tr("1 hour ago") else tr("%s hours ago").format(it) }
        else -> (mins / 1440).let { if (it == 1) tr("1 day ago") else tr("%s days ago").format(it) }
    }
}

@Composable
fun DevicesCard(vm: ChatViewModel) {
    val scope = rememberCoroutineScope()
    // null means nothing has loaded yet. An empty list means the PC answered with no devices,
    // which shows the "Nothing else is linked yet" text.
    val devices = remember { mutableStateOf<List<LinkedDevice>?>(null) }
    val problem = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    vm.settingsVersion // redraws when a PC is typed in or switched
    val linked = vm.settings.desktopBase().isNotBlank() &&
        vm.settings.key(Provider.DESKTOP).isNotBlank()

    // Does nothing unless a PC is linked. A failed load keeps the previous list, and busy is
    // cleared whether the load succeeded or failed.
    fun load() {
        if (!linked) return
        busy.value = true
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { fetchDevices(vm.settings) } }
                .onSuccess { devices.value = it; problem.value = "" }
                .onFailure { problem.value = it.message ?: "Couldn't reach your PC" }
            busy.value = false
        }
    }
    // Keyed on linked and the PC's address and key, so linking, unlinking or switching a PC
    // triggers a fresh load.
    LaunchedEffect(linked, vm.settings.desktopBase(), vm.settings.desktopKey()) {
        // Clearing the list first stops the devices of a previous PC from showing under the new
        // one while it loads.
        devices.value = null; problem.value = ""
        load()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("My Devices", fontWeight = FontWeight.SemiBold)
                Text(
                    "Phones, tablets and browsers that can reach your PC.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )
            }
            // Disabled while busy, so Refresh cannot start a second load on top of one that is
            // running.
            TextButton(onClick = ::load, enabled = linked && !busy.value) {
                Text(if (busy.value) "…" else "Refresh")
            }
        }
        when {
            !linked -> Text(
                "Link a PC first, and the devices using it show up here.",
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
            // The error text shows only when no list is loaded. After a failed refresh, the old
            // list stays and the error is hidden.
            problem.value.isNotEmpty() && devices.value == null -> Text(
                problem.value, Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
            // During the first load, devices is null and problem is empty, so control falls to the
            // else branch and no rows are drawn.
            devices.value != null && devices.value!!.isEmpty() -> Text(
                "Nothing else is linked yet.", Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
            else -> {
                // "This device" first, then most recently used.
                val list = (devices.value ?: emptyList())
                    .sortedWith(compareByDescending<LinkedDevice> { it.isThis }
                        .thenByDescending { it.lastSeen })
                    .distinctBy { it.name }
                // distinctBy keeps the first entry for each name after sorting, so the current
                // device, or the most recently used one, wins over others with the same name.
                list.forEach { d ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(d.name)
                            Text(
                                tr("Last used %s").format(ago(d.lastSeen)),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                            )
                        }
                        // The current device gets a label instead of Remove, so it cannot remove
                        // itself from this list.
                        if (d.isThis) Text(
                            if (thisKind() == "tablet") "This tablet" else "This phone",
                            color = MaterialTheme.colorScheme.primary, fontSize = 12.sp
                        )
                        else TextButton(onClick = {
                            scope.launch {
                                withContext(Dispatchers.IO) {
                                    // runCatching discards any failure. The load that follows
                                    // shows whatever devices the PC still lists.
                                    runCatching { forgetDevice(vm.settings, d.id) }
                                }
                                // Runs back on the scope's dispatcher once withContext returns, so
                                // the removal has finished before the reload starts.
                                load()
                            }
                        }) { Text("Remove") }
                    }
                }
            }
        }
    }
}

/** A phone or tablet paired with the PC; [isThis] marks this one. */
class LinkedDevice(val id: String, val name: String, val lastSeen: Long, val isThis: Boolean)

/*
 * Asks a configured desktop over HTTP for browser jobs and command approvals that are waiting, and
 * shows them one at a time as allow/deny dialogs. BrowserJobPrompt polls every four seconds on an
 * IO thread, calling fetchBrowserJobs and then fetchApprovals, and keeps each result in its own
 * Compose state list. A pending job always takes the screen before any approval. Answering removes
 * the item from its list and records its id in a local set at once, then posts the choice in the
 * background, so later polls filter out ids already answered even while the desktop still lists
 * them.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Returns an empty list for any non-2xx status or when the body has no waiting array; network and
 * JSON errors are thrown to the caller. Each entry's limits come from its nested scope object, and
 * a missing scope is read as empty, giving zero limits and empty site and action lists.
 */
fun fetchBrowserJobs(s: ProviderSettings): List<BrowserJobAsk> {
    val base = s.desktopBase()
    val url = URL("$base/ember/browser/pending")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    val code = conn.responseCode
    if (code !in 200..299) return emptyList()
    val text = conn.inputStream.bufferedReader().readText()
    val arr = JSONObject(text).optJSONArray("waiting") ?: return emptyList()
    return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
        val sc = o.optJSONObject("scope") ?: JSONObject()
        // A missing key yields an empty list rather than an error.
        fun strs(k: String): List<String> {
            val a = sc.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }
        // minutes rounds max_seconds up to whole minutes: 61 gives (61+59)/60 = 2, 60 gives 1, and
        // 0 or a missing value gives 0.
        BrowserJobAsk(
            id = o.optString("id"),
            goal = o.optString("goal"),
            sites = strs("sites"),
            actions = strs("actions"),
            minutes = (sc.optInt("max_seconds") + 59) / 60,
            credits = sc.optInt("max_credits"),
            downloads = sc.optInt("max_downloads"),
        )
    }
}

/**
 * Sends the choice for one job as a JSON body with job_id and allow; only I/O errors reach the
 * caller, since any HTTP status is accepted.
 */
fun answerBrowserJob(s: ProviderSettings, id: String, allow: Boolean) {
    val base = s.desktopBase()
    val url = URL("$base/ember/browser/extension/approve")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    // The body has to be written and the stream closed before responseCode is read, because
    // reading it is what sends the request.
    conn.outputStream.use { os ->
        val body = JSONObject().put("job_id", id).put("allow", allow).toString()
        os.write(body.toByteArray(Charsets.UTF_8))
    }
    conn.responseCode // completes the request; the code itself is ignored
}

// The allow/deny dialog. One pending job is shown at a time.
@Composable
fun BrowserJobPrompt(vm: ChatViewModel) {
    val waiting = remember { mutableStateOf<List<BrowserJobAsk>>(emptyList()) }
    // Commands Claude waits on, polled with the jobs and shown after them.
    val approvals = remember { mutableStateOf<List<Approval>>(emptyList()) }
    // A plain set rather than Compose state, so adding to it causes no recomposition. It outlives
    // restarts of the polling effect and is never cleared, so an answered id stays hidden for as
    // long as this composable stays in the composition.
    val answered = remember { mutableSetOf<String>() }
    val scope = rememberCoroutineScope()

    // Keyed on settingsVersion, so a settings change cancels the loop, including a pending delay,
    // and polling starts again at once with the new settings.
    LaunchedEffect(vm.settingsVersion) {
        while (true) {
            // Poll only while Notify is visible and a desktop is configured.
            if (Notify.visible && vm.settings.desktopBase().isNotBlank()) {
                val list = withContext(Dispatchers.IO) {
                    // On an exception the previous list is kept, so a dropped connection leaves
                    // the current prompt on screen; a non-2xx reply instead returns an empty list
                    // and clears it.
                    runCatching { fetchBrowserJobs(vm.settings) }.getOrElse { waiting.value }
                }
                // Drop anything already answered locally but not yet
                // reflected in the desktop's own list, so a slow second
                // poll can't pop the same prompt back up.
                waiting.value = list.filterNot { it.id in answered }
                // Fetched after the jobs in the same tick, with the same fallback to the last list
                // on failure.
                val asks = withContext(Dispatchers.IO) { runCatching { fetchApprovals(vm.settings) }.getOrElse { approvals.value } }
                approvals.value = asks.filterNot { it.id in answered }
            }
            delay(4_000)
        }
    }

    // A command Claude waits on shows once no job does, also one at a time and answered the same way.
    val ask = approvals.value.firstOrNull()
    // Approvals show only when no job waits. The first in the list is the one on screen, and after
    // it is answered the next one appears on the following recomposition.
    if (waiting.value.isEmpty() && ask != null) ApprovalPrompt(ask) { allow ->
        answered.add(ask.id)
        approvals.value = approvals.value.filterNot { it.id == ask.id }
        scope.launch { withContext(Dispatchers.IO) { runCatching { answerApproval(vm.settings, ask.id, allow) } } }
    }
    // With no job waiting nothing more is drawn here, so an approval dialog composed above stays
    // the only one.
    val job = waiting.value.firstOrNull() ?: return

    // Removes the job locally before the network call so the dialog closes at once. The call runs
    // on IO and any failure is swallowed, so the desktop may still list the job, which the
    // answered set then keeps hidden.
    fun answer(allow: Boolean) {
        answered.add(job.id)
        waiting.value = waiting.value.filterNot { it.id == job.id }
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching { answerBrowserJob(vm.settings, job.id, allow) }
            }
        }
    }

    AlertDialog(
        onDismissRequest = { /* not dismissable without an answer: allow or deny */ },
        confirmButton = {
            Button(
                onClick = { answer(true) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.Black,
                ),
            ) { Text(tr("Allow")) }
        },
        dismissButton = {
            OutlinedButton(onClick = { answer(false) }) { Text(tr("Deny")) }
        },
        title = { Text(tr("Let Ember work a task for you?")) },
        text = {
            Column {
                Text(job.goal, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(
                    "${tr("Sites")}: ${job.sites.joinToString(", ")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
                Text(
                    "${tr("It may")}: ${job.actions.joinToString(", ")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // The downloads part is added only when downloads > 0; for example, minutes 2,
                // credits 5 and downloads 0 give "Time limit: 2 minutes · Credits: 5".
                Text(
                    "${tr("Time limit")}: ${job.minutes} ${tr("minutes")} · " +
                        "${tr("Credits")}: ${job.credits}" +
                        if (job.downloads > 0) " · ${tr("Downloads")}: ${job.downloads}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        },
    )
}

/** One command Claude on the PC waits on: what it wants to do, answered Approve or Block. */
@Composable
private fun ApprovalPrompt(ask: Approval, answer: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = { /* answered only by its buttons */ },
        confirmButton = {
            Button(onClick = { answer(true) }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.Black)) { Text(tr("Approve")) }
        },
        dismissButton = { OutlinedButton(onClick = { answer(false) }) { Text(tr("Block")) } },
        title = { Text(tr("Claude wants to:")) },
        text = {
            Column {
                Text(ask.what, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                // The detail line is skipped when it is blank, so a bare request shows only its
                // bold summary.
                if (ask.detail.isNotBlank()) Text(ask.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        },
    )
}

/** A browser task an agent on the PC waits to have approved, with the limits it asks for. */
class BrowserJobAsk(
    val id: String,
    val goal: String,
    val sites: List<String>,
    val actions: List<String>,
    val minutes: Int,
    val credits: Int,
    val downloads: Int,
)

package com.pelnono.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// What model each chat uses, so the context panel knows which window size to measure against.
private val pcModels = ConcurrentHashMap<String, String>()
// How full each chat's context is, in tokens. It is only known once Claude has answered in the chat.
private val pcContext = ConcurrentHashMap<String, Long>()

/**
 * Shows how much context is left in this chat, and how much room is left before Claude compacts it away,
 * followed by the hourly and weekly usage windows.
 *
 * Needs a model to know the size; the chat's own model, or, failing that, the one recorded for the chat.
 * Until Claude has answered once, the usage is not known yet and it says so instead of guessing.
 */
@Composable
fun ContextPanel(chat: String, model: String, onClose: () -> Unit) {
    val used = pcContext[chat] ?: 0L
    val m = model.ifBlank { pcModels[chat].orEmpty() }
    val size = contextSize(m)
    // The fraction of the context window at which Claude Code auto-compacts it away.
    val threshold = (size * 0.962).toLong()

    // Ask for the subscription usage windows as soon as this opens, off the main thread. A failure is kept
    // and shown rather than swallowed, so when the limits do not appear there is something to read.
    val ctx = LocalContext.current
    var planErr by remember { mutableStateOf("") }
    // Runs once while the dialog stays open. A success clears any earlier error.
    LaunchedEffect(Unit) { val r = withContext(Dispatchers.IO) { runCatching { loadPlanUsage(ctx) } }; r.onSuccess { setLastPlanUsage(it); planErr = "" }.onFailure { planErr = it.message.orEmpty() } }
    // The cached usage summary, split into its comma-separated parts.
    val s = getLastPlanUsage();
    // Blank parts are dropped, so stray separators add no empty entries.
    val parts = s.removePrefix("Usage:")
        .split(", ").map { it.trim() }.filter { it.isNotBlank() }
    // Prefer the windows read into the cached limits; when they are missing, fall back to the summary's parts.
    val session = limitOf(getLastLimits(), "five_hour") ?: after(parts, "Session") ?: after(parts, "5-hour")
    val weekly = limitOf(getLastLimits(), "seven_day") ?: after(parts, "Weekly")

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(tr("Close")) } },
        text = {
            Column {
                UsageHeading("Context window remaining", first = true)
                // Zero stands for "no record", because a chat without an entry reads as 0.
                if (used == 0L) {
                    UsageNote(tr("Not known yet: it shows once Claude has answered in this chat."))
                } else {
                    // Clamped so a chat past its window still draws a full bar rather than
                    // overflowing. For example, 150000 used of 200000 gives 0.75, shown as 75%.
                    val fill = (used.toFloat() / size).coerceIn(0f, 1f)
                    Text("${tokensText(used)} / ${tokensText(size)} (${(fill * 100).toInt()}%)", fontSize = 14.sp)
                    UsageBar(fill)
                    // Room is measured to the compaction threshold, not the full window. For
                    // example, a 200000 window gives a threshold of 192400, so 150000 used leaves
                    // 42400.
                    val left = threshold - used
                    // Zero or less means the threshold is already reached.
                    UsageNote(if (left > 0L) "${tokensText(left)} ${tr("until auto-compact")}" else tr("Claude will compact this chat on its next turn"))
                }
                UsageHeading("Hourly window remaining")
                LimitLine(session, planErr)
                UsageHeading("Weekly window remaining")
                LimitLine(weekly, planErr)
            }
        })
}

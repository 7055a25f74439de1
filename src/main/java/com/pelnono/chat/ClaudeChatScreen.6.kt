package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Summary row of a chat's step group: a count of steps and thinking, the latest step line,
// and a toggle that expands the full list of steps.
@Composable
fun ClaudeSteps(run: StepRun) {
    // Keyed on the first step, so the open state survives appended steps but resets when a
    // different group takes this slot. first() and last() throw on an empty list, so a run must
    // hold at least one step.
    val open = remember(run.steps.first()) { mutableStateOf(false) }
    // Counts non-blank lines, not entries: step texts "a\nb" and "c" give 3 steps.
    val count = run.steps.filter { it.role == "step" }.sumOf { it.text.lines().count { l -> l.isNotBlank() } }
    val thought = run.steps.any { it.role == "thinking" }
    val label = buildString {
        if (count > 0) append("$count step${if (count == 1) "" else "s"}")
        // Gives e.g. "2 steps and thinking", or just "thinking" when there are no step lines.
        if (thought) { if (isNotEmpty()) append(" and "); append("thinking") }
    }
    // Empty when the last entry has only blank lines, which hides the preview below.
    val latest = run.steps.last().text.lines().lastOrNull { it.isNotBlank() }.orEmpty().trim()
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { open.value = !open.value }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (!open.value && latest.isNotEmpty()) {
                    Text(
                        latest, fontSize = 12.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                if (open.value) "  ⌄" else "  ›", fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (open.value) {
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp)) {
                run.steps.forEach { ClaudeStep(it) }
            }
        }
    }
}

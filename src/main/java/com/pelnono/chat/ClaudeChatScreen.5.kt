package com.pelnono.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/** Toggle a step's expansion in [open]: collapse it if [showing], otherwise expand it. */
private fun SnapshotStateList<Int>.toggleStepOpen(showing: Boolean, index: Int) {
    if (showing) remove(index) else add(index)
}

/** Renders a diff with +/- lines coloured green/red; other lines use [plain]. */
private fun diffColoured(text: String, plain: androidx.compose.ui.graphics.Color): androidx.compose.ui.text.AnnotatedString {
    val green = androidx.compose.ui.graphics.Color(0xFF4ADE80)
    val red = androidx.compose.ui.graphics.Color(0xFFF87171)
    return buildAnnotatedString {
        // Lines are rejoined with "\n", so "\r\n" endings come out as "\n".
        text.lines().forEachIndexed { i, ln ->
            if (i > 0) append("\n")
            val style = when {
                // Lines starting "+++" or "---" are file headers, not changes, so they keep the
                // plain colour.
                ln.startsWith("+") && !ln.startsWith("+++") ->
                    SpanStyle(color = green, background = green.copy(alpha = 0.12f))
                ln.startsWith("-") && !ln.startsWith("---") ->
                    SpanStyle(color = red, background = red.copy(alpha = 0.12f))
                else -> SpanStyle(color = plain)
            }
            withStyle(style) { append(ln) }
        }
    }
}

/** Group runs of consecutive step/thinking messages into one collapsible [StepRun]. */
private fun stepRows(shown: List<RemoteMsg>): List<Any> {
    val rows = mutableListOf<Any>()
    var pending = mutableListOf<RemoteMsg>()
    // Start a new list rather than clearing it, because the StepRun keeps this list and clearing
    // would empty the stored run.
    fun flush() { if (pending.isNotEmpty()) { rows.add(StepRun(pending)); pending = mutableListOf() } }
    for (m in shown) {
        if (m.role == "step" || m.role == "thinking") pending.add(m) else { flush(); rows.add(m) }
    }
    // Keep a run that ends the list.
    flush()
    return rows
}

package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One line per step plus, if it has detail, an arrow you tap to expand that detail.
 *  Thinking is shown whole as a single selectable block. */
@Composable
private fun ClaudeStep(m: RemoteMsg) {
    // Blank lines are dropped first, so index i counts only the non-blank lines, and details and
    // sizes must line up with that count.
    val lines = m.text.lines().filter { it.isNotBlank() }
    // Indices of the lines whose detail is expanded; reset when the text changes.
    val open = remember(m.text) { mutableStateListOf<Int>() }
    if (m.role == "thinking") {
        // Thinking text, shown whole and selectable.
        SelectionContainer {
            Text(
                m.text.trim(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.5.sp, fontStyle = FontStyle.Italic,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }
        return
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        lines.forEachIndexed { i, line ->
            val detail = m.details.getOrNull(i)?.trim().orEmpty()
            // A missing size becomes empty, so no size is drawn.
            val size = m.sizes.getOrNull(i).orEmpty()
            val expanded = i in open
            // Every row toggles, even one with no detail: expanding it also shows the full line
            // instead of one ellipsized line.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { if (expanded) open.remove(i) else open.add(i) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.5.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (size.isNotEmpty()) {
                    // First part of the size in green, the rest (if any) in red.
                    Text(" ${size.substringBefore(" ")}", color = Color(0xFF4ADE80), fontSize = 12.sp)
                    // With no space the default "" means only the green part shows. For "a b c",
                    // green gets "a" and red gets "b c".
                    size.substringAfter(" ", "").takeIf { it.isNotEmpty() }?.let {
                        Text(" $it", color = Color(0xFFF87171), fontSize = 12.sp)
                    }
                }
                if (detail.isNotEmpty()) Text(
                    if (expanded) "  ⌄" else "  ›",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            if (expanded && detail.isNotEmpty()) SelectionContainer {
                androidx.compose.material3.Text(
                    diffColoured(detail, MaterialTheme.colorScheme.onSurfaceVariant),
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, bottom = 4.dp),
                )
            }
        }
    }
}

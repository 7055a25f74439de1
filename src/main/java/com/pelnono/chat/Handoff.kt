/*
 * Renders a summary collapsed behind a label row, with one local boolean deciding whether the body
 * appears. Tapping the label flips that boolean, which swaps the label's arrow glyph and adds or
 * removes the selectable text below.
 */
package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A conversation summary, shown collapsed behind a tappable label; tapping
// toggles the selectable summary text below it.
@Composable
fun HandoffLine(text: String) {
    // Keyed on text, so when a different summary arrives the state is created anew and the line
    // starts collapsed again.
    var open by remember(text) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Because clickable comes before padding in the chain, the 6dp vertical padding is part of
        // the tap target.
        Text(tr("Conversation summary") + if (open) "  ⌄" else "  ›",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            modifier = Modifier.clickable { open = !open }.padding(vertical = 6.dp))
        // When closed, the summary text is not composed at all.
        if (open) {
            SelectionContainer {
                // Trimming drops leading and trailing whitespace so stray newlines add no blank
                // height.
                Text(text.trim(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
    }
}

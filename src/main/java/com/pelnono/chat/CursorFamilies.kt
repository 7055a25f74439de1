/*
 * Renders a two-pane model picker: the left pane groups the choices into families, filters and
 * orders them, and nests them under collapsible maker headers, while the right pane lists the
 * speeds of the family last clicked. Family and speed labels come from cursorFamily, and maker
 * names and ranks from cursorMaker. Which family is shown and which makers are open live in
 * remembered snapshot lists, so those clicks recompose the picker without involving the caller.
 * onPick is called only from a family's ✓ and from speed rows, while isIn decides ticks, open
 * makers and the preselected family.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cursor model picker: models grouped by maker on the left, each maker collapsible, and the selected
 *  model's speeds on the right. Ticking a model picks its Standard speed (or its first) when none is in
 *  the chat, otherwise hands every speed of it in the chat to [onPick]. */
@Composable
fun CursorFamilies(
    choices: List<ModelChoice>,
    query: String,
    isIn: (ModelChoice) -> Boolean,
    onPick: (ModelChoice) -> Unit,
) {
    // Each family maps to its speeds in the order they appear in choices; the family name is the
    // first half of cursorFamily's pair and the speed label is the second.
    val families = choices.groupBy { cursorFamily(it.model).first }
    // A blank query keeps every family. The sort goes by maker rank, then puts names containing
    // "fast" after the rest, then by lowercase name descending, so "claude-4-sonnet" lists before
    // "claude-4-opus". Sorting by rank first also keeps each maker's names together for the
    // grouping below.
    val names = families.keys
        .filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }
        .sortedWith(compareBy<String>({ cursorMaker(it).second }, { it.lowercase().contains("fast") }).thenByDescending { it.lowercase() })
    // Scans all families, not just the filtered names, so a family already in the chat is
    // preselected even when the query hides it; otherwise the first visible name is used, or an
    // empty string when none is left.
    val preselect = families.entries.firstOrNull { (_, speeds) -> speeds.any(isIn) }?.key ?: names.firstOrNull().orEmpty()
    // remember has no keys, so this keeps the preselect of the first composition; later name
    // clicks replace its single entry.
    val selected = remember { mutableStateListOf(preselect) }
    // Makers the user has opened; the others stay shut unless searching or holding a model in the chat.
    val openMakers = remember { mutableStateListOf<String>() }
    // If the remembered name is no longer a family because the choices changed, the current
    // preselect is shown instead.
    val model = selected.firstOrNull()?.takeIf { families.containsKey(it) } ?: preselect
    // Only a first model starting with "@" yields a subscription label: the text after the last "
    // · " of its remote name, or empty when that separator is absent.
    val subscription = choices.firstOrNull()?.model?.takeIf { it.startsWith("@") }
        ?.let { remoteModelName(it).substringAfterLast(" · ", "") } ?: ""
    val orange = MaterialTheme.colorScheme.primary

    // IntrinsicSize.Min gives the row a definite height, that of the taller column, so the
    // divider's fillMaxHeight can stretch between the panes.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Column(Modifier.weight(1f)) {
            Heading(tr("Models") + if (subscription.isNotBlank()) " · $subscription" else "")
            // groupBy keeps first-seen order, so makers come out in the rank order set by the sort
            // above.
            val byMaker = names.groupBy { cursorMaker(it).first }
            for ((maker, models) in byMaker) {
                // A typed query opens every maker, so a header click changes what is shown only
                // while no query is typed and none of its families is in the chat.
                val shut = query.isBlank() && maker !in openMakers && models.none { m -> families[m].orEmpty().any(isIn) } // a maker with a model in the chat stays open
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable { if (maker in openMakers) openMakers.remove(maker) else openMakers.add(maker) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tr(maker), modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${models.size}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Icon(
                        if (shut) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowDown,
                        null,
                        modifier = Modifier.padding(start = 6.dp).size(22.dp),
                    )
                }
                if (!shut) for (name in models) {
                    // active marks the family whose speeds the right pane shows, drawn bold in the
                    // primary colour.
                    val active = name == model
                    val speeds = families[name].orEmpty()
                    ListRow(name, bold = active, color = if (active) orange else MaterialTheme.colorScheme.onSurface, ticked = speeds.any(isIn), onTick = {
                        val inChat = speeds.filter(isIn)
                        if (inChat.isEmpty()) speeds.firstOrNull { cursorFamily(it.model).second == "Standard" }?.let(onPick)
                            ?: speeds.firstOrNull()?.let(onPick)
                        else inChat.forEach(onPick) // clicking its ✓ again deselects
                    }, onClick = { selected.clear(); selected.add(name) })
                }
            }
        }
        // A 1dp divider inset 8dp at top and bottom, painted in the background colour.
        Box(Modifier.padding(horizontal = 0.dp, vertical = 8.dp).width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.background))
        Column(Modifier.weight(1f)) {
            Heading(tr("Speeds"))
            // No onTick is passed, so a tap on either the row or its circle goes straight to
            // onPick for that speed.
            families[model].orEmpty().forEach { choice ->
                ListRow(tr(cursorFamily(choice.model).second), ticked = isIn(choice), onClick = { onPick(choice) })
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    // A single line, so a long subscription after "Models" is cut with an ellipsis instead of
    // wrapping.
    Text(
        text, modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 0.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
}

/** One row of a side list: the name (ellipsised to two lines) and a tick circle filled with the primary colour
 *  whenever it's in the chat; [onTick] is the ✓'s own click, falling back to [onClick], the whole row's. */
@Composable
private fun ListRow(text: String, bold: Boolean = false, color: Color = MaterialTheme.colorScheme.onSurface, ticked: Boolean = false, onTick: (() -> Unit)? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text, modifier = Modifier.weight(1f), color = color, fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
        Spacer(Modifier.width(8.dp))
        // The circle's own clickable sits inside the row's, so a tap on it runs onTick, or onClick
        // when onTick is null, rather than the row's handler.
        Box(
            Modifier.size(26.dp).clip(CircleShape).then(
                if (ticked) Modifier.background(MaterialTheme.colorScheme.primary)
                else Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
            ).clickable(onClick = onTick ?: onClick),
            contentAlignment = Alignment.Center,
        ) {
            // A black check on the primary fill, while an unticked circle is only an outlined
            // ring.
            if (ticked) Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp), tint = Color.Black)
        }
    }
}

/** Which company makes a model, and its place in the maker list (Cursor's own first), by name alone. */
private fun cursorMaker(name: String): Pair<String, Int> {
    val n = name.lowercase()
    // Branches are tried in order and the first match wins: "auto-gpt" gives Cursor to 0, and a
    // name containing both "claude" and "gpt" gives Claude to 1. Anything unmatched ranks last as
    // Other.
    return when {
        n.startsWith("auto") || n.contains("composer") -> "Cursor" to 0
        n.contains("claude") -> "Claude" to 1
        n.contains("gpt") || n.contains("codex") -> "GPT" to 2
        n.contains("grok") -> "Grok" to 3
        n.contains("gemini") -> "Gemini" to 4
        else -> "Other" to 5
    }
}

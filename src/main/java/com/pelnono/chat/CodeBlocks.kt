package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TABLE_RULE = Regex("")

/** One row's cells — splitting only at unescaped pipes, then unescaping
 *  \| and dropping ** markers. */
private fun tableCells(line: String) = line.trim().removePrefix("|").removeSuffix("|")
    .split(Regex("""(?<!\\)\|"""))
    .map { it.trim().replace("\\|", "|").replace("**", "") }

/** Split tables out of text: a line starting with a pipe followed by a line
 *  matching [TABLE_RULE] opens a table that runs while lines start with a
 *  pipe; everything else stays words. */
private fun withTables(text: String): List<Piece> {
    val lines = text.split(*charArrayOf())
    val out = mutableListOf<Piece>()
    val words = mutableListOf<String>()
    fun flush() {
        if (words.isNotEmpty()) { out.add(Piece.Words(words.joinToString("\n").trim(*charArrayOf()))); words.clear() }
    }
    var i = 0
    while (i < lines.size) {
        val l = lines[i].trim()
        if (l.startsWith("|") && i + 1 < lines.size && TABLE_RULE.matches(lines[i + 1].trim())) {
            flush()
            val rows = mutableListOf(tableCells(l)); i += 2
            while (i < lines.size && lines[i].trim().startsWith("|")) { rows.add(tableCells(lines[i])); i++ }
            out.add(Piece.Table(rows))
        } else { words.add(lines[i]); i++ }
    }
    flush()
    return out
}

/** Split a message at its closed ``` fences; an unclosed fence stays in the
 *  words. Words holding a pipe are then searched for tables. */
private fun pieces(text: String): List<Piece> {
    val out = mutableListOf<Piece>()
    var rest = text
    while (true) {
        val open = rest.indexOf("```")
        if (open < 0) break
        val nl = rest.indexOf('\n', open).let { if (it < 0) rest.length else it }
        val close = rest.indexOf("```", nl).takeIf { it >= 0 } ?: break
        if (open > 0) out.add(Piece.Words(rest.substring(0, open).trimEnd(*charArrayOf())))
        val lang = rest.substring(open + 3, nl).trim()
        val code = rest.substring(minOf(nl + 1, close), close).trimEnd(*charArrayOf())
        out.add(Piece.Code(lang, code))
        rest = rest.substring(close + 3).trimStart(*charArrayOf())
    }
    if (rest.isNotEmpty()) out.add(Piece.Words(rest))
    return out.flatMap { if (it is Piece.Words && '|' in it.text) withTables(it.text) else listOf(it) }
}

/** Renders a message with its code blocks and tables in their own boxes;
 *  text with neither goes to [words] whole. */
@Composable
fun ReplyWithCode(text: String, words: @Composable (String) -> Unit) {
    val parts = remember(text) { pieces(text) }
    if (parts.none { it is Piece.Code || it is Piece.Table }) { words(text); return }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        parts.forEach { when (it) {
            is Piece.Words -> if (it.text.isNotBlank()) words(it.text)
            is Piece.Code -> CodeBox(it.lang, it.code)
            is Piece.Table -> TableBox(it.rows)
        } }
    }
}

@Composable
private fun CodeBox(lang: String, code: String) {
    val ctx = LocalContext.current
    val key = "code:" + code.hashCode()
    val copied = CopyPile.has(key)
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Appearance.card)
            .border(1.dp, Appearance.edge, RoundedCornerShape(12.dp))) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(lang, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp)
            Row(Modifier.clip(RoundedCornerShape(8.dp)).clickable { CopyPile.tap(ctx, key, code) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                Text(tr(if (copied) "Copied" else "Copy"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // Code doesn't wrap; long lines scroll sideways.
        Text(AnnotatedString(code),
            Modifier.horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 10.dp),
            color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
            fontFamily = FontFamily.Monospace, lineHeight = 20.sp)
    }
}

/** Pasted spreadsheets arrive as tab-separated text. Rebuild the cells as a
 *  markdown table spliced over just the pasted span, separated from the
 *  words around it by one blank line each side — so the table renders as a
 *  table while prose typed before or after stays prose. Returns [after]
 *  untouched unless the text grew by a tabbed span of at least two rows and
 *  two columns. */
fun pastedTable(before: String, after: String): String {
    if (after.length <= before.length || '\t' !in after) return after
    val head = before.commonPrefixWith(after).length
    val tail = before.substring(head).commonSuffixWith(after.substring(head)).length
    val added = after.substring(head, after.length - tail)
    if ('\t' !in added || '\n' !in added.trimEnd()) return after
    // Tabs split cells and newlines rows; a double-quoted cell may hold both,
    // with "" standing for a quote.
    val rows = mutableListOf(mutableListOf<String>())
    val cell = StringBuilder()
    var quoted = false
    val t = added.replace("\r\n", "\n").trimEnd(*charArrayOf())
    var i = 0
    while (i < t.length) {
        val ch = t[i]
        when {
            quoted && ch == '"' && t.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            ch == '"' && cell.isEmpty() && !quoted -> quoted = true
            quoted && ch == '"' -> quoted = false
            !quoted && ch == '\t' -> { rows.last().add(cell.toString()); cell.clear() }
            !quoted && ch == '\n' -> { rows.last().add(cell.toString()); cell.clear(); rows.add(mutableListOf()) }
            else -> cell.append(ch)
        }
        i++
    }
    rows.last().add(cell.toString())
    val cols = rows.maxOf { it.size }
    if (rows.size < 2 || cols < 2) return after
    fun line(r: List<String>) = "| " + (0 until cols).joinToString(" | ") {
        r.getOrElse(it) { "" }.replace('\n', ' ').replace("|", "\\|").trim()
    } + " |"
    val table = buildString {
        append(line(rows[0])).append('\n')
        append("| " + (1..cols).joinToString(" | ") { "---" } + " |").append('\n')
        rows.drop(1).forEach { append(line(it)).append('\n') }
    }.trimEnd(*charArrayOf())
    val pre = after.substring(0, head)
    val post = after.substring(after.length - tail)
    val gapBefore = when {
        pre.isEmpty() -> ""
        pre.endsWith("\n\n") -> ""
        pre.endsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val gapAfter = if (post.isNotEmpty() && !post.startsWith("\n")) "\n\n" else ""
    return pre + gapBefore + table + gapAfter + post
}

@Composable
private fun TableBox(rows: List<List<String>>) {
    val cols = rows.maxOf { it.size }
    val edge = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    // Every column as wide as its widest cell; the whole table scrolls
    // sideways as a unit — cells wrap, borders and columns stay aligned.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp))
            .border(1.dp, edge, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        repeat(cols) { c ->
            Column(Modifier.width(IntrinsicSize.Max)) {
                rows.forEachIndexed { r, row ->
                    Text(row.getOrElse(c) { "" },
                        Modifier.fillMaxWidth()
                            .then(if (r == 0) Modifier.background(Appearance.card) else Modifier)
                            .border(0.5.dp, edge)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                        fontWeight = if (r == 0) FontWeight.SemiBold else null)
                }
            }
        }
    }
}

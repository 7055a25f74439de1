package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import androidx.compose.material3.Text

/**
 * What is being forwarded: the text, the pictures, and where it goes.
 */
class Forward(
    val text: String,
    val pictures: List<Attachment>,
    /** True when the whole chat is forwarded rather than one message. */
    val wholeChat: Boolean = false,
) {
    /** Which chat receives it. */
    var toChat: String = ""
    /** Which PC receives it. */
    var toPc: String = ""
}

@Composable
fun ForwardDialog(
    vm: ChatViewModel,
    onChat: (String) -> Unit,
    onPcChat: (title: String, id: String) -> Unit,
    onClose: () -> Unit,
    title: String = "Forward to a chat",
    /** Where a Cookie (desktop) chat goes. Defaults to [onPcChat]. */
    onCookieChat: (title: String, id: String) -> Unit = onPcChat,
) {
    var find by remember { mutableStateOf("") }
    // Holds the names of expanded groups. It is kept across recompositions, but each new dialog
    // starts with everything collapsed.
    val open = remember { mutableStateListOf<String>() }

    // A search shows every group expanded; otherwise only the groups toggled open.
    fun shown(b: String) = find.isNotBlank() || open.contains(b)
    fun toggle(b: String) { if (open.contains(b)) open.remove(b) else open.add(b) }

    // Chats with no messages are never offered as targets.
    val localChats = vm.visibleChats()
        .filter { it.count > 0 }
        .filter { find.isBlank() || it.title.contains(find, ignoreCase = true) }
        .sortedByDescending { it.updatedAt }
    // Brand-grouped, newest chats first; "Other Chats" and "Claude Desktop" excluded.
    // Fixed group order; unknown brands go last.
    val brandOrder = listOf("GPT Mobile", "Ollama Remote", "Ollama Mobile", "Claude CLI")
    // An unknown brand gets indexOf's -1 mapped to brandOrder.size (4), so it ranks after every
    // listed brand. sortedWith is stable, so unknown brands keep the newest-first order that
    // groupBy saw.
    val brandRank = { b: String -> brandOrder.indexOf(b).let { if (it < 0) brandOrder.size else it } }
    val groups = localChats.groupBy { chatBrand(it.model) }
        .filterKeys { it != "Other Chats" && it != "Claude Desktop" }   // desktop chats forward separately
        .toList().sortedWith(compareBy { brandRank(it.first) })
    // A null remote list is treated as no desktop chats.
    val desktopChats = (vm.remoteChats ?: emptyList())
        .filter { find.isBlank() || it.title.contains(find, ignoreCase = true) }
        .sortedByDescending { it.lastActivity }

    // Every group starts collapsed (brands, Cookie, Claude Desktop) so the menu
    // opens on a short, scannable list; tapping a heading expands it in place.
    // Typing a search shows matches expanded regardless.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { } },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 460.dp)) {
                OutlinedTextField(
                    value = find, onValueChange = { find = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true, shape = RoundedCornerShape(24.dp),
                )
                LazyColumn {
                    // Recent: the eight freshest non-empty chats (local or desktop), only while not searching.
                    val recent = (localChats
                        .filter { chatBrand(it.model) != "Other Chats" }
                        .map { Triple(it.updatedAt, it.title, chatBrand(it.model)) to { onChat(it.id) } } +
                        (if (vm.pcHas("claude-desktop")) {
                            // Dedupe by id, falling back to the title when the id is blank, so
                            // id-less desktop chats collapse by title. The same rule builds the
                            // section keys below.
                            desktopChats.distinctBy { it.id.ifBlank { it.title } }
                                .map { Triple(it.lastActivity, it.title, "Claude Desktop") to { onPcChat(it.title, it.id) } }
                        } else emptyList<Pair<Triple<Long, String, String>, () -> Unit>>()))
                        .sortedByDescending { it.first.first }.take(8)
                    if (recent.isNotEmpty() && find.isBlank()) {
                        // Recent is always drawn open, and its heading tap does nothing.
                        item(key = "h:Recent") { ForwardHeading("Recent", 0, MaterialTheme.colorScheme.onSurfaceVariant, true) {} }
                        // Keys are positional and "r:"-prefixed so they can't clash with chat-id
                        // keys in the brand groups.
                        items(recent.size, key = { "r:$it" }) { i -> ForwardRow(recent[i].first.second, recent[i].second) }
                    }
                    groups.forEach { (brand, list) ->
                        item(key = "h:$brand") { ForwardHeading(brand, 0, MaterialTheme.colorScheme.onSurfaceVariant, shown(brand)) { toggle(brand) } }
                        if (shown(brand)) {
                            items(list, key = { it.id }) { chat -> ForwardRow(chat.title) { onChat(chat.id) } }
                        }
                    }
                    // The Cookie section also needs the desktop capability, while the Claude
                    // Desktop section below only needs matching chats.
                    if (desktopChats.isNotEmpty() && vm.pcHas("claude-desktop")) {
                        // Two sections over the same remote chats: "Cookie" hands a pick
                        // to onCookieChat, "Claude Desktop" to onPcChat.
                        item(key = "h:Cookie") { ForwardHeading("Cookie", 0, MaterialTheme.colorScheme.onSurfaceVariant, shown("Cookie")) { toggle("Cookie") } }
                        if (shown("Cookie")) {
                            val uniq = desktopChats.distinctBy { it.id.ifBlank { it.title } }
                            // The same remote chats also appear under "Claude Desktop". The
                            // "cookie:" and "pc:" prefixes keep the two sections' keys apart,
                            // because LazyColumn rejects duplicate keys.
                            items(uniq, key = { "cookie:" + it.id.ifBlank { it.title } }) { chat -> ForwardRow(chat.title) { onCookieChat(chat.title, chat.id) } }
                        }
                    }
                    if (desktopChats.isNotEmpty()) {
                        item(key = "h:Claude Desktop") { ForwardHeading("Claude Desktop", 0, MaterialTheme.colorScheme.onSurfaceVariant, shown("Claude Desktop")) { toggle("Claude Desktop") } }
                        if (shown("Claude Desktop")) {
                            val uniq = desktopChats.distinctBy { it.id.ifBlank { it.title } }
                            items(uniq, key = { "pc:" + it.id.ifBlank { it.title } }) { chat -> ForwardRow(chat.title) { onPcChat(chat.title, chat.id) } }
                        }
                    }
                }
            }
        },
    )
}

/** Collapsible section heading; tapping toggles the group. */
@Composable
private fun ForwardHeading(name: String, icon: Int, tint: Color, isOpen: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
        .padding(start = 4.dp, top = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // 0 means no icon; the check keeps painterResource from ever being given 0.
        if (icon != 0) {
            Icon(painterResource(icon), null, Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
        }
        // Headings go through tr, but chat titles in rows are shown as typed.
        Text(tr(name), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(if (isOpen) "⌄" else "›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
    }
}

/** A tappable one-line row (recent chats, chat list). Single line + ellipsis
 *  so long titles never wrap — the row (and menu) stays compact. */
@Composable
internal fun ForwardRow(title: String, onClick: () -> Unit) = ForwardRow(title, 0, MaterialTheme.colorScheme.onSurfaceVariant, onClick)

/** [ForwardRow] with a leading icon (0 = no icon) and icon tint. */
@Composable
private fun ForwardRow(title: String, icon: Int, tint: Color, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != 0) {
            Icon(painterResource(icon), null, Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
        }
        // Plain text, not translated.
        Text(title, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Quote prefix for a reply: the cleaned text collapsed to one line,
 *  capped at 240 characters. */
fun replyQuote(who: String, text: String): String {
    // All whitespace runs, newlines included, become single spaces so the quote stays on one line.
    val body = text.cleanReply().trim().replace(Regex("\\s+"), " ")
    // Cap at a word boundary + ellipsis.
    val quoted = if (body.length > 240) body.take(240).substringBeforeLast(' ') + "…" else body
    // A blank name reads as "you". The trailing blank line separates the quote from the reply
    // text.
    return "Replying to ${who.ifBlank { "you" }}: > $quoted\n\n"
}

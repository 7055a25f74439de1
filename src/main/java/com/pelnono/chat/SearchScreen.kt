/*
 * Builds the chat search page: a text field and a list showing either full-text hits for the
 * current query or a browse view of every chat. The browse view puts today's remote and local
 * chats flat under a Recent heading, then older remote sessions in one foldable group, then older
 * local chats in one foldable group per brand from groupChats. Query, hits and chat lists come
 * from ChatViewModel; only the open or folded flag of each group lives here. Every row draws
 * through ChatRow, and a click goes to onOpenNative or onOpenBridge depending on where the chat
 * lives.
 */
package com.pelnono.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import androidx.compose.material3.Text

/**
 * Heading also uses this as its toggle threshold: a group of 7 shows 5 rows and a Show All 7
 * label, while a group of exactly 5 shows all 5 and no label.
 */
private const val FOLDED = 5 // chats/sessions shown per source before "Show All"

/** The Search page: find chats across the device, Claude Desktop and BYOK apps. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    vm: ChatViewModel,
    showMenu: Boolean,
    onMenu: () -> Unit,
    onBack: () -> Unit,
    /** Opens a chat on this phone, scrolled to message [at] when given. */
    onOpenNative: (id: String, at: String?) -> Unit,
    /** Opens a chat on a PC by its title and PC id. */
    onOpenBridge: (title: String, pcId: String) -> Unit,
) {
    // Load the remote chats once when the screen opens.
    LaunchedEffect(Unit) { vm.loadRemoteChats() }
    // A null list, as before loadRemoteChats has filled it, counts as empty, so the remote
    // sections are skipped. Sorting newest first means take(FOLDED) below keeps the most recent
    // sessions.
    val remote = (vm.remoteChats ?: emptyList()).sortedByDescending { it.lastActivity }
    // Keyed by group name. A missing key counts as folded. A state map makes each toggle recompose
    // the list; remember keeps the flags only while this composable stays in the composition.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { },
            navigationIcon = {
                if (showMenu) IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, "Menu") }
                else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            // No window insets: the bar sits flush at the top.
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // Each keystroke goes through updateSearch. A non-blank query switches the list below from
        // the browse view to hits.
        TextField(
            value = vm.searchQuery,
            onValueChange = vm::updateSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            placeholder = { Text("Search chats") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
            ),
        )

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A query of only spaces is blank, so it still shows the browse view.
            val searching = vm.searchQuery.isNotBlank()

            if (searching) {
                // ── Full-text hits across chats and remote sessions ───────────
                when {
                    // At most one note is shown, and the hits below are still drawn, so hits
                    // already in chatHits stay listed under Searching….
                    vm.searching -> item { Note(tr("Searching…")) }
                    vm.chatHits.isEmpty() -> item { Note(tr("Nothing matches.")) }
                }
                // The key puts the PC url in front of the id for PC hits, so a PC chat and a phone
                // chat with the same id stay separate. The same expression is used for distinctBy
                // so that no two items share a lazy key, which Compose rejects.
                val hits = vm.chatHits.distinctBy { (if (it.pc) "pc:${it.url}:" else "") + it.id }
                items(hits, key = { (if (it.pc) "pc:${it.url}:" else "") + it.id }) { h ->
                    // A PC hit opens in its PC chat; a chat here opens at its newest matching message.
                    ChatHitRow(h) {
                        // For a phone chat, the message id is taken from the first searchHits
                        // entry with this chat id. With no such entry it is null, and the chat
                        // opens without scrolling.
                        if (h.pc) onOpenBridge(h.title, h.pcId)
                        else onOpenNative(h.id, vm.searchHits.firstOrNull { it.chatId == h.id }?.msgId)
                    }
                }
                // Leaves the list builder early, so none of the browse sections below are added.
                return@LazyColumn // search results replace the grouped view
            }

            // ── Recent (flat, pinned on top, no brand) ────────────────────────
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // today is local midnight in milliseconds. A chat active at exactly 00:00:00.000
            // counts as recent, and anything earlier falls into the groups below.
            val rRecent = remote.filter { it.lastActivity >= today }
            val lRecent = vm.chatList.filter { it.updatedAt >= today }
            if (rRecent.isNotEmpty() || lRecent.isNotEmpty()) {
                item(key = "h:recent") { Heading(tr("Recent"), R.drawable.ic_plus) }
                // A blank id falls back to the title, so two blank-id sessions with the same title
                // show as one row. The rr:, rl: and r: prefixes keep these keys apart from the
                // other sections.
                items(rRecent.distinctBy { it.id.ifBlank { it.title } }, key = { "rr:" + it.id.ifBlank { it.title } }) { c ->
                    RemoteChatRow(c) { onOpenBridge(c.title, c.id) }
                }
                // Local chats are never passed as live, so only chatHeat sets how faded they look
                // and whether they get a dot.
                items(lRecent, key = { "rl:${it.id}" }) { c -> ChatRow(c.title, false, chatHeat(c.updatedAt)) { onOpenNative(c.id, null) } }
            }

            // ── Claude Desktop: collapsed into its own group ──────────────────
            val older = remote.filter { it.lastActivity < today }
            // The flag gates only the older group. Remote sessions from today still show under
            // Recent when it is off.
            if (vm.claudeRemoteOn && older.isNotEmpty()) {
                // The header reads open here and its click stores the negation, so each tap flips
                // the group.
                val open = expanded["Claude Desktop"] == true
                item(key = "h:claude") {
                    Heading(tr("Claude Desktop"), R.drawable.ic_claude, older.size, open) { expanded["Claude Desktop"] = !open }
                }
                // Rows are cut to FOLDED before removing duplicates, so a folded group can show
                // fewer than five rows. The heading count is the size before duplicates are
                // removed.
                val shown = (if (open) older else older.take(FOLDED))
                    .distinctBy { it.id.ifBlank { it.title } }
                items(shown, key = { "r:" + it.id.ifBlank { it.title } }) { c ->
                    RemoteChatRow(c) { onOpenBridge(c.title, c.id) }
                }
            }

            // ── BYOK apps: each app in its own collapsible group ──────────────
            val byApp = vm.chatList.filter { it.updatedAt < today }

            // Each brand gets its own h: header key and its own entry in expanded, so folding one
            // brand leaves the others as they are.
            for ((brand, group) in groupChats(byApp)) {
                val open = expanded[brand] == true
                item(key = "h:$brand") {
                    Heading(brand, brandIcon(brand), group.size, open) { expanded[brand] = !open }
                }
                val shown = (if (open) group else group.take(FOLDED))
                    .distinctBy { it.id }
                items(shown, key = { it.id }) { c -> ChatRow(c.title, false, chatHeat(c.updatedAt)) { onOpenNative(c.id, null) } }
            }

            // Shown only when both sources are empty. Today's chats alone still show under Recent.
            if (remote.isEmpty() && vm.chatList.isEmpty()) item { Note(tr("No chats yet.")) }
        }
    }
}

/**
 * The row is clickable only when onToggle is given. The Recent heading passes neither a count nor
 * onToggle, so it never shows a label or reacts to taps. The icon tint comes from brandTint using
 * the visible name.
 */
@Composable
private fun Heading(name: String, icon: Int, count: Int = 0, open: Boolean? = null, onToggle: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onToggle != null) Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onToggle) else Modifier)
            .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(22.dp), tint = brandTint(name))
        Spacer(Modifier.width(8.dp))
        Text(name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (count > FOLDED && onToggle != null) {
            Text(
                if (open == true) "Show Less" else String.format(tr("Show All %s"), count),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Live chats use full warmth. Otherwise heat sets the title alpha, and only warmth of 1 or more
 * makes it bold. For example, heat 0.8 gives a normal-weight title at 0.8 alpha plus a dot at 0.6
 * alpha, while heat 0.5 gives no dot.
 */
@Composable
private fun ChatRow(title: String, live: Boolean, heat: Float = 0f, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Warmer chats are drawn solid, colder ones fade out.
        val warmth = if (live) 1f else heat
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = warmth),
            fontWeight = if (warmth >= 1f) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Only live chats animate. The dot's alpha runs from 1 to 0.25 over 900 ms and back, while
        // non-live dots stay at a fixed alpha.
        if (live || warmth >= 0.7f) {
            val t = rememberInfiniteTransition(label = "pulse")
            val a by t.animateFloat(
                1f,
                0.25f,
                infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "pulse",
            )
            Text("●", color = MaterialTheme.colorScheme.primary.copy(
                alpha = when { live -> a; warmth >= 1f -> 1f; else -> 0.6f },
            ), fontSize = 10.sp)
        }
    }
}

/** A chat with matches: its title and how many of its messages match. */
@Composable
private fun ChatHitRow(h: ChatHits, onClick: () -> Unit) {
    // Only PC hits get the leading icon, so phone and PC hits with the same title can be told
    // apart. The count on the right is the hit's own count field.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (h.pc) Icon(painterResource(R.drawable.ic_claude), null, Modifier.padding(end = 6.dp).size(18.dp), tint = brandTint("Claude Desktop"))
        Text(h.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${h.count}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * chatLive decides from status and last activity whether the row pulses, and chatHeat from the
 * same timestamp sets its fade.
 */
@Composable
private fun RemoteChatRow(c: RemoteChat, onClick: () -> Unit) =
    ChatRow(c.title, chatLive(c.status, c.lastActivity), chatHeat(c.lastActivity), onClick)

@Composable
private fun Note(text: String) {
    // Used for status lines such as Searching… and Nothing matches., in muted small text.
    Text(text, Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

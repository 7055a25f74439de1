/*
 * Lists the chats filed under one brand from two sources. This phone's chats come from grouping
 * the view model's visible chats and taking the group whose key is brandKey; the PC's come from
 * remoteChats filtered to the same brand and ordered newest first. Both feed one LazyColumn under
 * a top bar showing the brand's icon, tint and translated name. Taps go back out through
 * callbacks: a local chat by its id, a PC chat by its title and id, and "+" either as a model
 * choice or as the add-chat route.
 */
package com.pelnono.chat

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
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The chats of one brand of the side menu ([brandKey], as [chatBrand] names it): this phone's,
 * then the PC's that it lists under that brand. "+" starts a chat with the brand's first model,
 * or goes to the new-chat picker when none is set up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandChatsScreen(
    vm: ChatViewModel,
    brandKey: String,
    showMenu: Boolean,
    onMenu: () -> Unit,
    onOpenChat: (id: String) -> Unit,
    onOpenRemote: (title: String, pcId: String) -> Unit,
    onNewChat: (ModelChoice) -> Unit,
    onAddChat: () -> Unit,
) {
    // When no group carries brandKey, orEmpty gives an empty list instead of null, so the local
    // rows below simply draw nothing.
    val mine = groupChats(vm.visibleChats()).firstOrNull { it.first == brandKey }?.second.orEmpty()
    // remoteChats may be null, which orEmpty treats as no PC chats. The sort has to come before
    // distinctBy, because distinctBy keeps the first copy of each key it meets. A chat with a
    // blank id is keyed by its title, so two blank-id chats with the same title collapse into one
    // row.
    val pc = vm.remoteChats.orEmpty().filter { it.brand == brandKey }.sortedByDescending { it.lastActivity }
        // Keys must be unique in a LazyColumn, so a repeated chat shows once, its newest copy.
        .distinctBy { it.id.ifBlank { it.title } }
    Column(Modifier.fillMaxSize()) {
        // The "+" action takes the first model choice whose model chatBrand maps to brandKey and
        // calls onNewChat with it. If no choice maps there, it calls onAddChat instead. The zero
        // WindowInsets mean the bar adds no system-bar padding of its own.
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(brandIcon(brandKey)), null, Modifier.size(22.dp), tint = brandTint(brandKey))
                    Spacer(Modifier.width(10.dp))
                    Text(tr(brandKey))
                }
            },
            navigationIcon = { if (showMenu) IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, tr("Menu")) } },
            actions = {
                IconButton(onClick = {
                    vm.modelChoices().firstOrNull { chatBrand(it.model) == brandKey }?.let(onNewChat) ?: onAddChat()
                }) { Icon(painterResource(R.drawable.ic_plus), tr("New chat")) }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // weight(1f) gives the list all the height left under the top bar.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The note shows only when both lists are empty; a single PC chat is enough to hide
            // it.
            if (mine.isEmpty() && pc.isEmpty()) item { Text(tr("No chats here yet."), Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The second line joins the account names and the preview with " · ", dropping blank
            // parts. A chat with no preview shows just its names, and one with neither gets no
            // second line, since BrandChatRow skips a blank under.
            items(mine, key = { it.id }) { c -> BrandChatRow(c.title, listOf(vm.accountNames(c), c.preview).filter { it.isNotBlank() }.joinToString(" · ")) { onOpenChat(c.id) } }
            // The "pc:" prefix keeps PC keys apart from local ids in the same LazyColumn, so a PC
            // chat sharing an id with a local chat doesn't clash. PC rows pass an empty under and
            // so get no second line.
            items(pc, key = { "pc:" + it.id.ifBlank { it.title } }) { c -> BrandChatRow(c.title, "") { onOpenRemote(c.title, c.id) } }
        }
    }
}

/**
 * The row is clipped before clickable, so the touch ripple keeps the rounded corners. Padding
 * comes after clickable, which makes the padded area part of the touch target.
 */
@Composable
private fun BrandChatRow(title: String, under: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp)) {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (under.isNotBlank()) Text(under, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

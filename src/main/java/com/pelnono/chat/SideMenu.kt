/*
 * Builds the side panel in Compose: a header with New chat and a search toggle, an optional search
 * field and date filter, a lazy list of chats grouped by brand with pinned ones first, a foldable
 * archived section, the saved computers' cards, and the tabs underneath. SideMenu rereads the view
 * model's query, hits, pins, archive and settings on each recomposition and filters from them.
 * ChatRow holds one chat's long-press menu and dialogs, and DateFilter writes the picked range
 * back through setDateRange. A LaunchedEffect asks every shown computer for its stats every 15
 * seconds and keeps the answers in maps that survive recomposition.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The menu: a new chat, search, the chats here grouped by brand, Claude on your PC, the connected
 * computers and, at the bottom, the tabs. [onGo] opens a route (and closes the drawer); [onHide], on
 * wide screens, folds the panel away.
 */
@Composable
internal fun SideMenu(vm: ChatViewModel, screen: String, cameFrom: String, sideTab: MutableState<String>, onGo: (String) -> Unit, modifier: Modifier = Modifier, onHide: (() -> Unit)? = null) {
    // The muted colour is shared by the brand headings, the empty-list hints and the secondary
    // menu rows.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Trimming makes a query of only spaces count as empty, which keeps every chat.
    val q = vm.searchQuery.trim()
    // While searching, only the chats here with a hit stay.
    val hit = { c: ChatSummary -> !vm.searchOpen || q.isEmpty() || vm.chatHits.any { !it.pc && it.id == c.id } }
    val chats = vm.visibleChats().filter(hit)
    val pins = vm.pinned()
    // Archived chats come from the full chatList rather than visibleChats. Only those with a blank
    // pcChat setting are kept, and the search filter applies to them too.
    val archived = vm.chatList.filter { vm.isArchived(it.id) && vm.settings.pcChat(it.id).isBlank() && hit(it) }
    // The archived section's open state is local to this composable, not held by the view model.
    var showArchived by remember { mutableStateOf(false) }
    // The computers with a card: the one in use and the shown ones; each is asked for its stats.
    // The versions are read so that showing or hiding a computer redraws the menu.
    vm.settingsVersion; vm.archiveVersion
    val statsPcs = vm.settings.pcsShown()
    val statsAll = vm.settings.savedPcs()
    // Both maps are keyed by computer URL. Stats are only overwritten when a fetch returns
    // something, so the last known stats stay after a computer stops answering, while pcReach
    // turns false for it.
    val pcStats = remember { mutableStateMapOf<String, String>() }
    val pcReach = remember { mutableStateMapOf<String, Boolean>() }
    // The effect is keyed on the list of shown URLs, so showing, hiding or reordering a computer
    // restarts the polling. Leaving composition cancels the loop at its next suspension.
    LaunchedEffect(statsPcs.map { it.url }) {
        while (true) {
            for (pc in statsPcs) {
                // Computers are asked one after another on the IO dispatcher, so a slow one delays
                // those after it in the same round.
                val s = withContext(Dispatchers.IO) { fetchStatsFor(vm.settings, pc) }
                if (s != null) pcStats[pc.url] = s
                pcReach[pc.url] = s != null
            }
            // The 15-second pause starts after a whole round, so rounds are spaced by 15 seconds
            // plus the fetch time.
            delay(15_000)
        }
    }
    Column(modifier.background(Appearance.sheet)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onHide != null) IconButton(onClick = onHide) { Icon(painterResource(R.drawable.ic_menu), tr("Menu")) }
            // The New chat row takes the width left over by the optional menu button and the
            // search button.
            Row(Modifier.weight(1f).clip14().clickable { onGo("new-chat") }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(tr("New chat"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // Closing the search also clears the query, so the list comes back unfiltered. Opening
            // it keeps whatever query was there.
            IconButton(onClick = { vm.searchOpen = !vm.searchOpen; if (!vm.searchOpen) vm.updateSearch("") }) { Icon(Icons.Filled.Search, tr("Search chats")) }
        }
        if (Updater.newer) PanelUpdateButton(Modifier.padding(horizontal = 12.dp))
        if (vm.searchOpen) OutlinedTextField(
            vm.searchQuery, vm::updateSearch, Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            placeholder = { Text(tr("Search chats")) }, singleLine = true, shape = RoundedCornerShape(24.dp),
        )
        // The date filter also stays after the search is closed while a range is set, so the range
        // remains visible and can still be cleared.
        if (vm.searchOpen || vm.dateFrom != null) DateFilter(vm)
        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (vm.searchOpen) item { MenuRow(tr("Search all chats"), muted) { onGo("search") } }
            // The date message wins over the general one. While searching with no range set, an
            // empty result shows no message at all.
            if (chats.isEmpty() && vm.dateFrom != null) item { Text(tr("No chats on those dates."), Modifier.padding(10.dp), color = muted, fontSize = 14.sp) }
            else if (chats.isEmpty() && !vm.searchOpen) item { Text(tr("No saved chats yet."), Modifier.padding(10.dp), color = muted, fontSize = 14.sp) }
            // A brand's heading opens all its chats; the arrow folds the group here.
            groupChats(chats).forEach { (brand, list) ->
                item(key = "b:$brand") {
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // brandOpen is set before navigating, so the "brand" route finds the
                        // chosen brand.
                        Row(Modifier.weight(1f).clip14().clickable { vm.brandOpen = brand; onGo("brand") }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(brandIcon(brand)), null, Modifier.size(18.dp), tint = brandTint(brand))
                            Spacer(Modifier.width(10.dp))
                            Text(brand, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // A folded group shows its arrow turned a quarter to the left, -90
                        // degrees.
                        Icon(Icons.Filled.ArrowDropDown, null, Modifier.clip14().clickable { vm.toggleFold(brand) }.rotate(if (vm.groupFolded(brand)) -90f else 0f), tint = muted)
                    }
                }
                // Pinned chats come first; the sort keeps the newest first among each.
                if (!vm.groupFolded(brand) || vm.searchOpen) items(list.sortedByDescending { it.id in pins }, key = { it.id }) { c ->
                    ChatRow(vm, c, screen == "chat" && c.id == vm.currentChatId, onGo)
                }
            }
            // Archived chats wait folded at the bottom of the list, where they can be brought back.
            if (archived.isNotEmpty()) {
                item(key = "archived") {
                    // The count is put into the translated pattern. For example, three archived
                    // chats while folded read "Archived (3)" in English.
                    MenuRow(String.format(tr(if (showArchived) "Hide archived (%s)" else "Archived (%s)"), archived.size), muted) { showArchived = !showArchived }
                }
                // The "a:" prefix keeps these keys apart from the grouped rows' plain ids and the
                // "b:" headings, since LazyColumn keys must be unique.
                if (showArchived) items(archived, key = { "a:" + it.id }) { c -> ChatRow(vm, c, screen == "chat" && c.id == vm.currentChatId, onGo) }
            }
            // The remote view is reset with openRemote(null) and its chats reloaded before
            // navigating, so it opens on the chat list.
            if (vm.pcHas("claude-desktop")) item { MenuRow(tr("Claude on your PC"), MaterialTheme.colorScheme.primary) { vm.openRemote(null); vm.loadRemoteChats(); onGo("remote") } }
            // The computers section appears whenever any computer is saved, even if none is shown;
            // the set of shown URLs goes along with it.
            if (statsAll.isNotEmpty()) item {
                Spacer(Modifier.size(14.dp))
                SideMenuItemContent(vm, onGo, statsPcs, pcStats, pcReach, statsAll, statsPcs.map { it.url }.toSet())
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        // The tabs sit outside the LazyColumn, so they stay in place while the list scrolls.
        MenuTabs(screen, cameFrom, sideTab.value, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), onSideTab = { sideTab.value = it }, onScreen = onGo)
    }
}

/** A chat here: a tap opens it; a long press offers Rename, Pin or Unpin, Archive (or Bring back) and Delete chat. */
@Composable
private fun ChatRow(vm: ChatViewModel, c: ChatSummary, here: Boolean, onGo: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // shown is "", "rename" or "archive" and picks which dialog, if any, is drawn below the row.
    var shown by remember { mutableStateOf("") }
    val archived = vm.isArchived(c.id)
    Box {
        Text(c.title, Modifier.fillMaxWidth().clip14().background(if (here) Appearance.card else Appearance.sheet)
            .combinedClickable(onLongClick = { open = true }) { vm.openChat(c.id); onGo("chat") }.padding(horizontal = 12.dp, vertical = 9.dp),
            fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface.copy(alpha = chatHeat(c.updatedAt)))
        DropdownMenu(open, { open = false }) {
            // Archive asks first through a dialog, but Bring back, Pin or Unpin, and Delete chat
            // act at once.
            val items = listOf(
                "Rename" to { shown = "rename" },
                (if (c.id in vm.pinned()) "Unpin" else "Pin") to { vm.togglePin(c.id) },
                (if (archived) "Bring back" else "Archive") to { if (archived) vm.archive(c.id, false) else shown = "archive" },
                "Delete chat" to { vm.deleteChat(c.id) },
            )
            // The menu is closed before the action runs, so a dialog opened by the action is not
            // drawn under an open menu.
            for ((label, act) in items) DropdownMenuItem(text = { Text(tr(label)) }, onClick = { open = false; act() })
        }
    }
    when (shown) {
        "rename" -> {
            // The draft name is remembered inside this branch. Leaving the branch forgets it, so
            // each reopening starts from the chat's current title.
            var name by remember { mutableStateOf(c.title) }
            AlertDialog(
                onDismissRequest = { shown = "" },
                title = { Text(tr("Rename this chat")) },
                text = { OutlinedTextField(name, { name = it }, singleLine = true) },
                confirmButton = { TextButton(enabled = name.isNotBlank(), onClick = { shown = ""; vm.renameFromSide(c.id, name) }) { Text(tr("Rename")) } },
                dismissButton = { TextButton(onClick = { shown = "" }) { Text(tr("Cancel")) } },
            )
        }
        "archive" -> AlertDialog(
            onDismissRequest = { shown = "" },
            title = { Text(tr("Archive this chat?")) },
            text = { Text(tr("It leaves your chat lists and is kept under Archived at the bottom of its list, where you can bring it back.")) },
            confirmButton = { TextButton(onClick = { shown = ""; vm.archive(c.id, true) }) { Text(tr("Archive")) } },
            dismissButton = { TextButton(onClick = { shown = "" }) { Text(tr("Cancel")) } },
        )
    }
}

/** The dates the chats are searched in: a day or a range picked, shown by its days, or cleared. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateFilter(vm: ChatViewModel) {
    val ctx = LocalContext.current
    var picking by remember { mutableStateOf(false) }
    val from = vm.dateFrom
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { picking = true }) {
            // Both ends are turned into day labels and duplicates are dropped. A range on one day,
            // or one with no end, shows a single label.
            Text(if (from == null) tr("Filter by date") else listOfNotNull(from, vm.dateTo).map { dayLabel(ctx, it) }.distinct().joinToString(" – "))
        }
        if (from != null) TextButton(onClick = { vm.setDateRange(null, null) }) { Text(tr("Clear date filter")) }
    }
    // The picker state is created only while picking, so each opening starts with an empty
    // selection.
    if (!picking) return
    val state = rememberDateRangePickerState()
    // Example: picking only day D gives the range from startOfLocalDay(D) to startOfLocalDay(D +
    // 86 400 000) − 1, the last millisecond before the next local day begins.
    DatePickerDialog(
        onDismissRequest = { picking = false },
        confirmButton = {
            TextButton(enabled = state.selectedStartDateMillis != null, onClick = {
                picking = false
                // The picker's days are UTC midnights; the range runs from the first day's local
                // midnight to the end of the last day (the first again when only one is picked).
                val first = state.selectedStartDateMillis ?: return@TextButton
                vm.setDateRange(startOfLocalDay(first), startOfLocalDay((state.selectedEndDateMillis ?: first) + 86_400_000L) - 1)
            }) { Text(tr("Show")) }
        },
        dismissButton = { TextButton(onClick = { picking = false }) { Text(tr("Cancel")) } },
    ) { DateRangePicker(state, Modifier.weight(1f), title = { Text(tr("Pick a day or a range"), Modifier.padding(16.dp)) }) }
}

/**
 * A full-width tappable text row, used for Search all chats, the archived toggle and Claude on
 * your PC.
 */
@Composable
private fun MenuRow(text: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) =
    Text(text, Modifier.fillMaxWidth().clip14().clickable(onClick = onClick).padding(10.dp), color = color, fontSize = 15.sp)

/**
 * The menu's tabs: the chats (a tab of the menu itself) and the Pictures and Settings screens.
 * Under those screens the chats tab leads back to the menu over [cameFrom], the screen left for them.
 */
@Composable
internal fun MenuTabs(screen: String, cameFrom: String, sideTab: String, modifier: Modifier, onSideTab: (String) -> Unit, onScreen: (String) -> Unit) {
    // On the Pictures and Settings screens the Chats tab is never highlighted, even when sideTab
    // is still "chats".
    val onTab = screen != "pictures" && screen != "settings"
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Chats only switches the panel's own tab through onSideTab; the other two tabs navigate
        // with onScreen.
        MenuTab(tr("Chats"), onTab && sideTab == "chats") { onSideTab("chats") }
        MenuTab(tr("Pictures"), screen == "pictures") { onScreen("pictures") }
        MenuTab(tr("Settings"), screen == "settings") { onScreen("settings") }
    }
}

/**
 * The active tab is marked by the primary colour and a semibold weight.
 */
@Composable
private fun MenuTab(label: String, on: Boolean, onClick: () -> Unit) =
    Text(label, Modifier.clip14().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)

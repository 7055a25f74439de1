/*
 * A Compose screen that lists the chats on a PC and lets the user open one, start a new one, or
 * switch the account chats are listed for. PcChatsScreen picks one of three source lists from the
 * view model (a per-box cache for the codex-desktop kind, another PC's list, or this PC's list).
 * It then keeps the chats of the current kind, sorts them newest first, drops repeated keys, and
 * splits them by the search text and archive state. The new-chat dialog records the keys already
 * present before it calls startNewChat, which polls until a chat with an unseen key appears. The
 * account chips call selectAccount, and NewChatButton and findBoxColors are small shared pieces of
 * UI.
 */
package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

/** Lists the chats on the paired PC (Claude or Codex). Tap one to open it; "New chat" starts a
 *  fresh one there. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PcChatsScreen(vm: ChatViewModel, showMenuButton: Boolean, onMenu: () -> Unit, onOpenChat: () -> Unit) {
    // Only the query and the archived toggle use rememberSaveable; the dialog flags further down
    // use plain remember, so they reset when the activity is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // Load the lists when this opens: this PC's and the other shown PCs'.
    LaunchedEffect(Unit) { vm.loadRemoteChats(); vm.refreshOtherPcChats() }
    var showArchived by rememberSaveable { mutableStateOf(false) }
    vm.archiveVersion // read so archiving or unarchiving re-filters the list
    // The URL of another PC when the list comes from one other than the default desktop.
    val otherPcUrl = vm.pcListUrl.ifBlank { null }?.takeIf { !it.equals(vm.settings.desktopUrl.trim(), ignoreCase = true) }
    val codexDesktop = vm.pcListKind == "codex-desktop"
    // An empty pcListUrl falls back to the trimmed default desktop URL. For other kinds this value
    // is the empty string, which lets the box lookup in the title fall through to otherPcUrl.
    val codexProjectUrl = if (codexDesktop) vm.pcListUrl.ifBlank { vm.settings.desktopUrl.trim() } else ""
    // Fetch Codex Desktop's chats for this box off the main thread and keep them per box.
    if (codexDesktop) {
        // Keyed on the box URL, so switching boxes starts a new fetch. A failure is swallowed and
        // leaves whatever list was already cached for that box. Adding the entry with plus builds
        // a new map and assigns it, rather than changing the old map in place.
        LaunchedEffect(codexProjectUrl) {
            withContext(Dispatchers.IO) { runCatching { vm.settings.onPc(codexProjectUrl) { codexDesktopNames(vm.settings) } } }.onSuccess { list ->
                vm.codexChatsOn = vm.codexChatsOn + (codexProjectUrl to list)
            }
        }
    }
    // Which list to show.
    val rawList = when {
        // Until the fetch for this box lands, the cache has no entry and orEmpty passes an empty
        // list.
        codexDesktop -> codexDesktopChats(inCodexProjects(codexProjectUrl, vm.codexChatsOn[codexProjectUrl].orEmpty()))
        otherPcUrl != null -> vm.otherPcChats[otherPcUrl] ?: emptyList()
        else -> vm.remoteChats ?: emptyList()
    }
    // Keep only the chats of this list's kind: Codex ids for the Codex list, neither Cursor nor
    // Codex ids for the Claude list. Newest first, one entry per id.
    val raw = rawList.filter {
        when {
            codexDesktop -> true
            vm.pcListKind == "codex" -> isCodex(it.id)
            else -> !it.id.startsWith("cursor:") && !isCodex(it.id)
        }
    }.sortedByDescending { it.lastActivity }.distinctBy { it.id.ifBlank { it.title } }
    // A blank query keeps every chat. Otherwise the match is a case-insensitive substring test on
    // the title only, so typing an id finds nothing.
    val filtered = raw.filter { query.isBlank() || it.title.contains(query, ignoreCase = true) }
    // This line and the next use the same predicate, so each filtered chat falls into exactly one
    // of the two lists.
    val archived = filtered.filter { vm.isArchived(vm.pcKey(it.title, it.id)) }
    val chats = filtered.filterNot { vm.isArchived(vm.pcKey(it.title, it.id)) }
    var showNew by remember { mutableStateOf(false) }
    // While starting is true, the prompt field, the Start and Cancel buttons and outside-tap
    // dismissal are all disabled.
    var starting by remember { mutableStateOf(false) }
    var startError by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The branches mirror the choice of rawList, so a tap opens the chat on the same PC and in the
    // same kind the list came from.
    fun openIt(c: RemoteChat) {
        if (codexDesktop) vm.openCodexDesktop(codexProjectUrl, c.title)
        else if (otherPcUrl != null) vm.openOnPc(otherPcUrl, c) else vm.openRemote(c.title, c.id)
    }

    if (showNew) {
        // Because this remember sits inside the if, leaving the dialog drops the text, and
        // reopening it starts with an empty prompt.
        var newText by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!starting) showNew = false }, title = { Text("New chat on your PC") },
            text = {
                Column {
                    OutlinedTextField(newText, { newText = it }, placeholder = { Text("Your prompt") },
                        modifier = Modifier.fillMaxWidth(), enabled = !starting)
                    if (starting) {
                        Text("Starting a new chat on your PC…", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                    if (startError.isNotBlank()) {
                        Text(startError, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !starting && newText.trim().isNotEmpty(), onClick = {
                    starting = true
                    startError = ""
                    val clean = newText.trim()
                    scope.launch {
                        // A fresh listing is preferred. If it throws, the last loaded
                        // vm.remoteChats stands in, and only when both are missing does the start
                        // stop with an error.
                        val listed = withContext(Dispatchers.IO) { runCatching { fetchChats(vm.settings) } }.getOrNull() ?: vm.remoteChats
                        if (listed == null) {
                            starting = false
                            startError = "Couldn’t read the chats on your PC"
                            return@launch
                        }
                        // Chats are keyed by id, or by title when the id is blank; startNewChat
                        // uses the same key. For example, ids "a" and "b" plus an id-less chat
                        // titled "Notes" give {"a", "b", "Notes"}.
                        val baseline = listed.map { it.id.ifBlank { it.title } }.toSet()
                        // startNewChat clears starting itself, and it closes the dialog only on
                        // success.
                        startNewChat(
                            vm = vm,
                            text = clean,
                            setStarting = { starting = it },
                            setError = { startError = it },
                            onOpenChat = onOpenChat,
                            beforeIds = baseline,
                            setNewChat = { showNew = it }
                        )
                    }
                }) { Text("Start") }
            },
            dismissButton = {
                TextButton(enabled = !starting, onClick = { showNew = false }) { Text("Cancel") }
            }
        )
    }
    Column(Modifier.fillMaxSize()) {
        // Zero insets keep the app bar from adding system-bar padding of its own.
        TopAppBar(
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            navigationIcon = { if (showMenuButton) IconButton(onMenu) { Icon(Icons.Default.Menu, "Chats") } },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(if (codexDesktop) R.drawable.ic_gpt else R.drawable.ic_claude),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = brandTint(if (codexDesktop) "Codex Desktop" else "Claude Desktop")
                    )
                    Spacer(Modifier.width(10.dp))
                    // This is true for any other PC's list, or when this PC reports the CLI
                    // capability without the desktop one. It only decides which label the Claude
                    // branch shows.
                    val cli = otherPcUrl != null || (!vm.pcHas("claude-desktop") && vm.pcHas("claude-cli"))
                    // Name the saved PC the list comes from, when there is one.
                    val box = codexProjectUrl.ifBlank { otherPcUrl ?: vm.settings.desktopUrl.trim() }
                    // The match ignores case. With no saved PC at that URL, name is null and the
                    // label gets no suffix. With a saved name "Office", the label becomes the
                    // kind's text followed by " Office". The last branch never shows a name.
                    val name = vm.settings.savedPcs().firstOrNull { it.url.equals(box, ignoreCase = true) }?.name
                    val label = when {
                        codexDesktop -> "Codex Desktop" + (name?.let { " $it" } ?: "")
                        vm.pcListKind == "codex" -> "Codex CLI" + (name?.let { " $it" } ?: "")
                        cli -> "Claude CLI" + (name?.let { " $it" } ?: "")
                        else -> "Claude Desktop"
                    }
                    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            actions = { IconButton(onClick = { vm.loadRemoteChats(); vm.refreshOtherPcChats() }) { Icon(Icons.Default.Refresh, "Refresh") } }
        )
        // The codex-desktop list offers no New chat button, so the dialog can only open for the
        // other kinds.
        if (!codexDesktop) NewChatButton({ showNew = true }, Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp)) { Text("New chat") }
        // Pick among the Claude accounts on the PC. Only shown when there's more than one, and only
        // for the Claude list (not Codex).
        if (!vm.pcListKind.equals("codex") && !codexDesktop) {
            // Accounts are keyed on the source PC and the default desktop URL, so switching either
            // drops the old list and fetches again. The note is keyed on otherPcUrl only.
            var accounts by remember(otherPcUrl, vm.settings.desktopUrl) { mutableStateOf<ClaudeAccounts?>(null) }
            // Keyed on otherPcUrl, the note, the open account and its older chats all reset when
            // the list's source PC changes.
            var accountNote by remember(otherPcUrl) { mutableStateOf("") }
            // The account whose older chats are open under the chips, and those chats.
            var olderOf by remember(otherPcUrl) { mutableStateOf("") }
            var older by remember(otherPcUrl) { mutableStateOf<List<AccountChat>>(emptyList()) }
            // This effect is keyed like accounts. A failure only sets the note and leaves accounts
            // null, so no chips show. A success does not clear an earlier note.
            LaunchedEffect(otherPcUrl, vm.settings.desktopUrl) {
                withContext(Dispatchers.IO) { runCatching { fetchClaudeAccounts(vm.settings, otherPcUrl) } }
                    .onSuccess { accounts = it }
                    .onFailure { accountNote = plainly(it) }
            }
            // The chips only appear when accounts is non-null and the list has at least two
            // entries. While loading, after a failure, or with one account, this block draws
            // nothing.
            accounts?.let { a ->
                if (a.list.size > 1) {
                    // chosen falls back to the first signed-in account, or to "" when none is
                    // signed in, in which case no chip gets the check.
                    val chosen = a.chosen.ifBlank { a.list.firstOrNull { it.signedIn }?.id ?: "" }
                    // An empty picked list means only the chosen account is selected. For example,
                    // picked=[] and chosen="x" highlights just x. The check marks chosen, while
                    // selection marks every id in shown.
                    val shown = a.picked.ifEmpty { listOf(chosen) }
                    val rowScroll = rememberScrollState()
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rowScroll).padding(horizontal = 12.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each chip does three separate things: a tap on its body selects the
                        // account, the leading check marks the chosen one, and the trailing arrow
                        // toggles that account's older chats.
                        a.list.forEach { acc ->
                            val selected = acc.id in shown
                            val check: (@Composable () -> Unit)? =
                                if (acc.id == chosen) { { Icon(Icons.Default.Check, null) } } else null
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    scope.launch {
                                        // This runs in the screen's scope, so it is cancelled if
                                        // the screen leaves composition.
                                        selectAccount(vm, otherPcUrl, acc,
                                            setAccounts = { accounts = it },
                                            setNote = { accountNote = it })
                                    }
                                },
                                label = { Text(acc.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                modifier = Modifier.padding(end = 8.dp),
                                leadingIcon = check,
                                // Opens (or closes) this account's older chats.
                                trailingIcon = {
                                    Icon(if (olderOf == acc.id) Icons.Default.ExpandLess else Icons.Default.ExpandMore, tr("Chats"),
                                        Modifier.clickable {
                                            // Tapping the open account's arrow closes it, and
                                            // tapping another account's arrow switches to it.
                                            // older is cleared first so the previous account's
                                            // chats don't stay visible while loading.
                                            olderOf = if (olderOf == acc.id) "" else acc.id
                                            older = emptyList()
                                            // The fetch only runs when an account was just opened,
                                            // not when one was closed.
                                            if (olderOf.isNotEmpty()) scope.launch {
                                                withContext(Dispatchers.IO) { runCatching { fetchAccountChats(vm.settings, otherPcUrl, acc.id) } }
                                                    .onSuccess { older = it }.onFailure { accountNote = plainly(it) }
                                            }
                                        })
                                }
                            )
                        }
                    }
                    // Each older chat carries on in the account new chats start from, and the list
                    // is read again so it shows there.
                    if (olderOf.isNotEmpty()) older.forEach { c ->
                        ListItem(
                            headlineContent = { Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            trailingContent = {
                                TextButton(onClick = {
                                    scope.launch {
                                        // This passes chosen, the account new chats start from,
                                        // not olderOf. On success the older list closes and
                                        // whichever list this screen draws from is reloaded.
                                        withContext(Dispatchers.IO) { runCatching { continueOnThisAccount(vm.settings, otherPcUrl, chosen, c.id) } }
                                            .onSuccess { olderOf = ""; if (otherPcUrl == null) vm.loadRemoteChats() else vm.refreshOtherPcChats() }
                                            .onFailure { accountNote = plainly(it) }
                                    }
                                }) { Text(tr("Continue on this account")) }
                            }
                        )
                    }
                }
            }
            // This single line holds the latest account error from any of the account calls.
            if (accountNote.isNotBlank())
                Text(accountNote, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        }
        OutlinedTextField(
            query, { query = it }, singleLine = true, shape = RoundedCornerShape(24.dp),
            placeholder = { Text("Search chats") }, leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, "Clear search") } },
            colors = findBoxColors(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        )
        if (vm.remoteChatsError.isNotBlank())
            Text(vm.remoteChatsError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // The empty-state text also appears when every chat is archived or the search matches
        // nothing. The loading text takes priority over both messages.
        if (chats.isEmpty() && vm.remoteChatsError.isBlank())
            Text(if (vm.remoteLoadingNow) "Asking your PC…"
                 else if (codexDesktop) "No chats in Codex on your PC yet."
                 else "No chats on your PC yet. Open Claude there and they turn up here.",
                 color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        // weight(1f) gives the list the height left under the header rows, so only the list
        // scrolls.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            // Keys must be unique in a LazyColumn. The distinctBy on the same key above guarantees
            // that for this list.
            items(chats, key = { it.id.ifBlank { it.title } }) { c ->
                ListItem(
                    headlineContent = { Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.clickable {
                        // The view model is pointed at the chat before onOpenChat navigates away.
                        openIt(c)
                        onOpenChat()
                    }
                )
            }
            if (archived.isNotEmpty()) {
                item(key = "archived-head") {
                    TextButton(onClick = { showArchived = !showArchived }, modifier = Modifier.fillMaxWidth()) {
                        Icon(if (showArchived) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Archived (${archived.size})")
                    }
                }
                if (showArchived) {
                    // The "a:" prefix keeps archived keys apart from live chat keys and from
                    // "archived-head".
                    items(archived, key = { "a:" + it.id.ifBlank { it.title } }) { c ->
                        ListItem(
                            headlineContent = { Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            modifier = Modifier.clickable {
                                openIt(c)
                                onOpenChat()
                            }
                        )
                    }
                }
            }
        }
    }
}

/** Starts a chat on the PC with [text], then waits (about half a minute at most) for a chat whose id
 *  or title is not among [beforeIds]: that one opens and the dialog closes. A failure stays in the
 *  dialog. */
suspend fun startNewChat(
    vm: ChatViewModel, text: String, setStarting: (Boolean) -> Unit, setError: (String) -> Unit,
    onOpenChat: () -> Unit, beforeIds: Set<String>, setNewChat: (Boolean) -> Unit,
) {
    // If the hand-over throws, runCatching ends with that failure and no polling happens.
    val got = withContext(Dispatchers.IO) {
        runCatching {
            handOverToClaude(vm.settings, text)
            var fresh: RemoteChat? = null
            // This makes up to 12 listings, and each empty result is followed by a 2.5 s delay,
            // including the last one. The worst case is 12 × 2.5 = 30 s of waiting plus the time
            // the fetches take.
            for (i in 0 until 12) {
                // A failed listing is just another try.
                fresh = runCatching { fetchChats(vm.settings) }.getOrElse { emptyList() }
                    .filter { it.id.ifBlank { it.title } !in beforeIds }.maxByOrNull { it.lastActivity }
                if (fresh != null) break
                delay(2_500L)
            }
            // Running out of tries becomes a failure of got, with this message.
            fresh ?: throw Exception("Claude didn’t open the chat on your PC")
        }
    }
    // This runs for both outcomes, before the success or error handling, so the dialog's controls
    // come back in either case.
    setStarting(false)
    // On success the list is reloaded, the new chat is opened by title and id, the dialog is
    // closed, and navigation happens last. On failure the dialog stays open and shows the message.
    got.onSuccess { c ->
        vm.loadRemoteChats()
        vm.openRemote(c.title, c.id)
        setNewChat(false)
        onOpenChat()
    }.onFailure { setError(plainly(it)) }
}

/** Makes [acc] the account new chats start from and the one whose chats are listed; the PC's
 *  accounts as they now stand go to [setAccounts], a refusal to [setNote]. */
suspend fun selectAccount(
    vm: ChatViewModel, otherPcUrl: String?, acc: ClaudeAccount,
    setAccounts: (ClaudeAccounts) -> Unit, setNote: (String) -> Unit,
) {
    // Both named flags are set and the fourth argument is null.
    withContext(Dispatchers.IO) { runCatching { setClaudeAccount(vm.settings, otherPcUrl, acc.id, null, choose = true, pick = true) } }
        .onSuccess {
            // On success the note is cleared, the chips are redrawn from the returned accounts,
            // and the list for the current source is reloaded.
            setNote("")
            setAccounts(it)
            if (otherPcUrl == null) vm.loadRemoteChats() else vm.refreshOtherPcChats()
        }.onFailure { setNote(plainly(it)) }
}

/**
 * The plus icon comes first, and the caller's content follows in the button's RowScope.
 */
@Composable
fun NewChatButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    FilledTonalButton(onClick, modifier) {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        content()
    }

/** The search boxes' colours: a quiet outline until focused. */
@Composable
fun findBoxColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant)

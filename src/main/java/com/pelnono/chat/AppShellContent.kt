/*
 * Shows one screen chosen by the string in screenState and, on narrow layouts under the settings
 * and pictures screens, adds the menu tabs below it. Most callbacks handed to a screen navigate by
 * assigning screenState.value, which recomposes this function and swaps the branch; several first
 * set fields on vm, such as remoteOpen's list URL or the settings start page. Every screen gets
 * showMenu, which is true unless the layout is wide and the menu is visible, plus the shared
 * openMenu action. cameFromState and sideTabState are read only by the tabs.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: the three MutableState values and go/goBack are owned by the caller,
 * so any navigation done here persists across recompositions.
 */
@Composable
internal fun AppShellContent(
    wide: Boolean,
    vm: ChatViewModel,
    scope: CoroutineScope,
    drawer: DrawerState,
    screenState: MutableState<String>,
    sideTabState: MutableState<String>,
    cameFromState: MutableState<String>,
    go: (String) -> Unit,
    goBack: () -> Unit,
    onSignIn: () -> Unit,
) {
    // drawer.open suspends, so on narrow layouts it runs in scope rather than in the click
    // handler; on wide layouts the menu is part of the layout and is toggled through vm instead.
    val openMenu: () -> Unit = { if (wide) vm.toggleMenu() else scope.launch { drawer.open() } }
    // Menu tabs sit under the settings and pictures screens on narrow layouts.
    val tabsHere = !wide && (screenState.value == "settings" || screenState.value == "pictures")
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the screen whatever height the divider and tabs leave, and the whole
        // column when tabsHere is false.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Any value not listed, such as "chat", falls through to ChatScreen.
            when (screenState.value) {
                "new-chat" -> NewChatScreen(
                    vm = vm,
                    showMenu = !wide || vm.menuHidden,
                    onMenu = openMenu,
                    onChooseModel = { choice -> vm.newChat(); vm.selectModel(choice); screenState.value = "chat" },
                    onChooseList = { url ->
                        // An empty URL reloads the remote chats before the list is shown.
                        if (url.isEmpty()) vm.loadRemoteChats()
                        vm.pcListUrl = url; vm.pcListKind = ""; screenState.value = "pc-chats"
                    },
                    onChooseSettings = { screenState.value = "settings" },
                )
                "brand" -> BrandChatsScreen(
                    vm = vm,
                    brandKey = vm.brandOpen,
                    showMenu = !wide || vm.menuHidden,
                    onMenu = openMenu,
                    onOpenChat = { id -> vm.openChat(id); screenState.value = "chat" },
                    onOpenRemote = { title, pcId -> vm.openRemote(title, pcId); screenState.value = "cookie" },
                    onNewChat = { code -> vm.newChat(); vm.selectModel(code); screenState.value = "chat" },
                    onAddChat = { screenState.value = "new-chat" },
                )
                "cookie" -> {
                    // Shares vm.remoteOpen with "remote": the chat list while nothing is open,
                    // otherwise the open chat.
                    val co = vm.remoteOpen
                    // The list's callback sets "cookie" again, keeping this branch, whereas the
                    // plain "pc-chats" list moves to "remote"; from the open chat, back goes to
                    // "pc-chats" and the last callback to "chat".
                    if (co.isNullOrBlank()) PcChatsScreen(vm, !wide || vm.menuHidden, openMenu) { screenState.value = "cookie" }
                    else ClaudeChatScreen(vm, co, vm.remoteOpenId, !wide || vm.menuHidden, openMenu, { screenState.value = "pc-chats" }) { screenState.value = "chat" }
                }
                "terminal" -> TerminalScreen(vm, !wide || vm.menuHidden, openMenu, goBack, { vm.settingsStart = "devices/remote"; screenState.value = "settings" })
                "settings" -> SettingsScreen(vm, !wide || vm.menuHidden, openMenu, goBack, onSignIn, { screenState.value = "terminal" })
                "pc-chats" -> PcChatsScreen(vm, !wide || vm.menuHidden, openMenu) { screenState.value = "remote" }
                "remote" -> {
                    val ro = vm.remoteOpen
                    // Same split as "cookie", but the list keeps "remote"; search's onOpenBridge
                    // lands here after vm.openRemote.
                    if (ro.isNullOrBlank()) PcChatsScreen(vm, !wide || vm.menuHidden, openMenu) { screenState.value = "remote" }
                    else ClaudeChatScreen(vm, ro, vm.remoteOpenId, !wide || vm.menuHidden, openMenu, { screenState.value = "pc-chats" }) { screenState.value = "chat" }
                }
                "search" -> SearchScreen(
                    vm = vm, showMenu = !wide || vm.menuHidden, onMenu = openMenu, onBack = goBack,
                    onOpenNative = { id, q -> vm.openChat(id, q); screenState.value = "chat" },
                    onOpenBridge = { t, u -> vm.openRemote(t, u); screenState.value = "remote" },
                )
                "pictures" -> PicturesScreen(!wide || vm.menuHidden, openMenu, goBack) { att -> vm.forwardPick = Forward("", listOf(att)) }
                "monitor" -> MonitorScreen(vm, vm.pcListUrl, !wide || vm.menuHidden, openMenu)
                else -> ChatScreen(
                    vm = vm,
                    showMenu = !wide || vm.menuHidden,
                    onMenu = openMenu,
                    onSettings = { screenState.value = "settings" },
                    onSearch = { vm.searchOpen = true; openMenu() },
                    onPcChats = { vm.loadRemoteChats() },
                )
            }
        }
        // Recomputed each recomposition from screenState, so moving away from settings or pictures
        // drops the tabs.
        if (tabsHere) {
            // Divider marking where the menu's bottom nav begins.
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            // onSideTab stores the sub-tab, restores the screen recorded in cameFromState, then
            // opens the menu, so the menu shows over the screen the user came from; onScreen is
            // passed through to the caller's go.
            MenuTabs(screenState.value, cameFromState.value, sideTabState.value,
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                onSideTab = { sub -> sideTabState.value = sub; screenState.value = cameFromState.value; openMenu() },
                onScreen = go)
        }
    }
}

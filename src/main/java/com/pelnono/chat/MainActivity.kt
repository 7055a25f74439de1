package com.pelnono.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The launcher. It holds the chat view model, tells it and [Notify] when Ember is in front,
 * and opens what a tapped notification names: a chat ("chat", its id) or a PC chat
 * ("remote_chat", its title). Its content is the menu (a drawer, or a panel on wide screens) and
 * the screen routed by [AppShellContent], behind the app lock, with the overlays any screen shows.
 */
class MainActivity : ComponentActivity() {
    val vm: ChatViewModel by lazy {
        ViewModelProvider.create(this, viewModelFactory { initializer { ChatViewModel(application) } })[ChatViewModel::class]
    }

    // The route shown, the one it was opened from, and the menu's tab.
    internal val screen = mutableStateOf("chat")
    private val cameFrom = mutableStateOf("chat")
    private val sideTab = mutableStateOf("chats")
    // A notification named what to open, so the last chat is not reopened over it.
    private var named = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new install takes back what the settings backup holds; a sealed copy waits in
        // SettingsBackup.waiting for the backup key (BackupUnlockDialog).
        if (SettingsBackup.looksNew(this)) { SettingsBackup.peek(this); SettingsBackup.restoreQuietly(this) }
        // The report the last crash left opens the crash screen.
        CrashActivity.showLast(this)
        Appearance.setMode(this, Appearance.mode(this))
        ReplyWatcher.sync(this)
        vm.refreshChats()
        opened(intent)
        setContent { Shell() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    override fun onStart() {
        super.onStart()
        Speaker.resumeFromBackground()
    }

    override fun onResume() {
        super.onResume()
        Notify.visible = true
        vm.setResumed(true)
    }

    override fun onPause() {
        Notify.visible = false
        vm.setResumed(false)
        super.onPause()
    }

    override fun onStop() {
        Speaker.pauseForBackground()
        super.onStop()
    }

    private fun opened(i: Intent?) {
        i?.getStringExtra("chat")?.let { vm.openChat(it); go("chat"); named = true }
        i?.getStringExtra("remote_chat")?.let { vm.openRemote(it); go("remote"); named = true }
    }

    /** Opens the route [to], remembering the screen left (Pictures and Settings are tabs, not places to come back to). */
    private fun go(to: String) {
        if (to == screen.value) return
        if (screen.value != "pictures" && screen.value != "settings") cameFrom.value = screen.value
        screen.value = to
    }

    private fun goBack() { screen.value = cameFrom.value.takeIf { it != screen.value } ?: "chat" }

    @Composable
    private fun Shell() {
        val orange = Color(0xFFFF7A1A)
        MaterialTheme(if (Appearance.dark) darkColorScheme(primary = orange) else lightColorScheme(primary = orange)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                val scope = rememberCoroutineScope()
                val drawer = rememberDrawerState(DrawerValue.Closed)
                val wide = LocalConfiguration.current.screenWidthDp >= 600
                val goAndClose: (String) -> Unit = { go(it); scope.launch { drawer.close() } }
                // The last chat comes back once the saved chats are listed.
                LaunchedEffect(Unit) { snapshotFlow { vm.chatList.size }.first { it > 0 }; if (!named) vm.openLastChat() }
                BackHandler(screen.value != "chat") { goBack() }
                LockGate {
                    val menu = @Composable { m: Modifier -> SideMenu(vm, screen.value, cameFrom.value, sideTab, goAndClose, m, vm::toggleMenu.takeIf { wide }) }
                    val content = @Composable {
                        AppShellContent(wide, vm, scope, drawer, screen, sideTab, cameFrom, ::go, ::goBack, onSignIn = { vm.signIn(this@MainActivity) })
                    }
                    if (wide) Row(Modifier.fillMaxSize()) {
                        if (!vm.menuHidden) menu(Modifier.width(300.dp).fillMaxHeight())
                        Box(Modifier.weight(1f)) { content() }
                    } else ModalNavigationDrawer({ ModalDrawerSheet { menu(Modifier.fillMaxHeight()) } }, drawerState = drawer) { content() }
                    BrowserJobPrompt(vm)
                    // Where a forward goes is asked here; the Claude chat on a PC asks in its own screen.
                    if (screen.value != "remote" && screen.value != "cookie") vm.forwardPick?.let { f ->
                        ForwardDialog(vm,
                            onChat = { id -> f.toChat = id; vm.landing = f; vm.forwardPick = null; vm.openChat(id); go("chat") },
                            onPcChat = { title, id -> f.toPc = title; vm.landing = f; vm.forwardPick = null; vm.openRemote(title, id); go("remote") },
                            onClose = { vm.forwardPick = null })
                    }
                    // A forward picked in a PC chat's own dialog for a chat here lands on that chat.
                    LaunchedEffect(vm.landing) { if (vm.landing?.toChat.orEmpty().isNotBlank()) go("chat") }
                }
                UpdateOverlay()
                UpdatePrompt()
                DamagedDownload()
                var unlocking by remember { mutableStateOf(SettingsBackup.waiting != null) }
                if (unlocking) BackupUnlockDialog { unlocking = false }
            }
        }
    }
}

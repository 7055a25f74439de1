/*
 * Embeds a Termux TerminalView in a Compose screen and attaches it to either the phone shell
 * (PhoneShell) or the SSH session (SshTerminal), depending on a saveable onPhone flag. A single
 * TerminalSessionClient is remembered for the screen's lifetime. It is handed to both sessions on
 * entry and to each new SSH offer, and it reaches the view through termView, which the AndroidView
 * factory fills. The top bar's dropdown switches targets, and its actions close SSH or ask for
 * all-files access. Quick keys either send synthetic key events into the view through pressKey or
 * write bytes straight to the session, while the view client reads the ctrl flag for every key.
 */
package com.pelnono.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * The terminal screen: the phone's own shell or an SSH session to a saved machine, rendered with
 * the Termux terminal view, with a quick-key bar for Ctrl/Esc/Tab/arrows the soft keyboard
 * doesn't give.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(vm: ChatViewModel, showMenuButton: Boolean, onMenu: () -> Unit, onBack: () -> Unit, onMachines: () -> Unit = {}) {
    // Captured by the session client, the view client and the key helpers for clipboard, toast,
    // keyboard and settings calls.
    val ctx = LocalContext.current
    // The embedded view + a sticky Ctrl modifier for virtual-key input.
    val termView = remember { mutableStateOf<com.termux.view.TerminalView?>(null) }
    // Only the Ctrl quick key changes this flag, and nothing here clears it after a keystroke, so
    // Ctrl stays on until that key is tapped again.
    val ctrl = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Font size in pixels the view renders at; kept as Compose state so zooming survives
    // recomposition.
    val density = ctx.resources.displayMetrics.scaledDensity
    // The starting size is 13 times the scaled density, so at a scaledDensity of 3.0 the view
    // starts at 39 px. Later zoom steps use the same density factor.
    val textPx = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf((13 * density).toInt()) }
    // One long-lived client shared by the phone shell and the SSH session.
    val sessionClient = remember {
        // Having no remember keys, this object survives recomposition, which lets both sessions
        // keep pointing at it. Its callbacks reach the current view only through termView, so they
        // do nothing while the view is not yet created.
        object : TerminalSessionClient {
            /**
             * The emulator changed screen content, so ask the view to redraw.
             */
            override fun onTextChanged(changedSession: TerminalSession) { termView.value?.onScreenUpdated() }
            override fun onTitleChanged(changedSession: TerminalSession) {}
            override fun onSessionFinished(finishedSession: TerminalSession) {}
            /**
             * A null text is copied as an empty string rather than skipped.
             */
            override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {
                ctx.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Terminal", text ?: ""))
            }
            /**
             * Only the first clip item is pasted, coerced to plain text. A missing clipboard
             * service or an empty clip returns without writing anything, and a null session drops
             * the text.
             */
            override fun onPasteTextFromClipboard(session: TerminalSession?) {
                val text = ctx.getSystemService(ClipboardManager::class.java)
                    ?.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: return
                session?.emulator?.paste(text)
            }
            override fun onBell(session: TerminalSession) {}
            /**
             * A palette change repaints the whole view.
             */
            override fun onColorsChanged(session: TerminalSession) { termView.value?.invalidate() }
            override fun onTerminalCursorStateChange(state: Boolean) {}
            override fun setTerminalShellPid(session: TerminalSession, pid: Int) {}
            override fun getTerminalCursorStyle(): Int? = null
            /**
             * All emulator log callbacks are discarded.
             */
            override fun logError(tag: String?, message: String?) {}
            override fun logWarn(tag: String?, message: String?) {}
            override fun logInfo(tag: String?, message: String?) {}
            override fun logDebug(tag: String?, message: String?) {}
            override fun logVerbose(tag: String?, message: String?) {}
            override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
            override fun logStackTrace(tag: String?, e: Exception?) {}
        }
    }

    // An SSH session counts as live while open, connecting or waiting for a password.
    val live = SshTerminal.open || SshTerminal.connecting || SshTerminal.askingPassword
    // Whether the screen shows the phone's own shell or the SSH session; starts on the phone
    // unless an SSH session is live.
    val onPhone = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf(!live) }

    // Hand both sessions the client, and make sure the phone shell is running when the
    // Terminal opens.
    LaunchedEffect(Unit) {
        // An SSH session that outlived an earlier visit is rebound to this client, so its output
        // redraws this screen's view and not one from a previous composition.
        val running = SshTerminal.session
        if (running != null) { running.updateTerminalSessionClient(sessionClient) }
        // A running shell is only rebound. A missing or finished one is started fresh with this
        // client. The effect is keyed on Unit, so it runs once each time the screen enters
        // composition.
        val sh = com.pelnono.chat.PhoneShell.session
        if (sh != null && sh.isRunning) sh.updateTerminalSessionClient(sessionClient)
        else com.pelnono.chat.PhoneShell.start(ctx, sessionClient)
    }

    // Surface SSH problems as a toast.
    LaunchedEffect(SshTerminal.problem) {
        // The effect is keyed on the problem text, so repeating the same message does not toast
        // again until the text changes. When no machines are saved, the toast shows the setup hint
        // instead of the problem.
        if (SshTerminal.problem.isNotEmpty())
            android.widget.Toast.makeText(ctx, if (vm.settings.sshMachines().isEmpty()) com.pelnono.chat.tr("Add a server first: Settings → Devices & Remote → My remote machines") else com.pelnono.chat.tr(SshTerminal.problem), android.widget.Toast.LENGTH_LONG).show()
    }

    // imePadding lifts the terminal and the quick-key row above the soft keyboard.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        // The title holds the connection chooser, and the actions hold Close, Grant file access
        // and Back.
        TopAppBar(
            title = {
                // The connection chooser: switch between the phone shell and saved servers.
                val open = remember { androidx.compose.runtime.mutableStateOf(false) }
                // Re-read the saved machines whenever the menu opens or closes.
                val machines = remember(open.value) { vm.settings.sshMachines() }
                val current = machines.firstOrNull { it.host.equals(vm.settings.sshHost, ignoreCase = true) && it.user == vm.settings.sshUser }
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // The current machine is the saved entry whose host matches sshHost ignoring
                    // case and whose user matches sshUser exactly. The same test draws the check
                    // mark in the menu.
                    Text("Terminal", fontSize = 17.sp)
                    androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                    androidx.compose.foundation.layout.Box {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.clickable { open.value = true },
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // onPhone is checked first, so the label reads the phone even while an
                            // SSH session is live in the background.
                            Text(
                                when {
                                    onPhone.value -> com.pelnono.chat.tr("This phone")
                                    // If the live host is not among the saved machines, the raw
                                    // host from settings is shown.
                                    live -> current?.name ?: vm.settings.sshHost
                                    else -> com.pelnono.chat.tr("Choose a machine")
                                },
                                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                                fontSize = 15.sp, maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                            androidx.compose.material3.Icon(
                                androidx.compose.material.icons.Icons.Default.ArrowDropDown, "Choose a server",
                                tint = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                            )
                        }
                        // Each pick closes the menu first, so a tap changes at most one thing per
                        // opening.
                        androidx.compose.material3.DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                            // The phone shell.
                            androidx.compose.material3.DropdownMenuItem(
                                text = {
                                    Text(
                                        com.pelnono.chat.tr("This phone") + if (onPhone.value) " ✓" else "",
                                        color = if (onPhone.value) androidx.compose.material3.MaterialTheme.colorScheme.primary else androidx.compose.ui.graphics.Color.Unspecified,
                                    )
                                },
                                onClick = { open.value = false; onPhone.value = true },
                            )
                            // The phone entry only flips onPhone and leaves any SSH session
                            // running.
                            androidx.compose.material3.HorizontalDivider()
                            // The selected-machine test uses the stored sshHost and sshUser, not
                            // the session object. A live session is therefore matched by settings
                            // alone.
                            for (m in machines) {
                                // Picking the already-selected machine while a session is live only
                                // switches the view back to SSH. Otherwise it closes the current connection first
                                // and then starts a new offer.
                                androidx.compose.material3.DropdownMenuItem(
                                    text = {
                                        Text(
                                            "${m.name} — ${m.user}@${m.host}" + if (m.host.equals(vm.settings.sshHost, ignoreCase = true) && m.user == vm.settings.sshUser) " ✓" else "",
                                            color = if (m.host.equals(vm.settings.sshHost, ignoreCase = true) && m.user == vm.settings.sshUser) androidx.compose.material3.MaterialTheme.colorScheme.primary else androidx.compose.ui.graphics.Color.Unspecified,
                                            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        )
                                    },
                                    onClick = {
                                        open.value = false
                                        if (live && m.host.equals(vm.settings.sshHost, ignoreCase = true) && m.user == vm.settings.sshUser) { onPhone.value = false; return@DropdownMenuItem }
                                        // Switching servers replaces the connection.
                                        SshTerminal.close()
                                        vm.offerDevice(m, purpose = "terminal", client = sessionClient)
                                        onPhone.value = false
                                    },
                                )
                            }
                            androidx.compose.material3.HorizontalDivider()
                            // onMachines defaults to a no-op, so this entry only closes the menu
                            // unless a caller supplies navigation.
                            androidx.compose.material3.DropdownMenuItem(
                                text = { Text(com.pelnono.chat.tr("Set up a machine…")) },
                                onClick = { open.value = false; onMachines() },
                            )
                        }
                    }
                }
            },
            navigationIcon = { if (showMenuButton) androidx.compose.material3.IconButton(onClick = onMenu) { com.pelnono.chat.FIcon("\uE5D2", contentDescription = "Menu", sizeSp = 26.sp) } },
            actions = {
                // All-files access lets shell commands reach the whole device storage; below
                // SDK 30 there is nothing to grant.
                val fileAccess = remember {
                    // Below SDK 30 the flag starts true and the grant button never appears.
                    androidx.compose.runtime.mutableStateOf(
                        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R || android.os.Environment.isExternalStorageManager()
                    )
                }
                androidx.compose.runtime.LaunchedEffect(fileAccess.value) {
                    // The effect re-reads the permission when it starts. Because it is keyed on
                    // the value it writes, it runs again only if that value changes.
                    fileAccess.value = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R || android.os.Environment.isExternalStorageManager()
                }
                if (live && !onPhone.value) TextButton(onClick = { SshTerminal.closeAll(); onPhone.value = true }) { com.pelnono.chat.FText("Close") }
                if (onPhone.value && !fileAccess.value) TextButton(onClick = {
                    runCatching {
                        // The intent opens this app's all-files page, and runCatching swallows any
                        // failure to launch it, so the tap then does nothing.
                        ctx.startActivity(android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            android.net.Uri.parse("package:${ctx.packageName}"),
                        ))
                    }
                }) { com.pelnono.chat.FText("Grant file access") }
                IconButton(onClick = onBack) { com.pelnono.chat.FIcon("\uE5CD", contentDescription = "Back", tint = androidx.compose.material3.MaterialTheme.colorScheme.primary, sizeSp = 26.sp) }
            },
            windowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // The terminal proper: the phone shell or the SSH session, whichever is chosen.
        val session = if (onPhone.value) com.pelnono.chat.PhoneShell.session else SshTerminal.session
        // A null session covers both the phone shell not yet started and no SSH session existing.
        // Either way the hint is shown in place of the view.
        if (session == null) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                Text(com.pelnono.chat.tr("Pick a machine above to connect."), color = Color(0xFFB0B0B0), fontSize = 15.sp)
            }
        } else {
            // The factory builds one view per AndroidView instance. Switching onPhone recomposes
            // with another session, and update swaps it into the same view.
            AndroidView(
                modifier = Modifier.weight(1f).fillMaxWidth().background(androidx.compose.ui.graphics.Color.Black),
                factory = { c ->
                    com.termux.view.TerminalView(c, null).apply {
                        // The view paints black itself as well, so no gap shows lighter than the
                        // surrounding background.
                        setBackgroundColor(android.graphics.Color.BLACK)
                        // The factory reads textPx once. Later zoom changes are applied in
                        // onScale, because the factory does not run again.
                        setTextSize(textPx.intValue)
                        // Focus is needed for showKeyboard's requestFocus and for the view to
                        // receive typed input.
                        isFocusable = true
                        isFocusableInTouchMode = true
                        // Pinch-to-zoom, tap to show the keyboard, and the sticky Ctrl key.
                        setTerminalViewClient(object : com.termux.view.TerminalViewClient {
                            // Each callback moves the size one notch of density pixels. At a
                            // density of 3.0, a scale above 1.05 adds 3 px, one below 0.95
                            // subtracts 3 px, and one between leaves the size alone. The result is
                            // clamped to the range 27 to 84 px.
                            override fun onScale(scale: Float): Float {
                                // Pinch to zoom, a notch at a time, clamped to legible sizes.
                                val next = if (scale > 1.05f) textPx.intValue + (1 * density).toInt() else if (scale < 0.95f) textPx.intValue - (1 * density).toInt() else textPx.intValue
                                textPx.intValue = next.coerceIn((9 * density).toInt(), (28 * density).toInt())
                                this@apply.setTextSize(textPx.intValue)
                                // Returning 1f reports no leftover scale, so each callback is
                                // judged on its own factor rather than a running total.
                                return 1f
                            }
                            // A tap focuses the view and asks for the soft keyboard.
                            override fun onSingleTapUp(e: android.view.MotionEvent) { showKeyboard(ctx, termView) }
                            // Back stays with navigation, and Esc comes only from the quick-key
                            // bar.
                            override fun shouldBackButtonBeMappedToEscape() = false
                            override fun shouldEnforceCharBasedInput() = false
                            override fun shouldUseCtrlSpaceWorkaround() = false
                            override fun isTerminalViewSelected() = true
                            override fun copyModeChanged(copyMode: Boolean) {}
                            // Returning false leaves key handling to the view's own code path.
                            override fun onKeyDown(keyCode: Int, e: android.view.KeyEvent?, s: com.termux.terminal.TerminalSession?) = false
                            override fun onKeyUp(keyCode: Int, e: android.view.KeyEvent?) = false
                            override fun onLongPress(event: android.view.MotionEvent) = false
                            // The view asks this on each key, so the sticky Ctrl flag applies to
                            // typed characters.
                            override fun readControlKey() = ctrl.value
                            override fun readAltKey() = false
                            override fun readShiftKey() = false
                            override fun readFnKey() = false
                            // False means the view handles every code point itself.
                            override fun onCodePoint(codePoint: Int, ctrlDown: Boolean, s: com.termux.terminal.TerminalSession?) = false
                            override fun onEmulatorSet() {}
                            override fun logError(tag: String?, message: String?) {}
                            override fun logWarn(tag: String?, message: String?) {}
                            override fun logInfo(tag: String?, message: String?) {}
                            override fun logDebug(tag: String?, message: String?) {}
                            override fun logVerbose(tag: String?, message: String?) {}
                            override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
                            override fun logStackTrace(tag: String?, e: Exception?) {}
                        })
                    }.also { termView.value = it }
                },
                update = { v ->
                    if (session != null && v.currentSession != session) {
                        // A session is attached only when it differs from the current one, so
                        // ordinary recompositions do not reattach.
                        v.attachSession(session)
                        // Open the keyboard once a new session is attached.
                        v.post { showKeyboard(ctx, termView) }
                    }
                },
            )
        }

        // Quick keys the soft keyboard lacks: Esc, sticky Ctrl, Tab, Ctrl-C, arrows, Home/End/Pg*.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Esc, Tab, arrows, Home, End and paging go through the view's key handling, which
            // turns each key code into the bytes the session receives.
            TermKey("Esc") { pressKey(termView, android.view.KeyEvent.KEYCODE_ESCAPE) }
            // The key is drawn highlighted while Ctrl is on.
            TermKey("Ctrl", on = ctrl.value) { ctrl.value = !ctrl.value }
            TermKey("Tab") { pressKey(termView, android.view.KeyEvent.KEYCODE_TAB) }
            // Ctrl-C bypasses the view and writes byte 3 straight to the attached session, so it
            // works whether or not sticky Ctrl is on.
            TermKey("Ctrl-C") { termView.value?.currentSession?.write(byteArrayOf(3), 0, 1) }
            TermKey("↑") { pressKey(termView, android.view.KeyEvent.KEYCODE_DPAD_UP) }
            TermKey("↓") { pressKey(termView, android.view.KeyEvent.KEYCODE_DPAD_DOWN) }
            TermKey("←") { pressKey(termView, android.view.KeyEvent.KEYCODE_DPAD_LEFT) }
            TermKey("→") { pressKey(termView, android.view.KeyEvent.KEYCODE_DPAD_RIGHT) }
            TermKey("Home") { pressKey(termView, android.view.KeyEvent.KEYCODE_MOVE_HOME) }
            TermKey("End") { pressKey(termView, android.view.KeyEvent.KEYCODE_MOVE_END) }
            TermKey("PgUp") { pressKey(termView, android.view.KeyEvent.KEYCODE_PAGE_UP) }
            TermKey("PgDn") { pressKey(termView, android.view.KeyEvent.KEYCODE_PAGE_DOWN) }
        }
    }
}

/**
 * Returns without doing anything if the view has not been created yet. Focus is requested first
 * because the input method opens for the focused view, and SHOW_IMPLICIT makes it a non-forced
 * request.
 */
private fun showKeyboard(ctx: Context, termView: MutableState<com.termux.view.TerminalView?>) {
    val v = termView.value ?: return
    v.requestFocus()
    ctx.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
        ?.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
}

/**
 * A down and an up event are sent in that order to mimic a full key press. Nothing happens until
 * the view exists.
 */
private fun pressKey(termView: MutableState<com.termux.view.TerminalView?>, keyCode: Int) {
    val v = termView.value ?: return
    v.onKeyDown(keyCode, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode))
    v.onKeyUp(keyCode, android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode))
}

/**
 * Draws a rounded monospace key that runs onClick when tapped, using the primary color with white
 * text while on and the surface-variant color otherwise.
 */
@Composable
private fun TermKey(label: String, on: Boolean = false, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (on) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
    )
}

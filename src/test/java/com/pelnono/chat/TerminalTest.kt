/*
 * Tests TerminalScreen against this phone's shell and against saved machines served by
 * PcSshServer, typing into the TerminalSession objects held by PhoneShell and SshTerminal and
 * reading their transcripts back. pick saves a machine, opens the chooser by tapping "This phone",
 * and selects the machine. Sessions live in those objects beyond a single composition, so each
 * test finishes or closes them itself.
 */
package com.pelnono.chat

import android.os.Environment
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.termux.terminal.TerminalSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/** The Terminal screen: the phone's own shell, and a saved machine over SSH. */
@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ProviderSettings(app)

    /**
     * Writes the raw bytes as keystrokes; the tests end commands with "\r", which acts as Enter.
     */
    private fun TerminalSession.type(text: String) = text.toByteArray().let { write(it, 0, it.size) }
    /** What the terminal shows, its wrapped rows joined. */
    private val TerminalSession.screen get() = emulator?.transcriptText.orEmpty().replace("\n", "")

    private fun showTerminal() {
        ShadowEnvironment.addExternalDir("shared") // a phone has shared storage
        val vm = ChatViewModel(app)
        compose.setContent { CompositionLocalProvider(LocalContext provides app) { TerminalScreen(vm, false, {}, {}) } }
    }

    /** Opens the Terminal and picks the saved machine [pc] from its chooser. */
    private fun pick(pc: PcSshServer): TerminalSession {
        settings.addSshMachine(ProviderSettings.SshMachine("Lab", "127.0.0.1", pc.port, "ada"))
        showTerminal()
        compose.onNodeWithText("This phone").performClick()
        compose.onNodeWithText("Lab — ada@127.0.0.1").performClick()
        compose.waitForIdle()
        return SshTerminal.session!!
    }

    @Test
    fun thePhoneShellRunsCommandsInSharedStorage() {
        // The host's /bin/sh is used so the phone shell can run under Robolectric.
        PhoneShell.shell = "/bin/sh"
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        showTerminal()
        compose.waitForIdle()
        val s = PhoneShell.session!!
        s.type("echo \$TERM \$PWD\r")
        // Seeing the terminal type and the shared storage path shows the shell started there with
        // TERM set.
        untilOnMainLooper("the output") { "xterm-256color ${storage.path}" in s.screen }
        s.finishIfRunning()
    }

    @Test
    fun aSavedMachineRunsCommandsOverSsh() {
        PcSshServer(listOf(SshKeys.authorizedKeysLine(settings)), "ada").use { pc ->
            val s = pick(pc)
            untilOnMainLooper("the shell") { SshTerminal.open }
            // The remote shell works out $((6*7)), so "hello 42" proves the command ran rather
            // than that the typed text was echoed.
            s.type("echo hello \$((6*7))\r")
            untilOnMainLooper("the output") { "hello 42" in s.screen }
            // Closed, the same machine picked again connects anew.
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("This phone").performClick()
            // substring = true lets the label match even if text is added to it.
            compose.onNodeWithText("Lab — ada@127.0.0.1", substring = true).performClick()
            compose.waitForIdle()
            untilOnMainLooper("the shell again") { SshTerminal.open }
            SshTerminal.closeAll()
        }
    }

    @Test
    fun withoutTheKeyThePasswordIsAskedUntilRightAndKept() {
        // With no accepted keys the server falls back to asking for this password.
        PcSshServer(emptyList(), "ada", password = "open sesame").use { pc ->
            val s = pick(pc)
            untilOnMainLooper("the password prompt") { s.screen.endsWith("ada@127.0.0.1's password:") }
            s.type("wrong\r")
            // The screen joins rows without newlines, so the refusal and the next prompt read as
            // one run of text.
            untilOnMainLooper("the prompt again") { s.screen.endsWith("Permission denied, please try again.ada@127.0.0.1's password:") }
            s.type("open sesame\r")
            untilOnMainLooper("the shell") { SshTerminal.open }
            // The password that worked is kept, keyed by user@host.
            assertEquals("open sesame", settings.sshPassword("ada@127.0.0.1"))
            SshTerminal.closeAll()
        }
    }
}

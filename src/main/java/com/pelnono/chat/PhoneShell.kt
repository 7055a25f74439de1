package com.pelnono.chat

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.termux.terminal.LocalShell
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

/** One app-wide terminal session. Held across navigations so the session survives
 *  screen changes; starting again replaces it. */
object PhoneShell {
    var session: TerminalSession? by mutableStateOf(null); private set
    /** The device's shell; a test points it at one its machine has. */
    internal var shell = "/system/bin/sh"
    fun start(ctx: Context, client: TerminalSessionClient): TerminalSession {
        // Ends the old session first, so only one shell is ever held.
        session?.finishIfRunning()
        val home = ctx.filesDir.absolutePath
        // On a key clash the right-hand map wins, so TERM, COLORTERM, HOME and TMPDIR always take
        // these values.
        val env = (System.getenv() + mapOf(
            "TERM" to "xterm-256color", "COLORTERM" to "truecolor",
            "HOME" to home, "TMPDIR" to ctx.cacheDir.absolutePath
        )).map { "${it.key}=${it.value}" }.toTypedArray()
        // The shell starts in shared external storage, not in HOME.
        val cwd = Environment.getExternalStorageDirectory().absolutePath
        val s = TerminalSession(LocalShell(shell, cwd, arrayOf("sh"), env),
            5000, client)
        session = s
        return s
    }
}

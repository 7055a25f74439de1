package com.pelnono.chat

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.PasswordResponseProvider
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource

/**
 * The terminal over SSH: one SSHClient, one shell session, piped byte-for-byte into the
 * terminal emulator. Connecting and writes run on a single worker thread; each shell
 * stream is read by its own pump thread.
 */
object SshTerminal : TerminalSession.Link {
    /**
     * One thread runs connects, writes, resizes and disconnects in the order they were submitted.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    // Connection state; the UI-facing parts are mirrored in the compose state below.
    private var settings: ProviderSettings? = null
    private var client: SSHClient? = null
    private var shell: Session.Shell? = null
    private var input: OutputStream? = null
    private var columns = 80
    private var rows = 24

    /** The live emulator feed, or null before a terminal has been asked for. */
    var session: TerminalSession? by mutableStateOf(null)
        private set

    var open by mutableStateOf(false)
        private set  // a live SSH shell is attached
    var connecting by mutableStateOf(false)
        private set
    var askingPassword by mutableStateOf(false)
        private set  // key refused, so we're asking for the user's password
    var problem by mutableStateOf("")
        private set  // the last plain reason the link could not come up
    var where by mutableStateOf("")
        private set  // user@host of the live shell

    /** The password being typed while [askingPassword] is set. */
    private val pending = ByteArrayOutputStream()

    /**
     * Prepare the emulator for a fresh connection and hand back the session the
     * [TerminalView] should render. The connection only starts once [start] is called with
     * the view's real cell size, so the PTY opens the right size.
     */
    fun newSession(settings: ProviderSettings, client: TerminalSessionClient): TerminalSession {
        // Tears down any earlier session and link before the settings are replaced.
        closeAll()
        this.settings = settings
        problem = ""
        val s = TerminalSession(this, 5000, client)
        session = s
        return s
    }

    // ---- TerminalSession.Link: the PTY's I/O, driven by the emulator view on main ----

    override fun start(session: TerminalSession, columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
        connect(session, null)
    }

    /** Connect (or reconnect with a typed password); the SSH work runs on the worker thread. */
    private fun connect(s: TerminalSession, password: String?) {
        val prefs = settings ?: return
        connecting = true
        askingPassword = false
        work.execute {
            val c = SSHClient()
            try {
                val host = prefs.sshHost
                if (host.isBlank()) throw Exception("No PC address set for SSH. Open Settings to add it.")
                val user = prefs.sshUser
                if (user.isBlank()) throw Exception("No username set for SSH. Open Settings to add it.")
                // Only the first attempt prints this; a retry with a typed password continues the
                // prompt line.
                if (password == null) s.show("Connecting to $user@$host…\r\n")
                // Install BouncyCastle before the SSH handshake so sshj's crypto and our
                // keypair both use it.
                SshKeys.installBouncyCastle()
                // The same pinning host-key verifier the chat link uses.
                c.addHostKeyVerifier(SshChat.pinningVerifier(prefs))
                c.setConnectTimeout(15_000)
                // Zero means no read timeout, so an idle shell is not dropped.
                c.timeout = 0
                c.connect(host, prefs.sshPort)
                val (priv, pub) = SshKeys.keyPair(prefs)
                // Key first, then the typed or saved password.
                val attempt = password ?: prefs.sshPassword("$user@$host").ifEmpty { null }
                try {
                    c.authPublickey(user, SshKeys.StaticKeyProvider(priv, pub))
                } catch (e: UserAuthException) {
                    if (attempt == null) {
                        // Key unknown and no password yet: ask for one.
                        runCatching { c.disconnect() }
                        // The UI state is set from the main thread, not the worker.
                        main.post { connecting = false; askingPassword = true }
                        s.show("$user@$host's password: ")
                        // Returning without ending the session keeps it open, so send can collect
                        // the typed password.
                        return@execute
                    }
                    val pf = object : PasswordFinder {
                        override fun reqPassword(resource: Resource<*>?) = attempt.toCharArray()
                        override fun shouldRetry(resource: Resource<*>?) = false
                    }
                    try {
                        c.auth(user, AuthPassword(pf), AuthKeyboardInteractive(PasswordResponseProvider(pf)))
                    } catch (e2: UserAuthException) {
                        runCatching { c.disconnect() }
                        // A saved password that fails is cleared, so the next try prompts instead
                        // of replaying it; a typed one was never saved.
                        if (password == null) prefs.keepSshPassword("$user@$host", "")
                        main.post { connecting = false; askingPassword = true }
                        val again = if (password != null) "Permission denied, please try again.\r\n" else ""
                        s.show("$again$user@$host's password: ")
                        return@execute
                    }
                    // Stored only after it worked, keyed by user@host.
                    prefs.keepSshPassword("$user@$host", attempt)
                }

                val ss = c.startSession()
                ss.allocatePTY("xterm-256color", columns, rows, 0, 0, emptyMap())
                val sh = ss.startShell()
                client = c
                shell = sh
                input = sh.outputStream
                main.post {
                    connecting = false
                    open = true
                    where = "$user@$host"
                }
                // Only the stdout pump ends the session, so it is ended once even though two
                // streams close.
                pump(sh.inputStream, s, last = true)
                pump(sh.errorStream, s, last = false)
            } catch (e: Exception) {
                val said = when (e) {
                    is UnknownHostException -> "Couldn't find that PC address. Check it in Settings."
                    is ConnectException -> "Your PC refused the connection — is SSH running there?"
                    is SocketTimeoutException -> "Your PC didn't answer. Is it on, and on the same network or Tailscale?"
                    else -> e.message ?: "Couldn't open the terminal."
                }
                runCatching { c.disconnect() }
                main.post {
                    connecting = false
                    open = false
                    problem = said
                }
                s.ended(said)
            }
        }
    }

    /** Pump one shell stream into the emulator until it closes. */
    private fun pump(stream: InputStream, s: TerminalSession, last: Boolean) {
        val t = Thread {
            val buf = ByteArray(8192)
            try {
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    s.receive(buf, 0, n)
                }
            } catch (_: Exception) {
            } finally {
                // The remote end is gone — finish the session exactly once, from the stdout pump.
                if (last && session === s) {
                    // Comparing with the current session keeps a pump from an earlier session from
                    // marking the new one closed.
                    main.post { open = false }
                    s.ended("Connection closed")
                }
            }
        }
        // Daemon, so a read blocked on a dead link does not keep the process alive.
        t.isDaemon = true
        t.start()
    }

    override fun send(data: ByteArray, offset: Int, count: Int) {
        // While we're asking for the user's password, the keystrokes build a line of our own
        // (not echoed), and Enter submits it to reconnect. Ctrl-C cancels.
        val s = session
        if (askingPassword && s != null) {
            for (i in offset until offset + count) {
                when (val ch = data[i].toInt() and 0xFF) {
                    0x0D, 0x0A -> {
                        val pw = String(pending.toByteArray(), Charsets.UTF_8)
                        pending.reset()
                        s.show("\r\n")
                        // Bytes after Enter in the same batch are dropped.
                        connect(s, pw)
                        return
                    }
                    // Backspace or DEL drops the last buffered byte; with nothing buffered it does
                    // nothing.
                    0x08, 0x7F -> {
                        val cur = pending.toByteArray()
                        pending.reset()
                        if (cur.isNotEmpty()) pending.write(cur, 0, cur.size - 1)
                    }
                    0x03 -> {
                        pending.reset()
                        askingPassword = false
                        s.ended("Cancelled")
                    }
                    else -> pending.write(ch)
                }
            }
            return
        }
        // Hand keystrokes to the SSH worker thread.
        val out = input ?: return
        // Copied because the write runs later on the worker, after the caller may have reused its
        // buffer.
        val copy = data.copyOfRange(offset, offset + count)
        work.execute {
            runCatching {
                out.write(copy)
                out.flush()
            }.onFailure { e ->
                main.post { problem = tr("Couldn't send that: %s").format(e.message) }
            }
        }
    }

    /**
     * The size is kept even with no shell yet, so the PTY opens at the latest size.
     */
    override fun resize(columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
        val sh = shell ?: return
        work.execute { runCatching { sh.changeWindowDimensions(columns, rows, 0, 0) } }
    }

    /** Stop the live link; the disconnect itself runs on the worker thread. */
    override fun close() {
        shell = null
        input = null
        pending.reset()
        open = false
        connecting = false
        askingPassword = false
        where = ""
        // Queued behind any pending writes, so they reach the shell before it closes. The client is
        // read on the worker, after any connect already queued has stored it, and before a later one.
        work.execute {
            val c = client
            client = null
            shell = null
            input = null
            runCatching { c?.disconnect() }
        }
    }

    /** End the session and link entirely (leaving Terminal). */
    fun closeAll() {
        session?.finishIfRunning()
        close()
    }
}

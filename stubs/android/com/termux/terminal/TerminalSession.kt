package com.termux.terminal

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Stand-in for the terminal library's TerminalSession (a fork of Termux's terminal-emulator, served
 * by no registry): one terminal whose other end is a local process ([LocalShell]) or a [Link] the app
 * drives itself. What comes back ([receive], [show], [ended]) is fed to the [emulator] on the main
 * thread and reported to the [TerminalSessionClient]; what is typed ([write]) goes to the other end.
 * The session starts when the view first gives it a size ([updateSize]).
 */
class TerminalSession private constructor(
    private val shell: LocalShell?,
    private val link: Link?,
    private val transcriptRows: Int,
    private var client: TerminalSessionClient,
) {
    constructor(shell: LocalShell, transcriptRows: Int, client: TerminalSessionClient) : this(shell, null, transcriptRows, client)
    constructor(link: Link, transcriptRows: Int, client: TerminalSessionClient) : this(null, link, transcriptRows, client)

    /** The other end of a session that is not a local process. */
    interface Link {
        fun start(session: TerminalSession, columns: Int, rows: Int)
        fun send(data: ByteArray, offset: Int, count: Int)
        fun resize(columns: Int, rows: Int)
        fun close()
    }

    private val main = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(true)
    private var process: Process? = null
    /** The line being typed to a local shell, which has pipes and no terminal to echo and edit it. */
    private val line = StringBuilder()
    private var inEscape = false

    /** The screen; null until the session has a size. */
    var emulator: TerminalEmulator? = null
        private set
    /** True until the other end ended or the session was finished (also before it starts). */
    val isRunning get() = running.get()

    fun updateTerminalSessionClient(client: TerminalSessionClient) { this.client = client }

    /** Sizes the screen; the first size starts the shell or the link. */
    fun updateSize(columns: Int, rows: Int) {
        val e = emulator
        if (e != null) { e.resize(columns, rows); link?.resize(columns, rows); return }
        emulator = TerminalEmulator(this, columns, rows, transcriptRows)
        if (!isRunning) return // finished before it was ever shown
        if (link != null) link.start(this, columns, rows) else startShell(shell!!)
    }

    private fun startShell(sh: LocalShell) {
        val p = try {
            ProcessBuilder(listOf(sh.path) + sh.args.drop(1)).directory(File(sh.cwd)).redirectErrorStream(true)
                .apply { environment().clear(); sh.env.map { it.split('=', limit = 2) }.filter { it.size == 2 }.forEach { environment()[it[0]] = it[1] } }
                .start()
        } catch (e: Exception) { ended(e.message ?: "Couldn't start ${sh.path}"); return }
        process = p
        client.setTerminalShellPid(this, p.pid().toInt())
        thread(isDaemon = true) {
            val buf = ByteArray(8192)
            // A terminal would turn the shell's newlines into CR LF; the pipe does not.
            runCatching {
                p.inputStream.use {
                    while (true) {
                        val n = it.read(buf)
                        if (n < 0) break
                        val crlf = buf.copyOf(n).flatMap { b -> if (b == LF) listOf(CR, LF) else listOf(b) }.toByteArray()
                        receive(crlf, 0, crlf.size)
                    }
                }
            }
            ended("Process completed (code ${p.waitFor()})")
        }
    }

    /** Types [count] bytes of [data] into the session. */
    fun write(data: ByteArray, offset: Int, count: Int) {
        if (!isRunning) return
        if (link != null) link.send(data, offset, count) else typeToShell(String(data, offset, count, Charsets.UTF_8))
    }

    private fun typeToShell(text: String) {
        val out = process?.outputStream ?: return
        val echo = StringBuilder()
        for (c in text) when {
            inEscape -> if (c in '@'..'~' && c != '[') inEscape = false // cursor keys have no use on a line
            c == '\u001b' -> inEscape = true
            c == '\r' || c == '\n' -> {
                show(echo.append("\r\n").toString())
                echo.clear()
                runCatching { out.write("$line\n".toByteArray()); out.flush() }
                line.clear()
            }
            c == '\u007f' || c == '\b' -> if (line.isNotEmpty()) { line.setLength(line.length - 1); echo.append("\b \b") }
            c == '\u0003' -> { line.clear(); echo.append("^C\r\n") }
            c == '\u0004' -> if (line.isEmpty()) runCatching { out.close() }
            c >= ' ' -> { line.append(c); echo.append(c) }
        }
        if (echo.isNotEmpty()) show(echo.toString())
    }

    /** Bytes from the other end, shown on the screen (any thread). */
    fun receive(data: ByteArray, offset: Int, count: Int) {
        val copy = data.copyOfRange(offset, offset + count)
        main.post {
            emulator?.append(copy, copy.size)
            client.onTextChanged(this)
        }
    }

    /** Text of the app's own shown on the screen (any thread). */
    fun show(text: String) {
        val b = text.toByteArray()
        receive(b, 0, b.size)
    }

    /** The other end is gone: says why on the screen and finishes the session (any thread). */
    fun ended(reason: String) {
        if (!running.getAndSet(false)) return
        show("\r\n[$reason]\r\n")
        main.post { client.onSessionFinished(this) }
    }

    /** Ends the session from this side: the process is stopped or the link closed. */
    fun finishIfRunning() {
        if (!running.getAndSet(false)) return
        process?.destroy()
        link?.close()
    }

    internal fun onBell() = client.onBell(this)
    fun onCopyTextToClipboard(text: String) = client.onCopyTextToClipboard(this, text)
    fun onPasteTextFromClipboard() = client.onPasteTextFromClipboard(this)

    private companion object {
        const val CR = '\r'.code.toByte()
        const val LF = '\n'.code.toByte()
    }
}

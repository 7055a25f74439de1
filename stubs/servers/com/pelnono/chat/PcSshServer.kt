package com.pelnono.chat

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import org.apache.sshd.common.channel.PtyMode
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InvertedShellWrapper
import org.apache.sshd.server.shell.ProcessShell

/**
 * Stand-in for the user's PC as the SSH link reaches it: an SSH server (Apache MINA SSHD) on
 * 127.0.0.1 at a free port with a host key of its own, letting [user] in with one of the given
 * authorized_keys lines or with [password]. A command runs in this machine's /bin/sh with HOME set
 * to a scratch folder whose `.local/bin/ember` answers with the prompt it was given; the login shell
 * is this machine's interactive /bin/sh with a terminal's usual line settings (Enter as newline,
 * newline out as CR LF).
 */
class PcSshServer(authorizedKeys: List<String>, user: String, password: String = "") : AutoCloseable {
    private val home = File.createTempFile("pc-home", "").apply { delete() }
    private val sshd = SshServer.setUpDefaultServer()

    init {
        File(home, ".local/bin/ember").apply {
            parentFile.mkdirs()
            writeText("#!/bin/sh\nprintf 'ember heard: %s\\n' \"$1\"\n")
            setExecutable(true)
        }
        val entries = authorizedKeys.map { AuthorizedKeyEntry.parseAuthorizedKeyEntry(it) }
        sshd.host = "127.0.0.1"
        sshd.port = 0
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider()
        sshd.publickeyAuthenticator = PublickeyAuthenticator { u, key, session ->
            u == user && PublickeyAuthenticator.fromAuthorizedEntries(u, session, entries, PublicKeyEntryResolver.FAILING).authenticate(u, key, session)
        }
        sshd.setPasswordAuthenticator { u, p, _ -> u == user && password.isNotEmpty() && p == password }
        sshd.setCommandFactory { _, command -> Run(command) }
        sshd.setShellFactory {
            InvertedShellWrapper(object : ProcessShell("/bin/sh", "-i") {
                override fun resolveShellTtyOptions(modes: MutableMap<PtyMode, Int>) =
                    modes + mapOf(PtyMode.ICRNL to 1, PtyMode.ONLCR to 1)
            })
        }
        sshd.start()
    }

    val port get() = sshd.port

    override fun close() {
        sshd.stop(true)
        home.deleteRecursively()
    }

    /** One command line, run to its end by /bin/sh. */
    private inner class Run(private val command: String) : Command {
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback
        override fun setInputStream(input: InputStream) {}
        override fun setOutputStream(out: OutputStream) { this.out = out }
        override fun setErrorStream(err: OutputStream) { this.err = err }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}
        override fun start(channel: ChannelSession, env: Environment) {
            thread {
                val p = ProcessBuilder("/bin/sh", "-c", command).apply { environment()["HOME"] = home.path }.start()
                p.inputStream.transferTo(out)
                p.errorStream.transferTo(err)
                out.flush(); err.flush()
                exit.onExit(p.waitFor())
            }
        }
    }
}

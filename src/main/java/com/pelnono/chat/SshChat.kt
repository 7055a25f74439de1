package com.pelnono.chat

import android.util.Base64
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.PublicKey
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Sends the last user prompt to the `ember` command (~/.local/bin/ember on the PC)
 * over SSH as a one-shot run, `ember "base64(prompt)"`, and hands back its stdout.
 * The PC's host key is pinned on first use; a later mismatch fails the connection.
 */
object SshChat {
    /** Trust-on-first-use verifier: learns the host key once, then requires a match. */
    internal fun pinningVerifier(settings: ProviderSettings): HostKeyVerifier = PinningVerifier(settings)

    /**
     * With no non-blank user message, this returns without calling onDelta or connecting.
     */
    fun stream(settings: ProviderSettings, history: List<ChatApi.Msg>, onDelta: (String) -> Unit) {
        val prompt = history.lastOrNull { it.role == "user" }?.text
            ?.takeIf { it.isNotBlank() } ?: return
        val host = settings.sshHost.takeUnless { it.isBlank() }
            ?: throw Exception("No PC address set for SSH. Open Settings to add it.")
        val user = settings.sshUser.takeUnless { it.isBlank() }
            ?: throw Exception("No username set for SSH. Open Settings to add it.")
        if (!SshKeys.hasKey(settings)) throw Exception("No SSH key set up yet. Open Settings to generate one.")
        SshKeys.installBouncyCastle()

        // Prompts contain quotes, newlines and emoji; base64 is shell-safe inside single
        // quotes and is decoded on the PC. $HOME is spelled out so the command does not
        // depend on the remote PATH.
        val b64 = Base64.encodeToString(prompt.toByteArray(), Base64.NO_WRAP)
        // $HOME and $(...) are escaped so they expand on the PC, not here. The base64 alphabet has
        // no single quote, so the quoting can't break.
        val remote = "\$HOME/.local/bin/ember \"\$(printf '%s' '$b64' | base64 -d)\""

        val ssh = SSHClient()
        ssh.addHostKeyVerifier(pinningVerifier(settings))
        ssh.connectTimeout = 15_000
        // Zero disables the read timeout. The wait on the command is bounded by the join below
        // instead.
        ssh.timeout = 0       // no read timeout while the reply is produced
        try {
            try {
                ssh.connect(host, settings.sshPort)
            } catch (_: UnknownHostException) {
                throw Exception("Couldn't find that PC address. Check it in Settings.")
            } catch (_: ConnectException) {
                throw Exception("Your PC refused the connection — is SSH running there?")
            } catch (_: TransportException) {
                // Any TransportException during connect, including a host key rejected by
                // PinningVerifier, is reported as a changed key.
                throw Exception("The PC's SSH key changed since last time — someone may be intercepting the connection, or the PC was reinstalled. Clear the saved key in Settings if you're sure it's safe.")
            }
            val (priv, pub) = SshKeys.keyPair(settings)
            try { ssh.authPublickey(user, SshKeys.StaticKeyProvider(priv, pub)) }
            catch (e: UserAuthException) {
                throw Exception("This phone's key isn't in the PC's authorized_keys, or the username's wrong.")
            }
            ssh.startSession().use { s ->
                val cmd = s.exec(remote)
                // Read stdout and stderr to EOF side by side while waiting for the exit status.
                var out = ""
                var err = ""
                val readers = listOf(
                    thread(isDaemon = true) { out = runCatching { cmd.inputStream.bufferedReader().readText() }.getOrDefault("") },
                    thread(isDaemon = true) { err = runCatching { cmd.errorStream.bufferedReader().readText() }.getOrDefault("") },
                )
                // If the command hasn't finished within 180 seconds, exitStatus can be null.
                cmd.join(180, TimeUnit.SECONDS)
                val code = cmd.exitStatus
                // Closing the session ends both streams, so the readers finish.
                runCatching { s.close() }
                readers.forEach { it.join() }
                // A null exit status is not treated as a failure, so whatever output was read is
                // returned.
                if (code != null && code != 0) {
                    // Prefer stderr, then stdout, then a bare exit-code message.
                    val msg = err.trim().ifBlank { out.trim().ifBlank { "ember exited with code $code" } }
                    throw Exception(msg)
                }
                // The whole reply arrives in one onDelta call, not streamed in pieces.
                onDelta(out.trim())
            }
        } finally {
            // Disconnect errors are swallowed so they don't replace the exception that ended the
            // session.
            runCatching { ssh.disconnect() }
        }
    }

    private class PinningVerifier(private val settings: ProviderSettings) : HostKeyVerifier {
        override fun verify(hostname: String?, port: Int, key: PublicKey?): Boolean {
            if (key == null) return false
            val fp = SecurityUtils.getFingerprint(key)
            val saved = settings.sshHostKeyFingerprint
            // A blank saved fingerprint means nothing is pinned yet. The first key seen is stored
            // and accepted.
            if (saved.isBlank()) {
                settings.sshHostKeyFingerprint = fp
                return true
            }
            // After pinning, only an exact fingerprint match is accepted. A false here makes
            // connect throw.
            return saved == fp
        }

        override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = emptyList()
    }
}

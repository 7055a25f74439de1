package com.pelnono.chat

import com.termux.terminal.TerminalSessionClient

/** Makes [m] the SSH machine (host, port, user); for the terminal it opens a fresh SSH session
 *  to it, whose screen changes go to [client]. */
fun ChatViewModel.offerDevice(m: ProviderSettings.SshMachine, purpose: String, client: TerminalSessionClient) {
    settings.sshHost = m.host
    settings.sshPort = m.port
    settings.sshUser = m.user
    if (purpose == "terminal") SshTerminal.newSession(settings, client)
}

/*
 * Sends a chat prompt through the SSH provider to a PcSshServer that accepts this device's own
 * authorized_keys line for user "ada", then checks the reply and the handling of a changed host
 * key. askThePc writes the host, port, user and model list into ProviderSettings before building
 * the view model, then waits for the reply.
 */
package com.pelnono.chat

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SSH chat: the prompt goes to `ember` on the PC over SSH, with the device key. */
@RunWith(RobolectricTestRunner::class)
class SshChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = ProviderSettings(app)
    private val deviceKey = SshKeys.authorizedKeysLine(settings)

    private fun askThePc(pc: PcSshServer, text: String): UiMsg {
        settings.sshHost = "127.0.0.1"; settings.sshPort = pc.port; settings.sshUser = "ada"
        settings.setModels(Provider.SSH, listOf("ember"))
        val vm = ChatViewModel(app)
        vm.selectModel(ModelChoice(Provider.SSH, "ember"))
        vm.send(text)
        untilOnMainLooper("the reply") { !vm.busy }
        return vm.messages.last()
    }

    @Test
    fun thePcsEmberAnswersThePrompt() {
        // Quotes, a dollar sign, a dash and a newline must all arrive unchanged, since the server
        // echoes the prompt after "ember heard: ".
        val prompt = "It's \"fine\" — \$HOME?\nnext line"
        val reply = PcSshServer(listOf(deviceKey), "ada").use { askThePc(it, prompt) }
        assertEquals("ember heard: $prompt", reply.text)
    }

    @Test
    fun aChangedHostKeyIsRefusedWithAWarning() {
        // The first connection's host key is remembered, and a second PcSshServer presents a
        // different key, so the second ask ends with the warning as an error.
        PcSshServer(listOf(deviceKey), "ada").use { askThePc(it, "hi") }
        val reply = PcSshServer(listOf(deviceKey), "ada").use { askThePc(it, "hi") }
        assertTrue(reply.error)
        assertTrue(reply.text, reply.text.startsWith("The PC's SSH key changed"))
    }
}

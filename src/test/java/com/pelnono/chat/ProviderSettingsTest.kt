/*
 * Checks, under Robolectric, that ProviderSettings keeps what one instance writes, so that a fresh
 * instance built on the same application context reads it back. The tests cover provider keys and
 * model lists, the desktop address and the base URL derived from it, archived chats, account
 * fields, named AI accounts, saved PCs with switching and temporary use, and the SSH machine list.
 * Each test makes its own instances and checks results only through the public accessors.
 */
package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProviderSettingsTest {
    /**
     * This is a getter, so each use fetches the application Robolectric set up for the current
     * test rather than one captured when the class was built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsOutliveTheInstance() {
        ProviderSettings(ctx).apply {
            setKey(Provider.OPENAI, "sk-one")
            setModels(Provider.OPENAI, listOf("gpt-5", "gpt-5-mini"))
            desktopUrl = "abc123pc"
            setKey(Provider.DESKTOP, "code1")
            setArchived("chat-1", true)
            accountToken = "tok"; accountPaid = true; accountJoined = 42L
        }
        // A second instance: the assertions below pass only if the writes above reached storage
        // shared through the context, not just fields of the first object.
        val s = ProviderSettings(ctx)
        assertEquals("sk-one", s.key(Provider.OPENAI))
        // The model reported is the first of the saved list, "gpt-5" of the two set above.
        assertEquals("gpt-5", s.model(Provider.OPENAI))
        // The bare code "abc123pc", with no host or port, is expanded into a relay bridge address
        // that ends in /v1.
        assertEquals("https://chat-relay.example/bridge/abc123pc/v1", s.desktopBase())
        assertEquals("code1", s.desktopKey())
        assertTrue(s.isArchived("chat-1"))
        assertEquals(Triple("tok", true, 42L), Triple(s.accountToken, s.accountPaid, s.accountJoined))
    }

    @Test
    fun aKeyTypedOverTheOneInUseEditsItsAccountAndANamedKeyAddsOne() {
        val s = ProviderSettings(ctx)
        "sk-abc".indices.forEach { s.setKey(Provider.OPENAI, "sk-abc".take(it + 1)) }
        // Passing a name adds a second account instead of editing the one in use.
        s.setKey(Provider.OPENAI, "sk-work", "Work")
        assertEquals(listOf("OpenAI API …-abc", "Work"), s.aiAccounts(Provider.OPENAI).map { it.name })
    }

    @Test
    fun savedPcsSwitchAndLend() {
        val s = ProviderSettings(ctx)
        s.desktopUrl = "homepc01"; s.setKey(Provider.DESKTOP, "home-code")
        s.learnPc("homepc01", "Home", "desktop · 1.2", listOf("claude-desktop"))
        // An address with a host and port, unlike the bare code above, is later expected to be
        // used as a plain http base.
        s.learnPc("192.168.1.9:8080", "Lab", "Ember CLI", null)
        assertEquals(listOf("Home", "Lab"), s.savedPcs().map { it.name })

        // Switching makes the lab machine current; its key reads empty because none was saved for
        // it, while the home PC's key stays stored under its own entry.
        s.switchPc("192.168.1.9:8080")
        assertEquals("192.168.1.9:8080", s.desktopUrl)
        assertEquals("http://192.168.1.9:8080/v1", s.desktopBase())
        assertEquals("", s.desktopKey())
        assertEquals("home-code", s.keyForPc("homepc01"))

        // onPc runs the block with the home PC as current and returns the block's result, then
        // leaves the previous PC current, as the last assertion checks.
        val seen = s.onPc("homepc01") { s.desktopBase() to s.desktopKey() }
        assertEquals("https://chat-relay.example/bridge/homepc01/v1" to "home-code", seen)
        assertEquals("192.168.1.9:8080", s.desktopUrl)
    }

    @Test
    fun sshMachinesAddAndRemove() {
        val s = ProviderSettings(ctx)
        val box = ProviderSettings.SshMachine("box", "10.0.0.2", 22, "me")
        s.addSshMachine(box)
        s.addSshMachine(ProviderSettings.SshMachine("pi", "10.0.0.3", 2222, "pi"))
        // Same host, port and user as box but a new name: the expected list shows it takes box's
        // place after pi rather than adding a third entry.
        s.addSshMachine(box.copy(name = "Box"))
        // Read through a new instance, so the list is also shown to persist.
        assertEquals(listOf("pi", "Box"), ProviderSettings(ctx).sshMachines().map { it.name })
        // Removing by the renamed copy matches the stored entry and leaves only pi.
        s.removeSshMachine(box.copy(name = "Box"))
        assertEquals(listOf("pi"), s.sshMachines().map { it.name })
    }
}

/*
 * Checks that a chat's cached messages, sync counts and draft are kept in storage and read back by
 * a fresh CookieStore on the same context. Each is keyed by the chat's title, so move carries the
 * messages, the sync count and the draft from the old title to the new one and leaves the old
 * title empty.
 */
package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CookieStoreTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun chatCacheOutlivesTheStoreAndFollowsARename() {
        val store = CookieStore(ctx)
        store.setMessages("Fix the build", listOf(RemoteMsg("user", "why red?", images = listOf("a.png"), sentAt = 5), RemoteMsg("assistant", "a typo", error = true)))
        store.setSynced("Fix the build", steps = false, n = 2)
        store.setDraft("Fix the build", "and now?")

        // A second store on the same context reads what the first wrote, including each message's
        // images and error flag.
        val again = CookieStore(ctx)
        assertEquals(listOf("why red?", "a typo"), again.messages("Fix the build").map { it.text })
        assertEquals(listOf("a.png"), again.messages("Fix the build")[0].images)
        assertEquals(true, again.messages("Fix the build")[1].error)

        again.move("Fix the build", "Build fixed")
        assertEquals(emptyList<String>(), again.messages("Fix the build").map { it.text })
        assertEquals(2, again.messages("Build fixed").size)
        assertEquals(2, again.synced("Build fixed", steps = false))
        // -1 is what synced gives for a kind never recorded: steps were never set, and the old
        // title lost its count in the move.
        assertEquals(-1, again.synced("Build fixed", steps = true))
        assertEquals(-1, again.synced("Fix the build", steps = false))
        assertEquals("and now?", again.draft("Build fixed"))
    }
}

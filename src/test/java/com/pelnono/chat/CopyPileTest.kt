/*
 * Checks that copy actions pile up on the clipboard. Each tapped CopyAction appends its text, and
 * the pieces are joined by a blank line. CopyPileChip shows how many pieces there are, and tapping
 * a copied action again removes only its own piece. CopyPile.clear runs at the end so the pile
 * does not carry into other tests.
 */
package com.pelnono.chat

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyPileTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun eachCopyTapPilesItsTextOnTheClipboardAndASecondTapTakesItOff() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                Column { CopyPileChip(); CopyAction("a", "first"); CopyAction("b", "second") }
            }
        }
        // Index 0 both times: after the first tap that action is described as Copied, so the
        // second lookup of Copy finds the second action.
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals("first\n\nsecond", clip.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("2 copied").assertExists()
        // Taking "first" back off the pile leaves "second" alone on the clipboard, with no
        // separator.
        compose.onAllNodesWithContentDescription("Copied")[0].performClick()
        assertEquals("second", clip.primaryClip!!.getItemAt(0).text)
        CopyPile.clear(activity)
    }
}

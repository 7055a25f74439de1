/*
 * Walks MainActivity's shown content from the menu through Settings and About to its share action,
 * then checks the started activity is a chooser that wraps a send intent whose text ends with
 * ShareApp.DOWNLOAD_URL.
 */
package com.pelnono.chat

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareAppTest {
    /**
     * Order 0 makes this the outer rule, so it is already in place around everything the compose
     * rule sets up and tears down.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun inviteFriendsOffersTheDownloadLinkThroughTheShareSheet() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Registering the main-looper idling resource makes the compose waits after each click
        // also cover work posted to the Robolectric main looper.
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.setContent(activity.shownContent())
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("About Ember").performClick()
        compose.onNodeWithText("Share Ember").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT; reading it uses the
        // deprecated untyped getter, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(ShareApp.DOWNLOAD_URL))
    }
}

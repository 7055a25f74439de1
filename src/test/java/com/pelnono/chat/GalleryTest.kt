/*
 * Saves small PNGs through Images.saveToGallery into a MediaStoreStandIn provider, then checks
 * PicturesScreen's album tabs, its viewer and its delete. Setup order matters. The provider is
 * registered under MediaStore's authority before anything saves. Read permissions are granted
 * before the screen queries. The main-looper idling resource makes compose waits cover work posted
 * to the main thread. Each picture shows as a node described "Picture", and the waits count those
 * nodes.
 */
package com.pelnono.chat

import android.provider.MediaStore
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.registerIdlingResource
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private lateinit var store: MediaStoreStandIn
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(*Gallery.readPermissions)
        compose.registerIdlingResource(MainLooperIdlingResource)
    }

    private fun save(album: String) {
        // A blank 40×30 RGB image encoded as PNG, then as unwrapped Base64, which is the form
        // saveToGallery takes.
        val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        Images.saveToGallery(activity, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), album)
    }

    private fun showPictures() = compose.setContent {
        CompositionLocalProvider(LocalContext provides activity) { PicturesScreen(showMenuButton = false, onMenu = {}, onBack = {}) }
    }

    /**
     * Polls for up to five seconds until exactly n pictures are on screen, failing the test
     * otherwise.
     */
    private fun waitForPictures(n: Int) = compose.waitUntil(5000) {
        compose.onAllNodesWithContentDescription("Picture").fetchSemanticsNodes().size == n
    }

    @Test
    fun savedPicturesListInTheirAlbumsTabAndOpenInTheViewer() {
        save("Ember Created"); save("Ember Uploads"); save("Ember Created")
        showPictures()
        // Two pictures went to Ember Created, the tab shown at first, while Ember Uploads holds
        // one.
        waitForPictures(2)
        compose.onNodeWithText("Ember Uploads").performClick()
        waitForPictures(1)
        compose.onAllNodesWithContentDescription("Picture")[0].performClick()
        // The viewer shows the picture over the grid.
        waitForPictures(2)
        // The viewer offers a Delete action.
        compose.onNodeWithContentDescription("Delete").assertExists()
    }

    @Test
    fun deleteRemovesThePictureFromTheAlbum() {
        save("Ember Created"); save("Ember Created")
        showPictures()
        waitForPictures(2)
        compose.onAllNodesWithContentDescription("Picture")[0].performClick()
        compose.onNodeWithContentDescription("Delete").performClick()
        waitForPictures(1)
        // The album itself lost the picture, not only the screen.
        assertEquals(1, Gallery.list(activity, "Ember Created").size)
    }
}

/*
 * Tests how the camera and the photo picker are opened from Compose. AwtOnMainLooperRule is
 * ordered before the compose rule so that composition runs on Robolectric's main thread. The first
 * test drives rememberCameraOpener alone in a plain ComponentActivity: a click asks for CAMERA, a
 * denial reports one problem and takes nothing, and after the grant a click hands on the Uri. The
 * second test works through MainActivity's chat screen. It opens each tile, answers the started
 * activity with a PNG built by picture, waits until both pictures are pending, then sends and
 * waits for the answer that counts two pictures.
 */
package com.pelnono.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraLaunchTest {
    /**
     * Order 0 wraps the compose rule, so AWT already dispatches on the main looper when Compose
     * starts.
     */
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun cameraAsksForThePermissionAndOpensOnlyOnceGranted() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val taken = mutableListOf<Uri>()
        val problems = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                // The Uri factory returns a fixed content Uri, so the taken list shows exactly
                // what the opener passed on.
                val open = rememberCameraOpener({ taken += it }, { Uri.parse("content://photos/1") }, { problems += it })
                Button(onClick = open) { Text("Camera") }
            }
        }
        compose.onNodeWithText("Camera").performClick()
        // The click must request exactly the CAMERA permission and nothing else.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The denial is delivered by hand with the request's own code and permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(emptyList<Uri>(), taken)
        // A denied request takes nothing and reports exactly one problem.
        assertEquals(1, problems.size)

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Camera").performClick()
        // Once the permission is granted, the same click leads to the factory's Uri in taken.
        assertEquals(listOf(Uri.parse("content://photos/1")), taken)
    }

    @Test
    fun aPhotoTakenAndOnePickedOnTheChatScreenGoWithTheNextMessage() = ApiServer().use { server ->
        answeredBy(server)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets Compose's idling wait cover queued main-looper work, which the chat screen's view
        // model posts.
        compose.registerIdlingResource(MainLooperIdlingResource)
        compose.setContent(activity.shownContent())
        // Opens the Add sheet, taps a tile, and takes the activity started for result. Unless
        // answer is false, it answers that activity with RESULT_OK and a picture.
        fun add(tile: String, answer: Boolean = true): Intent {
            compose.onNodeWithContentDescription("Add").performClick()
            compose.onNodeWithText(tile).performClick()
            compose.waitForIdle() // the sheet closes before the answer comes
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            if (answer) shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, picture(asked))
            return asked
        }
        // No result is given for this first Camera tap, because the permission is denied next.
        add("Camera", answer = false)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, the screen shows this message and keeps it until the permission is
        // granted.
        compose.onNodeWithText("Ember needs the camera for that: allow it in Android's settings for Ember").assertIsDisplayed()
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted, the Camera tile starts an image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, add("Camera").action)
        compose.onNodeWithText("Ember needs the camera for that: allow it in Android's settings for Ember").assertDoesNotExist()
        // The Photos tile uses the photo picker action.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, add("Photos").action)
        // Each result is read in the background, so the test waits for two pending pictures.
        untilOnMainLooper("the picture") { activity.vm.pending.size == 2 }
        compose.onNode(hasSetTextAction()).performTextInput("what are these?")
        compose.onNodeWithContentDescription("Send").performClick()
        // The answer streams in asynchronously, so the node is polled for up to 10 seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(server.replyTo("stand-in", "what are these?", pictures = 2)).assertExists() }.isSuccess }
    }

    /** What the camera or the photo picker hands back: the camera writes into the file it was given, the picker names one. */
    private fun picture(asked: Intent): Intent? {
        val app = RuntimeEnvironment.getApplication()
        // Only the camera intent carries EXTRA_OUTPUT, so out is null for the picker.
        val out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // The PNG goes under cacheDir/camera, named after the output Uri's last segment, or
        // picked.png for the picker.
        val file = File(File(app.cacheDir, "camera").apply { mkdirs() }, out?.lastPathSegment ?: "picked.png")
        ImageIO.write(BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", file)
        // The camera result has no data, because the picture is already in the output file. The
        // picker result names the file through the app's FileProvider.
        return if (out != null) null else Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".files", file))
    }
}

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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraLaunchTest {
    @get:Rule(order = 0) val composeOnMainThread = AwtOnMainLooperRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun cameraAsksForThePermissionAndOpensOnlyOnceGranted() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val taken = mutableListOf<Uri>()
        val problems = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                val open = rememberCameraOpener({ taken += it }, { Uri.parse("content://photos/1") }, { problems += it })
                Button(onClick = open) { Text("Camera") }
            }
        }
        compose.onNodeWithText("Camera").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(emptyList<Uri>(), taken)
        assertEquals(1, problems.size)

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Camera").performClick()
        assertEquals(listOf(Uri.parse("content://photos/1")), taken)
    }
}

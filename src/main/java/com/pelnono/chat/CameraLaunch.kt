package com.pelnono.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Returns an action that opens the camera: it hands [takePhoto] a fresh URI from [newUri].
 *
 * The camera permission is requested only when it is not yet granted, and a refusal is
 * reported through [onProblem] rather than leaving the button dead.
 */
@Composable
fun rememberCameraOpener(
    takePhoto: (Uri) -> Unit,
    newUri: () -> Uri,
    onProblem: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current

    // A grant goes straight on to the camera, so the user need not press again.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera(takePhoto, newUri, onProblem)
        else onProblem("Ember needs the camera for that: allow it in Android's settings for Ember")
    }

    // Keyed on every input, so a new callback or context yields a fresh action instead of one that
    // calls stale lambdas.
    return remember(context, ask, takePhoto, newUri, onProblem) {
        {
            // Checked on each press, since the permission can be revoked in settings while this
            // screen stays open.
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) openCamera(takePhoto, newUri, onProblem)
            else ask.launch(Manifest.permission.CAMERA)
        }
    }
}

private fun openCamera(takePhoto: (Uri) -> Unit, newUri: () -> Uri, onProblem: (String) -> Unit) {
    // A failure to open the camera is reported as a message instead of crashing.
    runCatching { takePhoto(newUri()) }
        .onFailure { onProblem(it.message ?: "Couldn't open the camera") }
}

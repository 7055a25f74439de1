/*
 * Deletes one picture, trying a direct delete first and falling back to a system confirmation
 * dialog. A direct delete runs on the IO dispatcher. If it succeeds, the picture is dropped from
 * the shared list and the viewer is closed. If it fails, the uri is stored in pendingDelete and
 * the system dialog is launched through systemDelete. When no system request can be built, a
 * message is set instead. invoke suspends, so it must run in a coroutine.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Delete a saved picture. If that fails outright, ask the system to delete it
   with its own dialog, or tell the user when even that isn't possible. */
internal class DeleteAction(
    private val ctx: Context,
    private val uri: Uri,
    private val systemDelete: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val pictures: MutableState<List<Uri>?>,
    private val viewing: MutableState<Uri?>,
    private val pendingDelete: MutableState<Uri?>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) { Gallery.delete(ctx, uri) }
        if (ok) {
            // A null list stays null, and every entry equal to uri is removed.
            pictures.value = pictures.value?.filterNot { it == uri }
            viewing.value = null
        } else {
            val request = Gallery.deleteRequest(ctx, uri)
            if (request != null) {
                // This is set before the launch, so the uri is already recorded by the time the
                // dialog returns its result.
                pendingDelete.value = uri
                systemDelete.launch(IntentSenderRequest.Builder(request).build())
            } else {
                // In this case the list and the viewer are left unchanged.
                message.value = "Android won't let Ember delete this one. Delete it from your gallery app."
            }
        }
    }
}

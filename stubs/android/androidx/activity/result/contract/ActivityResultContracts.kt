/*
 * Builds intents for activity-result contracts and reads the answers back, with some differences
 * from androidx noted below.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest

/**
 * Stand-ins for androidx.activity.result.contract: each contract builds the Android intent for its
 * input and reads the answer the activity got back. Permission and IntentSender requests are started
 * by the launcher itself (requestPermissions / startIntentSenderForResult).
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
        override fun createIntent(context: Context, input: IntentSenderRequest) = Intent().putExtra(Intent.EXTRA_INTENT, input.fillInIntent)
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) = Intent().putExtra(ComponentActivity.PERMISSIONS, arrayOf(input))
        /**
         * Ignores resultCode and checks only the first grant, where androidx returns false unless
         * the result is RESULT_OK.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            intent?.getIntArrayExtra(ComponentActivity.GRANT_RESULTS)?.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>) = Intent().putExtra(ComponentActivity.PERMISSIONS, input)
        /**
         * Ignores resultCode, where androidx returns an empty map unless the result is RESULT_OK.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            val names = intent?.getStringArrayExtra(ComponentActivity.PERMISSIONS) ?: return emptyMap()
            val grants = intent.getIntArrayExtra(ComponentActivity.GRANT_RESULTS) ?: return emptyMap()
            return names.indices.associate { names[it] to (grants.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        }
    }

    open class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri) =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input)
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType { val mime: String }
        object ImageOnly : VisualMediaType { override val mime = "image/*" }
        object VideoOnly : VisualMediaType { override val mime = "video/*" }

        override fun createIntent(context: Context, input: PickVisualMediaRequest) =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mime)
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.uris()?.firstOrNull()
    }

    /**
     * There is no check on maxItems here, where androidx requires it to be above 1.
     */
    open class PickMultipleVisualMedia(private val maxItems: Int) : ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {
        override fun createIntent(context: Context, input: PickVisualMediaRequest) =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mime).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.uris()?.take(maxItems) ?: emptyList()
    }

    open class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, input)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.uris() ?: emptyList()
    }

    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class OpenDocumentTree : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?) = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            if (input != null) putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, input)
        }
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}

private fun Intent.uris(): List<Uri> {
    val clip = clipData ?: return listOfNotNull(data)
    return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
}

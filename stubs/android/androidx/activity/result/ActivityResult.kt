package androidx.activity.result

import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.contract.ActivityResultContracts

/** Stand-in for androidx.activity.result.ActivityResult: an activity's result code and data. */
class ActivityResult(val resultCode: Int, val data: Intent?)

/** Stand-in for androidx.activity.result.IntentSenderRequest: what StartIntentSenderForResult starts. */
class IntentSenderRequest internal constructor(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int,
) {
    class Builder(private val intentSender: IntentSender) {
        fun build() = IntentSenderRequest(intentSender, null, 0, 0)
    }
}

/** Stand-in for androidx.activity.result.PickVisualMediaRequest. */
class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType = ActivityResultContracts.PickVisualMedia.ImageOnly)

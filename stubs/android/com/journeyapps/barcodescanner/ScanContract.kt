package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Stand-ins for zxing-android-embedded's scan request (not on Maven Central): ScanOptions builds the
 * intent that starts the capture activity, ScanContract reads the code it hands back (RESULT_OK with
 * the text under "SCAN_RESULT", as the library does).
 */
class ScanContract : ActivityResultContract<ScanOptions, ScanIntentResult>() {
    override fun createIntent(context: Context, input: ScanOptions) = input.createScanIntent(context)
    override fun parseResult(resultCode: Int, intent: Intent?) =
        ScanIntentResult(intent?.getStringExtra(CaptureActivity.RESULT).takeIf { resultCode == Activity.RESULT_OK })
}

class ScanIntentResult(val contents: String?)

class ScanOptions {
    private var capture: Class<*> = CaptureActivity::class.java
    private val options = HashMap<String, Boolean>()

    fun setBeepEnabled(on: Boolean) = apply { options["BEEP_ENABLED"] = on }
    fun setOrientationLocked(on: Boolean) = apply { options["SCAN_ORIENTATION_LOCKED"] = on }
    fun setCaptureActivity(activity: Class<*>) = apply { capture = activity }

    fun createScanIntent(context: Context): Intent = Intent(context, capture).setAction(CaptureActivity.ACTION)
        .apply { options.forEach { (k, v) -> putExtra(k, v) } }
}

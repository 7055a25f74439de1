package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

/**
 * Stand-in for zxing-android-embedded's capture screen (not on Maven Central). There is no camera
 * here: the activity starts and shows an empty scanner view (its barcodeView has no cameraInstance),
 * and [returnResult] is what the library's decoder does on reading a code: it hands the text back
 * to the caller (RESULT_OK, "SCAN_RESULT") and finishes.
 */
open class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeContent()
    }

    protected open fun initializeContent(): DecoratedBarcodeView = DecoratedBarcodeView(this).also { setContentView(it) }

    fun returnResult(contents: String) {
        setResult(RESULT_OK, Intent(ACTION).putExtra(RESULT, contents))
        finish()
    }

    companion object {
        const val ACTION = "com.google.zxing.client.android.SCAN"
        const val RESULT = "SCAN_RESULT"
    }
}

class DecoratedBarcodeView(context: Context) : FrameLayout(context) {
    val barcodeView = BarcodeView(context).also { addView(it) }
}

class BarcodeView(context: Context) : View(context) {
    /** The open camera; none here. */
    val cameraInstance: CameraInstance? = null
}

abstract class CameraInstance {
    abstract fun changeCameraParameters(callback: CameraParametersCallback)
}

fun interface CameraParametersCallback {
    fun changeCameraParameters(parameters: Camera.Parameters): Camera.Parameters
}

/*
 * The ZXing capture screen is extended by a touch listener on its barcode view. When a tap is
 * released, the listener maps it to camera area coordinates and applies those coordinates to the
 * camera parameters.
 */
package com.pelnono.chat

import android.graphics.Rect
import android.hardware.Camera
import android.view.MotionEvent
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** ZXing capture screen with tap-to-focus: tapping the preview sets the focus and metering
 *  areas to the tapped point and switches to auto focus where the camera supports it. */
class ScanActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        val view = super.initializeContent()
        view.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP && v.width > 0 && v.height > 0) {
                // The tap is mapped from pixels to the camera's -1000..1000 range and clamped to
                // ±900, so the 200-wide box stays inside it; for example, x=540 of 1080 gives 0,
                // and x=0 gives -900.
                val cx = (e.x / v.width * 2000f - 1000f).toInt().coerceIn(-900, 900)
                val cy = (e.y / v.height * 2000f - 1000f).toInt().coerceIn(-900, 900)
                val region = listOf(Camera.Area(Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000))
                val cam = runCatching { view.barcodeView.cameraInstance }.getOrNull()
                // Failures from an unavailable camera or rejected parameters are swallowed here
                // instead of propagating out of the touch handler.
                runCatching {
                    cam?.changeCameraParameters { p: Camera.Parameters ->
                        if (p.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true)
                            p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                        if (p.maxNumFocusAreas > 0) p.focusAreas = region
                        if (p.maxNumMeteringAreas > 0) p.meteringAreas = region
                        p
                    }
                }
            }
            // Returning true consumes every touch on the preview.
            true
        }
        return view
    }
}

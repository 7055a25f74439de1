package com.journeyapps.barcodescanner

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/** Stand-in for zxing-android-embedded's BarcodeEncoder (not on Maven Central): encodes with zxing core into a black-on-white Bitmap. */
class BarcodeEncoder {
    fun encodeBitmap(contents: String, format: BarcodeFormat, width: Int, height: Int): Bitmap {
        val m = MultiFormatWriter().encode(contents, format, width, height)
        val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, m.width, 0, 0, m.width, m.height) }
    }
}

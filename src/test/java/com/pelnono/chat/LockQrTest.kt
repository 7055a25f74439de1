/*
 * Encodes AppLock's otpauth text as a 600×600 QR bitmap and reads it back with ZXing. Both the
 * text and the secret recovered from it must survive the round trip.
 */
package com.pelnono.chat

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockQrTest {
    @Test
    fun theAppLockQrDecodesBackToItsOtpauthText() {
        val secret = AppLock.newSecret()
        val otpauth = AppLock.otpauth(secret)
        // As the lock screen makes it (LockScreens.kt).
        val qr = BarcodeEncoder().encodeBitmap(otpauth, BarcodeFormat.QR_CODE, 600, 600)
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))))
        assertEquals(otpauth, read.text)
        assertArrayEquals(secret, AppLock.secretFrom(read.text))
    }
}

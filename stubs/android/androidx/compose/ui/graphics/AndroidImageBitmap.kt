@file:JvmName("StubAndroidImageBitmapKt")

package androidx.compose.ui.graphics

import org.jetbrains.skia.Bitmap as SkiaBitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Stand-ins for the Android-only Bitmap.asImageBitmap() and ImageBitmap.asAndroidBitmap(): they copy
 * the pixels (ARGB, unpremultiplied) between android.graphics.Bitmap and a Skia bitmap. Unlike Android
 * each is a snapshot: later changes to one are not seen in the other.
 */
fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val w = width
    val h = height
    val argb = IntArray(w * h)
    getPixels(argb, 0, w, 0, 0, w, h)
    val bgra = ByteArray(w * h * 4)
    for (i in argb.indices) {
        val p = argb[i]
        bgra[i * 4] = (p and 0xFF).toByte()
        bgra[i * 4 + 1] = ((p shr 8) and 0xFF).toByte()
        bgra[i * 4 + 2] = ((p shr 16) and 0xFF).toByte()
        bgra[i * 4 + 3] = ((p ushr 24) and 0xFF).toByte()
    }
    val sk = SkiaBitmap()
    sk.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    sk.installPixels(bgra)
    sk.setImmutable()
    return sk.asComposeImageBitmap()
}

fun ImageBitmap.asAndroidBitmap(): android.graphics.Bitmap {
    val argb = IntArray(width * height)
    readPixels(argb)
    return android.graphics.Bitmap.createBitmap(argb, width, height, android.graphics.Bitmap.Config.ARGB_8888)
}

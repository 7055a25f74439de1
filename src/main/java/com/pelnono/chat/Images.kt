package com.pelnono.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Pictures as the chats keep them (base64 of the encoded file), and their ways in and out of the phone. */
object Images {
    /** The longest side a picture is sent with. */
    private const val MAX_SIDE = 2048

    fun toBase64(b: ImageBitmap): String = encode(b.asAndroidBitmap())

    /** Throws when [b64] is not a picture. */
    fun fromBase64(b64: String): Attachment {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Not a picture")
        return Attachment(b64, bmp.asImageBitmap())
    }

    /** The type, told from the file's first bytes. */
    fun mimeOf(b64: String): String = when {
        b64.startsWith("iVBOR") -> "image/png"
        b64.startsWith("R0lG") -> "image/gif"
        b64.startsWith("UklGR") -> "image/webp"
        else -> "image/jpeg"
    }

    /** A picture the user picked or took, made small enough to send. */
    fun load(ctx: Context, uri: Uri): Attachment {
        val read = { ctx.contentResolver.openInputStream(uri) ?: throw Exception("Couldn't open that picture") }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bmp = read().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw Exception("That isn't a picture Ember can read")
        val scale = MAX_SIDE.toFloat() / maxOf(bmp.width, bmp.height)
        val fitted = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
        return Attachment(encode(fitted), fitted.asImageBitmap())
    }

    private fun encode(bmp: Bitmap): String {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun extension(mime: String) = mime.substringAfter('/').replace("jpeg", "jpg")

    fun share(ctx: Context, b: ImageBitmap) = share(ctx, toBase64(b))

    fun share(ctx: Context, b64: String) {
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "ember-${System.currentTimeMillis()}.${extension(mimeOf(b64))}")
        file.writeBytes(Base64.decode(b64, Base64.DEFAULT))
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mimeOf(b64)).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun save(ctx: Context, b: ImageBitmap): Boolean = saveToDownloads(ctx, toBase64(b))

    fun saveToDownloads(ctx: Context, b64: String): Boolean = saveToDownloads(ctx, Base64.decode(b64, Base64.DEFAULT))

    /** Saves the picture file in Downloads; false when that failed. */
    fun saveToDownloads(ctx: Context, bytes: ByteArray): Boolean = runCatching {
        val mime = mimeOf(Base64.encodeToString(bytes.copyOf(minOf(bytes.size, 12)), Base64.NO_WRAP))
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "ember-${System.currentTimeMillis()}.${extension(mime)}")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        true
    }.getOrDefault(false)

    /** Saves the picture in the phone's gallery, in the album [album]; a failure is let go. */
    fun saveToGallery(ctx: Context, b64: String, album: String) { runCatching {
        val mime = mimeOf(b64)
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "ember-${System.currentTimeMillis()}.${extension(mime)}")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album)
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    } }

    /** Where the camera writes a new photo. */
    fun newCameraUri(ctx: Context): Uri {
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".files", File(dir, "photo-${System.currentTimeMillis()}.jpg"))
    }
}

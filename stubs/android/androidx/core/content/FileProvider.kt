package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Stand-in for androidx.core.content.FileProvider: shares files under the app's files, cache and
 * external files folders as content://<authority>/<root>/<path> and opens them for the receiver.
 * The roots are fixed here (the real one reads them from the provider's paths XML).
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(context!!, uri).extension) ?: "application/octet-stream"

    /**
     * This stub ignores the projection and always returns one row with both the display name and
     * the size, unlike the library's FileProvider, which returns only the columns the projection
     * asks for among those two.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (fileFor(context!!, uri).delete()) 1 else 0

    companion object {
        private fun roots(ctx: Context) = listOfNotNull("files" to ctx.filesDir, "cache" to ctx.cacheDir, ctx.getExternalFilesDir(null)?.let { "external" to it })

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, dir) in roots(context)) {
                val root = dir.canonicalPath
                if (path.startsWith("$root/")) {
                    return Uri.Builder().scheme("content").authority(authority).encodedPath(name)
                        .appendEncodedPath(Uri.encode(path.removePrefix("$root/"), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun fileFor(ctx: Context, uri: Uri): File {
            val parts = uri.pathSegments
            val dir = roots(ctx).firstOrNull { it.first == parts.firstOrNull() }?.second ?: throw IllegalArgumentException("Unknown root in $uri")
            val f = File(dir, parts.drop(1).joinToString("/")).canonicalFile
            require(f.path.startsWith(dir.canonicalPath + "/")) { "Outside its root: $uri" }
            return f
        }
    }
}

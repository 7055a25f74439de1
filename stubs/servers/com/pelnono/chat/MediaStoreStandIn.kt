package com.pelnono.chat

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/**
 * Stand-in for the phone's media store (authority "media") in tests, registered with
 * Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).
 * It keeps the rows it is given and their files (under the cache folder), adds what the real
 * store adds (_id, date_added, a relative_path closed with "/"), answers queries by one
 * "<column> = ?" selection, or none, in "<column> DESC|ASC" order, and deletes a row by its uri.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    private var nextId = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply {
            put(MediaColumns._ID, ++nextId)
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            getAsString(MediaColumns.RELATIVE_PATH)?.let { put(MediaColumns.RELATIVE_PATH, it.trimEnd('/') + "/") }
        }
        rows += v
        return ContentUris.withAppendedId(uri, nextId)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        var hits = rows.filter { it.matches(uri) }
        if (selection != null) {
            val column = selection.removeSuffix(" = ?").also { require(it != selection && " " !in it) { "Unsupported selection: $selection" } }
            hits = hits.filter { it.getAsString(column) == args!![0] }
        }
        if (sort != null) {
            val column = sort.substringBefore(' ')
            hits = hits.sortedBy { it.getAsLong(column) }.let { if (sort.endsWith(" DESC")) it.reversed() else it }
        }
        val columns = projection ?: hits.firstOrNull()?.keySet()?.toTypedArray() ?: arrayOf(MediaColumns._ID)
        return MatrixCursor(columns).apply { hits.forEach { r -> addRow(columns.map { r.get(it) }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        require(rows.any { it.matches(uri) }) { "No such picture: $uri" }
        val file = File(context!!.cacheDir, "media-store/${ContentUris.parseId(uri)}").apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows.firstOrNull { it.matches(uri) }?.getAsString(MediaColumns.MIME_TYPE)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.removeAll { it.matches(uri) }) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    /** A uri without an id names every row. */
    private fun ContentValues.matches(uri: Uri) =
        uri.lastPathSegment?.toLongOrNull().let { it == null || it == getAsLong(MediaColumns._ID) }
}

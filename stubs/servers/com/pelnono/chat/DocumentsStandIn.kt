package com.pelnono.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Stand-in for the phone's shared-storage documents (authority "com.android.externalstorage.documents")
 * in tests, registered with Robolectric.setupContentProvider. A document id "primary:<folder>/<path>"
 * is that path in the shared folder (Environment.getExternalStoragePublicDirectory); through a
 * picked folder's tree uri it lists a folder's children (id and name) and opens a file.
 */
class DocumentsStandIn : ContentProvider() {
    private fun file(uri: Uri): File {
        val path = DocumentsContract.getDocumentId(uri).substringAfter(':')
        return File(Environment.getExternalStoragePublicDirectory(path.substringBefore('/')), path.substringAfter('/', ""))
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val parent = DocumentsContract.getDocumentId(uri)
        val rows = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
        file(uri).listFiles()?.forEach { rows.addRow(arrayOf("$parent/${it.name}", it.name)) }
        return rows
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/*
 * Checks TypedCall's handling of typed call requests under Robolectric. A fake contacts cursor
 * supplies one WhatsApp call row, and the tests send text through take. They then check the query
 * arguments, the offered names, the dial intent and the saved choice. The second case denies
 * contacts access first and expects take to set needsContacts with nothing offered. After access
 * is granted, allowed runs the lookup.
 */
package com.pelnono.chat

import android.Manifest
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor

@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
@Suppress("DEPRECATION") // BaseCursor is how Robolectric's content resolver hands out rows
class TypedCallTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Book.setQuery fills this with the selection arguments of the last contacts query, so the
     * tests can see what was looked up.
     */
    private var asked: List<String> = emptyList()

    /** The contact book's WhatsApp call rows, as Robolectric's content resolver hands them out. */
    private inner class Book : BaseCursor() {
        val rows = MatrixCursor(arrayOf(Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.STARRED)).apply { addRow(arrayOf<Any>(41L, 4L, "Tom Jones", 0)) }
        // The !! makes a query without selection arguments fail the test.
        override fun setQuery(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) { asked = selectionArgs!!.toList() }
        override fun moveToNext() = rows.moveToNext()
        override fun getLong(i: Int) = rows.getLong(i)
        override fun getString(i: Int): String = rows.getString(i)
        override fun getInt(i: Int) = rows.getInt(i)
        override fun close() = rows.close()
    }

    @Before fun contacts() = shadowOf(app.contentResolver).setCursor(Data.CONTENT_URI, Book())

    @After fun close() = TypedCall.close()

    @Test fun aTypedCallFindsTheContactAndDials() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Text with no call request is not taken.
        assertFalse(TypedCall.take(app, "what's the weather like"))
        assertTrue(TypedCall.take(app, "Call Tom on WhatsApp"))
        // The first argument is WhatsApp's voice-call MIME type; the second wraps the typed name
        // in SQL LIKE wildcards.
        assertEquals(listOf("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", "%Tom%"), asked)
        assertEquals(listOf("Tom Jones"), TypedCall.offer.map { it.name })
        TypedCall.call(app)
        val dialled = shadowOf(app).nextStartedActivity
        // 41 is the row's Data._ID, so the dial intent points at that data row.
        assertEquals(Uri.parse("content://com.android.contacts/data/41"), dialled.data)
        assertEquals("com.whatsapp", dialled.`package`)
        // 4 is the row's CONTACT_ID; the -1 default makes a missing preference fail the check.
        assertEquals(4L, app.getSharedPreferences("ember_calls", 0).getLong("chose_tom", -1))
    }

    @Test fun withoutContactsAccessItAsksThenLooksTheNameUp() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        assertTrue(TypedCall.take(app, "ring Tom"))
        assertTrue(TypedCall.needsContacts)
        assertTrue(TypedCall.offer.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        TypedCall.allowed(app)
        assertEquals(listOf("Tom Jones"), TypedCall.offer.map { it.name })
    }
}

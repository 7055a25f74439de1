package com.pelnono.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Starts a WhatsApp call for a spoken request: finds the contact's WhatsApp
 * call row in the contacts provider and asks WhatsApp to open it.
 */
object WhatsAppCall {

    private const val VOIP =
        "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"

    // WhatsApp and WhatsApp Business; the first one that accepts the intent is used.
    private val PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * The lazy name group leaves a trailing "on WhatsApp" and end punctuation outside the name, so
     * "Could you call Tom on WhatsApp?" gives "Tom".
     */
    private val ASK = Regex(
        "^\\s*(?:please\\s+)?" +
            // Optional "can/could/will you", then the verb, the name, and an
            // optional trailing "on WhatsApp".
            "(?:(?:can|could|will) you\\s+)?" +
            "(?:(?:make a\\s+)?(?:whatsapp\\s+)?(?:call|ring)|whatsapp)" +
            "\\s+(.+?)" +
            "(?:\\s+(?:on|using|with|via)\\s+whatsapp)?" +
            "\\s*[.!?]?\\s*$",
        RegexOption.IGNORE_CASE
    )

    /** Who they asked for, or null if it isn't a WhatsApp call request. */
    fun nameIn(said: String): String? {
        val name = ASK.matchEntire(said)?.groupValues?.get(1)?.trim().orEmpty()
        // A match with more than four words is not taken as a name, and neither is an empty one.
        return name.takeIf { it.isNotEmpty() && it.split("\\s+".toRegex()).size <= 4 }
    }

    class Person(val contactId: Long, val dataId: Long, val name: String)

    sealed class Result {
        object NeedsPermission : Result()
        class Say(val words: String) : Result()
        class Found(val person: Person) : Result()
        class Choices(val people: List<Person>) : Result()
    }

    /**
     * Resolve the name against phone-book contacts that HAVE a WhatsApp call
     * row — "Tom" should find Tom, not everyone whose number we happen to hold.
     */
    fun find(ctx: Context, name: String): Result {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return Result.NeedsPermission

        class Row(val dataId: Long, val contactId: Long, val name: String, val starred: Boolean)

        val rows = mutableListOf<Row>()
        // If the query throws, rows stays empty and the reply is that the contact was not found.
        runCatching {
            val cr = ctx.contentResolver
            cr.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.STARRED
                ),
                "${ContactsContract.Data.MIMETYPE} = ? AND " +
                    "${ContactsContract.Data.DISPLAY_NAME} LIKE ?",
                arrayOf(VOIP, "%" + name.replace("%", "") + "%"),
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    rows.add(
                        Row(
                            c.getLong(0), c.getLong(1), c.getString(2).orEmpty(),
                            c.getInt(3) == 1
                        )
                    )
                }
            }
        }
        // A contact can have more than one WhatsApp call row; only the first row found for each
        // contact is kept.
        val fits = rows.distinctBy { it.contactId }
        if (fits.isEmpty()) {
            return Result.Say("I couldn't find $name on WhatsApp in your contacts.")
        }
        // Call memory: how many calls have been placed, and how many calls
        // back a previous call still counts as recent.
        val mem = ctx.getSharedPreferences("ember_calls", Context.MODE_PRIVATE)
        val made = mem.getInt("calls_made", 0)
        val limit = staleAfter(mem)

        // Chat ranks, only when WhatsApp chat watching is on. A long watched
        // chat list widens the rank cut-off from 20 to 50.
        val chats = if (ProviderSettings(ctx).whatsappChats)
            ctx.getSharedPreferences("ember_chats", Context.MODE_PRIVATE) else null
        val chatLimit = if ((chats?.getInt("list_size", 0) ?: 0) >= 80) 50 else 20

        // Whether the contact's full name, or one word of it, is exactly what was said.
        val heard = { r: Row ->
            r.name.equals(name, ignoreCase = true) ||
                r.name.split(" ").any { it.equals(name, ignoreCase = true) }
        }

        // The contact last called for this exact name, if any.
        val chosen = mem.getLong("chose_" + name.lowercase(), -1L)
        // Calls made since this contact was last called: with 30 made and "at_" at 25, the age is
        // 5. A missing "at_" (-1) gives null.
        fun callAge(r: Row): Int? = mem.getInt("at_" + r.contactId, -1).takeIf { it >= 0 }
            ?.let { made - it }

        val ordered = fits
            // Recent by chat rank or call memory first, unknown next, stale last.
            .sortedWith(
                compareBy<Row> {
                    // A chat rank, when present, decides recency on its own; call memory is used
                    // only for contacts with no rank.
                    val r = chats?.getInt("rank_" + WhatsAppWatcher.key(it.name), -1)?.takeIf { x -> x >= 0 }
                    when {
                        // Ranks below the cut-off count as recent (0), the rest as stale (2).
                        // Contacts with no rank and no call memory sit between them (1).
                        r != null -> if (r < chatLimit) 0 else 2
                        else -> {
                            val age = callAge(it)
                            when {
                                age == null -> 1
                                age <= limit -> 0
                                else -> 2
                            }
                        }
                    }
                }
                // Used before, by exactly the name they just gave.
                .then(compareByDescending<Row> { it.contactId == chosen })
                // Then an exact name match over a partial one.
                .then(compareByDescending<Row> { heard(it) })
                // Then lower chat rank, or fewer calls since the last call to them.
                .then(compareBy<Row> { chats?.getInt("rank_" + WhatsAppWatcher.key(it.name), -1)?.takeIf { x -> x >= 0 } ?: callAge(it) ?: 0 })
                // Then starred contacts.
                .then(compareByDescending<Row> { it.starred })
                // Then those declined less often.
                .then(compareBy<Row> { mem.getInt("no_" + it.contactId, 0) })
                .then(compareBy<Row> { it.name.lowercase() })
            )
            .map { Person(it.contactId, it.dataId, it.name) }

        // One match is used directly; several are offered as choices.
        return when {
            // There is always at least one entry here, because an empty match list has already
            // returned.
            ordered.size == 1 -> Result.Found(ordered[0])
            else -> Result.Choices(ordered)
        }
    }

    /**
     * With at least this many calls in the past month, a contact counts as
     * recently called within the last 50 calls instead of the last 20.
     */
    private const val SOCIAL_CALLS_IN_A_MONTH = 10

    private fun staleAfter(mem: SharedPreferences): Int {
        // 30 days in milliseconds, 2,592,000,000.
        val since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        // An unset value splits to one empty piece, which reads as 0 and is never counted.
        val lately = (mem.getString("stamps", "") ?: "").split(",")
            .count { (it.toLongOrNull() ?: 0L) > since }
        val recent = lately >= SOCIAL_CALLS_IN_A_MONTH
        return if (recent) 50 else 20
    }

    /**
     * Counts a declined suggestion of this person; more declines sort them
     * later among otherwise equal matches.
     */
    fun declined(ctx: Context, who: Person) {
        val mem = ctx.getSharedPreferences("ember_calls", Context.MODE_PRIVATE)
        mem.edit().putInt("no_" + who.contactId, mem.getInt("no_" + who.contactId, 0) + 1).apply()
    }

    /**
     * Place the call. Returns true if one of the WhatsApp apps accepted the
     * intent, false otherwise.
     */
    fun start(ctx: Context, who: Person, asked: String): Boolean {
        // This uses the data row id, not the contact id, so WhatsApp opens that exact call row.
        val uri = Uri.parse("content://com.android.contacts/data/${who.dataId}")
        // The second package is tried only if starting the first one throws.
        val started = PACKAGES.any { pkg ->
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, VOIP)
                        .setPackage(pkg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
        }
        if (started) {
            // Remember the call: the running count, this contact's last call,
            // a timestamp (last 60 kept), who this name meant, and reset their declines.
            val mem = ctx.getSharedPreferences("ember_calls", Context.MODE_PRIVATE)
            // "at_" stores this running count, so a contact called just now has a call age of 0.
            val made = mem.getInt("calls_made", 0) + 1
            val now = System.currentTimeMillis()
            // Blank pieces are dropped because an unset value splits to one empty string. takeLast
            // keeps the newest 60.
            val stamps = ((mem.getString("stamps", "") ?: "").split(",")
                .filter { it.isNotBlank() } + now.toString()).takeLast(60)
            // The "chose_" key must be built the same way find() builds it, from the lowercased
            // name, or the remembered choice is never found.
            mem.edit().putInt("calls_made", made)
                .putInt("at_" + who.contactId, made)
                .putString("stamps", stamps.joinToString(","))
                .putLong("chose_" + asked.lowercase(), who.contactId)
                .putInt("no_" + who.contactId, 0)
                .apply()
        }
        return started
    }
}

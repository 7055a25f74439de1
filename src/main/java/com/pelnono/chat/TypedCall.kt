package com.pelnono.chat

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Calling somebody by a typed name. A match is never dialled on its own; it is offered
 * first and only called once confirmed.
 */
object TypedCall {
    /** Whether call-by-name is enabled. */
    val open = mutableStateOf(false)
    /** The matches being offered, the one on screen now, and the plain note, if any. */
    val offer = mutableStateListOf<WhatsAppCall.Person>()
    var at by mutableIntStateOf(0)
    var note by mutableStateOf("")

    /** Whether contacts access must be asked for before looking up. */
    var needsContacts by mutableStateOf(false)

    /** The name as typed, looked up again once contacts are allowed. */
    private var asked = ""

    /** A typed "call <name>" is answered here and never sent on to a model. */
    fun take(ctx: Context, text: String): Boolean {
        val name = WhatsAppCall.nameIn(text) ?: return false
        open.value = true
        answer(name)
        return true
    }

    /** Looks up the typed name and offers the matches, or leaves a note. */
    fun answer(typed: String) {
        // Blank or whitespace-only input returns here before anything is cleared, so any offer or
        // note already on screen stays.
        val target = typed.trim()
        if (target.isEmpty()) return
        asked = target
        // Earlier results are cleared first, so after this call at most one of offer, note and
        // needsContacts is set.
        offer.clear()
        note = ""
        needsContacts = false
        when {
            // With call-by-name off, the cleared state means no dialog is shown.
            !open.value -> Unit
            // A busy link is reported before contacts access is checked, so no permission prompt
            // appears while the link is busy.
            !Radio.busFree -> note = "The device link is busy — try again in a moment."
            Permissions.needed(ContactsAccess.perm) -> needsContacts = true
            else -> {
                offer += ContactsAccess.contacts(target)
                if (offer.isEmpty()) {
                    note = "Nobody in the contacts answers to \"$target\"."
                }
            }
        }
    }

    /** Contacts access was granted; look up again. */
    fun allowed(ctx: Context) {
        needsContacts = false
        answer(asked)
    }

    /** Contacts access was refused. */
    fun denied() {
        needsContacts = false
        note = "Contacts were not allowed — nobody to read the names from."
    }

    /** Call the offer on screen. */
    fun call(ctx: Context) {
        // getOrNull skips dialling when at is past the end, and close() runs either way.
        offer.getOrNull(at)?.let { WhatsAppCall.start(ctx, it, asked) }
        close()
    }

    /** Move to the next match, or give the answer up when there is no next. */
    fun notThisOne(ctx: Context) {
        // On the last match this gives up and clears everything rather than wrapping back to the
        // first.
        if (at + 1 < offer.size) at += 1 else close()
    }

    fun close() {
        offer.clear()
        // Resetting to 0 makes the next offer start at its first match.
        at = 0
        note = ""
        needsContacts = false
    }
}

/** The dialog for typed calls: the match on offer, the contacts prompt, or the note. */
@Composable
fun TypedCallDialog() {
    val ctx = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) TypedCall.allowed(ctx) else TypedCall.close()
    }
    // Only one dialog shows at a time, in this order: a match, then the contacts prompt, then the
    // note. The returns keep the later ones hidden.
    TypedCall.offer.getOrNull(TypedCall.at)?.let { who ->
        AlertDialog(
            onDismissRequest = TypedCall::close,
            confirmButton = { TextButton({ TypedCall.call(ctx) }) { Text(tr("Call")) } },
            dismissButton = {
                if (TypedCall.offer.size > 1)
                    TextButton({ TypedCall.notThisOne(ctx) }) { Text(tr("Another")) }
                else
                    TextButton(TypedCall::close) { Text(tr("Cancel")) }
            },
            title = {
                Text(if (TypedCall.offer.size == 1) tr("Call %s on WhatsApp?").format(who.name)
                     else tr("Do you mean %s?").format(who.name))
            },
        )
        return
    }
    if (TypedCall.needsContacts) {
        AlertDialog(
            onDismissRequest = TypedCall::close,
            confirmButton = { TextButton({ ask.launch(ContactsAccess.perm) }) { Text(tr("Allow")) } },
            dismissButton = { TextButton(TypedCall::denied) { Text(tr("Not now")) } },
            text = {
                Text(tr("To dial somebody by name, the phone reads the contact book and goes no further than that — nothing is uploaded anywhere, and there is no wild guess. Without it there is simply nobody to look up."))
            },
        )
        return
    }
    // The note, when there is one.
    if (TypedCall.note.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = TypedCall::close,
            confirmButton = { TextButton(TypedCall::close) { Text(tr("OK")) } },
            text = { Text(TypedCall.note) },
        )
    }
}

package com.pelnono.chat

import android.Manifest

/** The contact book, for calls by name: who answers to a name, best match first. */
object ContactsAccess {
    const val perm = Manifest.permission.READ_CONTACTS

    fun contacts(name: String): List<WhatsAppCall.Person> = when (val r = WhatsAppCall.find(EmberApp.context, name)) {
        is WhatsAppCall.Result.Found -> listOf(r.person)
        is WhatsAppCall.Result.Choices -> r.people
        else -> emptyList()
    }
}

package com.pelnono.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat

/** The contact book, read for typed calls: the people with a WhatsApp call row who answer to a name. */
object ContactsAccess {
    const val perm = Manifest.permission.READ_CONTACTS

    fun contacts(name: String): List<WhatsAppCall.Person> = when (val r = WhatsAppCall.find(EmberApp.context, name)) {
        is WhatsAppCall.Result.Found -> listOf(r.person)
        is WhatsAppCall.Result.Choices -> r.people
        else -> emptyList()
    }
}

/** Whether a runtime permission still has to be asked for. */
object Permissions {
    fun needed(perm: String): Boolean =
        ContextCompat.checkSelfPermission(EmberApp.context, perm) != PackageManager.PERMISSION_GRANTED
}

/** The phone's audio link: free unless a call (phone or internet) is holding it. */
object Radio {
    val busFree: Boolean
        get() = EmberApp.context.getSystemService(Context.AUDIO_SERVICE).let { it as? AudioManager }?.mode
            .let { it == null || it == AudioManager.MODE_NORMAL }
}

package com.pelnono.chat

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {
    /** Whether [perm] still has to be asked for. */
    fun needed(perm: String): Boolean =
        ContextCompat.checkSelfPermission(EmberApp.context, perm) != PackageManager.PERMISSION_GRANTED
}

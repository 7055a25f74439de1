package androidx.core.content

import android.content.Context

/** Stand-in for androidx.core.content.ContextCompat (the members the app calls). */
object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
}

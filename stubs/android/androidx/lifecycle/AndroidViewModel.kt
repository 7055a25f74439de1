package androidx.lifecycle

import android.app.Application

/** Stand-in for androidx.lifecycle.AndroidViewModel (Android-only; ViewModel itself comes from the desktop jar). */
open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    open fun <T : Application> getApplication(): T = application as T
}

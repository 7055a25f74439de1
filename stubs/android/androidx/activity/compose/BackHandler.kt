/*
 * Routes back presses to onBack; without a ComponentActivity it does nothing, where androidx
 * throws for a missing dispatcher owner.
 */
@file:JvmName("StubBackHandlerKt")

package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Stand-in for androidx.activity.compose.BackHandler: while composed and [enabled], the activity's back press calls [onBack]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current.componentActivity()
    val current = rememberUpdatedState(onBack)
    val on = rememberUpdatedState(enabled)
    DisposableEffect(activity) {
        val handler = { if (on.value) { current.value(); true } else false }
        activity?.backHandlers?.add(handler)
        onDispose { activity?.backHandlers?.remove(handler) }
    }
}

internal fun Context.componentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext?.componentActivity()
    else -> null
}

@file:JvmName("StubComponentActivityKt")

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Stand-in for androidx.activity.compose.setContent: there is no Android View to compose into, so it
 * keeps [content] on the activity ([ComponentActivity.composeContent]) with LocalContext,
 * LocalConfiguration and LocalLifecycleOwner provided as a ComposeView would; whoever hosts the
 * activity (a test, the start) shows it with Compose desktop.
 */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalConfiguration provides activity.resources.configuration,
            LocalLifecycleOwner provides activity,
        ) { content() }
    }
}

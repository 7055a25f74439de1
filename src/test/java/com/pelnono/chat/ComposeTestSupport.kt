package com.pelnono.chat

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.IdlingResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The content the activity handed to setContent (the stub provides LocalContext and friends). */
fun ComponentActivity.shownContent(): @Composable () -> Unit =
    checkNotNull(composeContent) { "${javaClass.simpleName} did not call setContent" }

/** Lets Compose's waitForIdle() also drain Robolectric's paused main looper (Dispatchers.Main, Handler posts). */
object MainLooperIdlingResource : IdlingResource {
    override val isIdleNow: Boolean
        get() {
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) return true
            looper.idle()
            return false
        }
}

/** Advances Robolectric's clock (SystemClock, Handler.postDelayed, delay() on Dispatchers.Main). */
fun idleMainLooperFor(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** The chats here are answered by the custom server [api]'s model "stand-in". */
fun answeredBy(api: ApiServer) = ProviderSettings(RuntimeEnvironment.getApplication()).apply {
    customUrl = api.url
    setModels(Provider.CUSTOM, listOf("stand-in"))
    active = Provider.CUSTOM
    activeModel = "stand-in"
}

/** Runs the main looper (where background work reports back) until [ok] holds, for at most ten seconds. */
fun untilOnMainLooper(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

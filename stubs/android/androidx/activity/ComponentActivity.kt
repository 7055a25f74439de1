package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Stand-in for androidx.activity.ComponentActivity (its AAR is not on Maven Central).
 * A plain android.app.Activity that is also a LifecycleOwner and ViewModelStoreOwner, keeps what
 * setContent { } was handed (a test or the start shows it with Compose), hands activity results and
 * permission answers to the launchers that asked for them, and the back press to the last BackHandler.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // createUnsafe: no main-thread check (the checked registry deadlocks when Compose's test thread asks).
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    private val store = ViewModelStore()

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = store

    /** The content last passed to [androidx.activity.compose.setContent], with the Android locals provided; null before. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    private var nextRequest = 0x100
    private val waiting = HashMap<Int, (Int, Intent?) -> Unit>()
    internal val backHandlers = ArrayList<() -> Boolean>()

    /** Keeps [onResult] for the answer to the request it returns. */
    internal fun register(onResult: (Int, Intent?) -> Unit): Int = (nextRequest++).also { waiting[it] = onResult }

    internal fun unregister(request: Int) { waiting.remove(request) }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        waiting[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val answer = Intent().putExtra(PERMISSIONS, permissions).putExtra(GRANT_RESULTS, grantResults)
        waiting[requestCode]?.invoke(RESULT_OK, answer)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backHandlers.asReversed().none { it() }) @Suppress("DEPRECATION") super.onBackPressed()
    }

    internal companion object {
        const val PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }
}

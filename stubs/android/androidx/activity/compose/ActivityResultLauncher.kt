@file:JvmName("StubActivityResultLauncherKt")

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.activity.compose's launcher: [launch] starts the contract's intent for a result
 * (or asks for permissions, or starts an IntentSender) on the hosting ComponentActivity, and the
 * activity's answer comes back through the contract's parseResult to the callback.
 */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity?,
    private val contractNow: () -> ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    private var request = -1

    @Suppress("UNCHECKED_CAST")
    fun launch(input: I) {
        val a = activity ?: throw IllegalStateException("No activity to launch from")
        val contract = contractNow()
        if (request < 0) request = a.register { code, data -> onResult(contractNow().parseResult(code, data)) }
        @Suppress("DEPRECATION")
        when (contract) {
            is ActivityResultContracts.RequestPermission -> a.requestPermissions(arrayOf(input as String), request)
            is ActivityResultContracts.RequestMultiplePermissions -> a.requestPermissions(input as Array<String>, request)
            is ActivityResultContracts.StartIntentSenderForResult -> (input as IntentSenderRequest).let {
                a.startIntentSenderForResult(it.intentSender, request, it.fillInIntent, it.flagsMask, it.flagsValues, 0)
            }
            else -> a.startActivityForResult(contract.createIntent(a, input), request)
        }
    }

    internal fun dispose() { if (request >= 0) activity?.unregister(request) }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current.componentActivity()
    // One registration for the composable's life, as androidx keeps: the latest contract and callback are read when used.
    val current = rememberUpdatedState(onResult)
    val currentContract = rememberUpdatedState(contract)
    val launcher = remember(activity) { ManagedActivityResultLauncher(activity, { currentContract.value }) { current.value(it) } }
    DisposableEffect(launcher) { onDispose { launcher.dispose() } }
    return launcher
}

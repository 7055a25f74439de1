package com.pelnono.chat

import android.app.Application
import kotlinx.coroutines.flow.FlowCollector

/** Observes Kokoro install state and turns Kokoro on once it is installed. */
private class KokoroInstallCollector(private val vm: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted value is ignored, and the useKokoro check stops later emissions from
        // toggling again.
        if (KokoroVoice.isInstalled(vm.getApplication<Application>()) && !vm.useKokoro) {
            vm.toggleKokoro(true)
        }
    }
}

/** One step of the install watch started by [ChatViewModel.installKokoro]. */
internal suspend fun ChatViewModel.syncKokoro() = KokoroInstallCollector(this).emit(VoiceInstall.changed)

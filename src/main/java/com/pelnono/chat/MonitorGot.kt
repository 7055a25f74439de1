package com.pelnono.chat

// Loads the monitor snapshot for [pc] using the view model's current settings.
internal suspend fun monitorGot(vm: ChatViewModel, pc: ProviderSettings.SavedPc): PcMonitor? =
    fetchMonitor(vm.settings, pc)

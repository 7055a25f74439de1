package com.pelnono.chat

/**
 * The verify round-trip's completion: a granted token is stored, the
 * desktop model list is refreshed and the PC learned; a failure becomes the status line.
 */
fun ChatViewModel.verifyDesktopPairing(result: Result<String>) {
    result.onSuccess { token ->
        settings.desktopDeviceToken = token
        desktopPairStatus = tr(if (thisKind() == "tablet")
            "This tablet is verified." else "This phone is verified.")
        refreshModels(Provider.DESKTOP, true)
        learnActivePc()
    }.onFailure {
        // An exception without a message gets a fixed text, so the status line always changes.
        desktopPairStatus = it.message ?: "Couldn't verify"
    }
}

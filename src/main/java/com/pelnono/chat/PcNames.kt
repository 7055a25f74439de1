package com.pelnono.chat

/** Friendly names for PCs, keyed by their address, so they can be shown
 *  instead of the raw link address. */
object PcNames {
    @Volatile var byUrl: Map<String, String> = emptyMap()
}

package com.pelnono.chat

/** How the phone reaches the PC, as learnt on the current network and PC. */
object LanRoute {
    /** The network or the PC changed: what was learnt about the link no longer holds. */
    fun forget() = PcLink.reset()
}

package com.pelnono.chat

/** Resolve the paired bridge key for a desktop route's PC. */
private class DesktopRouteKeyFor(private val settings: ProviderSettings) : (String) -> String? {
    /**
     * Returns whatever keyForPc gives for this PC, including null, unchanged.
     */
    override fun invoke(pc: String): String? = settings.keyForPc(pc)
}

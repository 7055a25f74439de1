package com.pelnono.chat

/** Looks up a PC's paired bridge key, for the Claude limits poll. */
internal class ClaudeLimitsKeyFor(private val settings: ProviderSettings) : (String) -> String? {
    /**
     * Named so it can be passed wherever a (String) -> String? is expected.
     */
    override fun invoke(pc: String): String? = settings.keyForPc(pc)
}

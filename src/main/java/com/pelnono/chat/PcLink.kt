package com.pelnono.chat

// The one place that asks the current desktop whether it answers.
//
// "Lost" is two misses in a row, never one: a single slow or refused ping
// happens on a healthy link (a desktop asleep, a radio blip). Only a reply
// passed to answered() sets the trip time - a failed probe keeps the last
// reading.
object PcLink {
    private const val PING_BAD_MS = 3000
    private val roundTripState = androidx.compose.runtime.mutableLongStateOf(0L)
    /** Round trip of the last reply, 0 until one has ever come back. */
    var roundTrip: Long
        get() = roundTripState.longValue
        private set(value) { roundTripState.longValue = value }
    private var bad = 0
    private val lostState = androidx.compose.runtime.mutableStateOf(false)
    /** Two misses in a row - see the header. */
    var lost: Boolean
        get() = lostState.value
        private set(value) { lostState.value = value }

    val slow: Boolean
        get() = lost

    fun answered(ms: Long) { roundTrip = ms; lost = false; bad = 0 }
    fun missed() { lost = ++bad >= 2 }
    fun reset() { roundTrip = 0; lost = false; bad = 0 }

    fun ping(s: ProviderSettings) {
        val t0 = System.currentTimeMillis()
        val reached = runCatching {
            val c = (java.net.URL(s.desktopBase()).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = PING_BAD_MS; readTimeout = PING_BAD_MS; emberDevice(s)
            }
            val code = c.responseCode
            // Close the response stream so the socket isn't left open.
            runCatching { c.inputStream.close() }
            code in 200..499
        }.getOrDefault(false) &&
            System.currentTimeMillis() - t0 <= PING_BAD_MS
        bad = if (reached) 0 else bad + 1
        lost = bad >= 2
    }
}

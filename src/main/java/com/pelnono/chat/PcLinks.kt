package com.pelnono.chat

// EmberCode's pairing ids and home-network addresses, as pure rules a test can
// hold down.
object PcLinks {
    private val pcId = Regex("^[a-z0-9]{6,32}$")

    /** True when [s] is a bare PC id rather than a URL. */
    fun isPcId(s: String): Boolean = pcId.matches(s)

    // RFC1918 + RFC6598 CGNAT: literal IPs only, never a hostname.
    private val homeAddress = Regex(
        "^http://(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(:\\d{1,5})?/v1$")

    /** True when [url] is a host that is only meaningful on this home network. */
    fun isHomeAddress(url: String): Boolean {
        val m = homeAddress.matchEntire(url) ?: return false
        val (a, b, c, d) = m.destructured.toList().take(4).map { it.toIntOrNull() ?: 999 }
        if (listOf(a, b, c, d).any { it > 255 }) return false
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
               (a == 100 && b in 64..127)
    }

    // EmberCode models read `@<pc>/<model>`. A plain model id has no PC.
    /** The PC alias in [model], or null when [model] does not start with `@`
     *  or [keyOf] gives a blank key for that alias. */
    fun pcOfModel(model: String, keyOf: (String) -> String): String? {
        val pc = model.removePrefix("@").substringBefore('/')
        return pc.takeIf { model.startsWith("@") && !keyOf(it).isBlank() }
    }
}

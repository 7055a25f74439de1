// Test harness for the fixed https addresses in the app's code: `map(host, port)` sends every https
// request for that host to a stand-in server on loopback (plain http, same path and query), without
// touching the app's URLs. Any other https host fails, so no test reaches the internet. The mapping
// lives in system properties, because the URL handler factory is set once per JVM while each
// Robolectric sandbox has its own copy of this class.
package com.pelnono.chat

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LoopbackHosts {
    fun map(host: String, port: Int) {
        System.setProperty("loopback.$host", port.toString())
        synchronized(System::class.java) {
            if (System.getProperty("loopback.installed") != null) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val port = System.getProperty("loopback.${u.host}")?.toInt()
                            ?: throw IOException("no internet in tests: ${u.host}")
                        return URL("http", "127.0.0.1", port, u.file).openConnection()
                    }
                }
            }
            System.setProperty("loopback.installed", "1")
        }
    }
}

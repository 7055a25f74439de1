package com.pelnono.chat

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Test harness, not a stand-in: sends requests for the app's fixed https hosts (updates.example, ...)
 * to a loopback stand-in server as plain http, so the app keeps its URLs. An https host with no route
 * fails, so no test reaches the internet; http (loopback servers the tests point settings at) is left alone.
 * URL's handler factory can be set once per JVM, so the routes live in one map kept in the system
 * properties, shared by every Robolectric sandbox.
 */
object HostRoutes {
    @Suppress("UNCHECKED_CAST")
    private val routes: MutableMap<String, Int> = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("ember.test.routes") {
            ConcurrentHashMap<String, Int>().also { map ->
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Loopback(map) else null }
            }
        } as MutableMap<String, Int>
    }

    /** Requests for https://[host]/… go to http://127.0.0.1:[port]/…. */
    fun route(host: String, port: Int) { routes[host] = port }

    fun drop(host: String) { routes.remove(host) }

    private class Loopback(val map: Map<String, Int>) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = map[u.host] ?: throw IOException("No loopback route for ${u.host} in tests")
            return URL("http", "127.0.0.1", port, u.file).openConnection()
        }
    }
}

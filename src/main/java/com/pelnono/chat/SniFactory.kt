/*
 * Wraps the default HTTPS socket factory so every SSL socket it returns names the configured host
 * as its only SNI server name, while cipher-suite queries pass straight through.
 */
package com.pelnono.chat

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** SSLSocketFactory that names the configured host in the TLS SNI handshake.
 *  Everything else delegates to the default factory. */
internal class SniFactory(private val host: String) : SSLSocketFactory() {
    private val base = HttpsURLConnection.getDefaultSSLSocketFactory()
    private fun named(s: Socket): Socket {
        if (s is SSLSocket) {
            // The parameters come back as a copy, so they must be set again for the server name to
            // apply.
            val p = s.sslParameters
            p.serverNames = listOf(SNIHostName(host))
            s.sslParameters = p
        }
        return s
    }
    override fun getDefaultCipherSuites() = base.defaultCipherSuites
    override fun getSupportedCipherSuites() = base.supportedCipherSuites
    /**
     * Layering over an existing socket starts TLS for the configured host, ignoring the caller's
     * h.
     */
    override fun createSocket(s: Socket, h: String, p: Int, a: Boolean) = named(base.createSocket(s, host, p, a))
    override fun createSocket(h: String, p: Int) = named(base.createSocket(h, p))
    override fun createSocket(h: String, p: Int, la: InetAddress, lp: Int) = named(base.createSocket(h, p, la, lp))
    override fun createSocket(h: InetAddress, p: Int) = named(base.createSocket(h, p))
    override fun createSocket(h: InetAddress, p: Int, la: InetAddress, lp: Int) = named(base.createSocket(h, p, la, lp))
}

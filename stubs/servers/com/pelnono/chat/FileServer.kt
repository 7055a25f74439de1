// Stand-in for the hosts the app downloads files from (release downloads on github.com, model
// files on huggingface.co): a loopback HTTP server that serves the files under a folder by their
// path, with Range requests answered 206 from the asked offset, as those hosts do. It sends in
// small pieces with a pause between them (pauseMs), so a test can see the progress and cancel half
// way.
package com.pelnono.chat

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FileServer(private val root: File, private val pauseMs: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port
    /** The Range headers asked for, one entry per request ("" when none). */
    val ranges = java.util.Collections.synchronizedList(mutableListOf<String>())

    init {
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path.trimStart('/'))
            val range = ex.requestHeaders.getFirst("Range").orEmpty()
            ranges += range
            if (!f.isFile || !f.canonicalPath.startsWith(root.canonicalPath)) {
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            val from = Regex("bytes=(\\d+)-").find(range)?.groupValues?.get(1)?.toLong() ?: 0L
            if (from >= f.length() && from > 0) { ex.sendResponseHeaders(416, -1); ex.close(); return@createContext }
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${f.length() - 1}/${f.length()}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
            runCatching {
                ex.responseBody.use { out ->
                    f.inputStream().use { input ->
                        input.skip(from)
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n); out.flush()
                            if (pauseMs > 0) Thread.sleep(pauseMs)
                        }
                    }
                }
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/*
 * Serves each loopback connection on its own daemon thread, reads one request, answers it with
 * "Connection: close" and then closes the socket. When cutAt is set, the next 200 answer for the
 * APK still gives the full size in Content-Length but writes only cutAt bytes, unlike an HTTP
 * host, which sends every byte it announces.
 */
package com.pelnono.chat

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Stand-in for the update host (updates.example): answers version.json with the release it holds,
 * and the APK next to it with HEAD, Range (206 / 416) and If-Range against its ETag. [cutAt] makes the
 * next whole-file answer stop after that many bytes and drop the connection, as a lost network does.
 */
class UpdateServer(val apk: ByteArray, val code: Long, val name: String) : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port get() = socket.localPort
    val etag = "\"${apk.contentHashCode().toUInt().toString(16)}\""
    @Volatile var cutAt: Int? = null
    /** What was asked: method, path and the Range / If-Range headers. */
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val s = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { answer(it) } } }
            }
        }
    }

    private fun answer(s: Socket) {
        val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val (method, path) = input.readLine().split(' ')
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val range = headers["range"]; val ifRange = headers["if-range"]
        asked += "$method $path range=$range if-range=$ifRange"
        val out = s.getOutputStream()
        fun head(status: String, vararg more: String) =
            out.write((listOf("HTTP/1.1 $status", "Connection: close") + more).joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
        val dir = path.substringBeforeLast('/')
        when {
            path.endsWith("/version.json") -> {
                val body = """{"versionCode":$code,"versionName":"$name","url":"http://127.0.0.1:$port$dir/Ember-$name.apk"}""".toByteArray()
                head("200 OK", "Content-Type: application/json", "Content-Length: ${body.size}"); out.write(body)
            }
            path.endsWith("/Ember-$name.apk") -> {
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
                    ?.takeIf { ifRange == null || ifRange == etag } ?: 0
                when {
                    method == "HEAD" -> head("200 OK", "ETag: $etag", "Content-Length: ${apk.size}")
                    from >= apk.size -> head("416 Range Not Satisfiable", "Content-Length: 0")
                    from > 0 -> {
                        head("206 Partial Content", "ETag: $etag", "Content-Range: bytes $from-${apk.size - 1}/${apk.size}", "Content-Length: ${apk.size - from}")
                        out.write(apk, from, apk.size - from)
                    }
                    else -> {
                        head("200 OK", "ETag: $etag", "Content-Length: ${apk.size}")
                        out.write(apk, 0, cutAt?.also { cutAt = null } ?: apk.size)
                    }
                }
            }
            else -> head("404 Not Found", "Content-Length: 0")
        }
        out.flush()
    }

    override fun close() = socket.close()
}

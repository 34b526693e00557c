/*
 * Stands in for the app's file server, on 127.0.0.1 at a free port: GET and HEAD serve the files
 * under root (404 when missing), and any other method stores the request's body under its path and
 * answers with the number of bytes received.
 */
package ru.lanvifen.appseller.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FileServer(root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path)
                when {
                    it.requestMethod !in setOf("GET", "HEAD") -> {
                        val received = file.outputStream().use { out -> it.requestBody.copyTo(out) }
                        val answer = "$received".toByteArray()
                        it.sendResponseHeaders(200, answer.size.toLong())
                        it.responseBody.write(answer)
                    }
                    !file.isFile -> it.sendResponseHeaders(404, -1)
                    else -> {
                        it.responseHeaders.add("Content-Length", "${file.length()}")
                        it.sendResponseHeaders(200, if (it.requestMethod == "HEAD") -1 else file.length())
                        if (it.requestMethod == "GET") file.inputStream().use { input -> input.copyTo(it.responseBody) }
                    }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

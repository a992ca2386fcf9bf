// Stand-in for the app's upload server (the maker's, which cannot be reached here). Not part of the
// app: the tests and the start command run it in-process on a free loopback port. It stores the
// `file` part of a multipart POST under a new name and answers {"url": ...}, where a GET serves
// the stored bytes back.
package stubs.upload

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID

class UploadServer : AutoCloseable {
    private val dir = Files.createTempDirectory("uploads").toFile()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:" + server.address.port + "/"

    init {
        server.createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") {
                val bytes = filePart(exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes())
                if (bytes == null) {
                    reply(exchange, 400, "no file part".toByteArray())
                } else {
                    val name = UUID.randomUUID().toString() + ".jpg"
                    File(dir, name).writeBytes(bytes)
                    reply(exchange, 200, ("{\"url\":\"" + url + name + "\"}").toByteArray())
                }
            } else {
                val file = File(dir, exchange.requestURI.path.substringAfterLast('/'))
                if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, "not found".toByteArray())
            }
        }
        server.start()
    }

    private fun filePart(contentType: String?, body: ByteArray): ByteArray? {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        for (part in String(body, Charsets.ISO_8859_1).split("--" + boundary)) {
            if (part.substringBefore("\r\n\r\n").contains("; name=\"file\"")) {
                return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        }
        return null
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

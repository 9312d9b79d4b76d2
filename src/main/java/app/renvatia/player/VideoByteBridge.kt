/*
 * Serves one remote source to local players through a loopback HTTP listener whose only valid path
 * is a random token. The init block starts an accept loop on the pool, and each tracked socket
 * goes to serve. serve parses one request, forwards GET or HEAD with an optional checked Range
 * through OkHttp, and streams the reply back. close() stops accepting, cancels live calls, closes
 * tracked sockets and interrupts the pool.
 */
package app.renvatia.player

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealCall

/**
 * 只绑定 127.0.0.1 的回环代理；本机播放器通过带随机令牌的地址读取远程源。
 */
class VideoByteBridge(
    private val http: OkHttpClient,
    private val source: String,
) : Closeable {
    /**
     * A request is answered only if its path equals this token, so knowing the port alone is not
     * enough.
     */
    private val token = UUID.randomUUID().toString()
    /**
     * Port 0 lets the system choose a free port, and the backlog of 4 limits pending connections.
     */
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool()
    /**
     * Concurrent sets are used because the accept thread, the workers and close() all change or
     * walk them at the same time.
     */
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val calls: MutableSet<Call> = ConcurrentHashMap.newKeySet()
    /**
     * This is declared after server, so localPort is already assigned when the string is built.
     */
    val uri = "http://127.0.0.1:${server.localPort}/$token"

    init {
        pool.execute { acceptLoop() }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            // When close() shuts the server, accept throws, runCatching turns that into null, and
            // the loop ends.
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            // 记录连接以便 close() 中断阻塞读取；无法交给线程池的连接立即关闭.
            sockets += socket
            runCatching{ pool.execute { serve(socket) } }
                .onFailure { socket.close() }
        }
    }

    /** 请求出错只关闭自己的 socket；服务器继续接受连接.*/
    private fun serve(socket: Socket) {
        try {
            socket.use {
                // A client that stops sending makes reads fail after 10 seconds, and serve catches
                // that.
                it.soTimeout = 10_000
                handle(it)
            }
        } catch (e: Exception) {
            runCatching { socket.close() }
        } finally {
            sockets -= socket
        }
    }

    private fun handle(socket: Socket) {
        val read = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
        val first = read.readLine()?.split(' ') ?: return
        // The line must split into exactly three parts, such as "GET /token HTTP/1.1". Anything
        // else returns without writing any reply.
        if (first.size != 3 || first[0] !in methods) return
        if (first[1] != "/$token") return
        val method = first[0]
        var range: String? = null
        // At most 32 header lines are read. If no blank line comes by then, the request goes on
        // with what was read.
        for (i in 0 until 32) {
            val line = read.readLine() ?: return
            require(line.length < 4096)
            if (line.isEmpty()) break
            // The match ignores case, and a later Range line replaces an earlier one.
            if (line.startsWith("Range:", true)) range = line.substringAfter(':').trim()
        }
        val request = Request.Builder().url(source).method(method, null).apply {
            // 只转发格式合法的 Range，其他请求头不转发.
            range?.let {
                // "bytes=0-" and "bytes=100-199" pass. "bytes=0-1,5-6" throws, and serve then
                // closes the socket with no reply.
                require(ranged.matcher(it).matches())
                header("Range", it)
            }
        }.build()
        val call = http.newCall(request)
        calls += call
        try {
            // The call is in calls only while it runs, so close() can cancel it.
            call.execute().use { writeResponse(socket, it, method) }
        } finally {
            calls -= call
        }
    }

    private fun writeResponse(socket: Socket, response: Response, method: String) {
        val body = response.body
        val out = socket.getOutputStream()
        buildString {
            append("HTTP/1.1 ${response.code} ${response.message.ifBlank { "OK" }}\r\n")
            for (name in headers) {
                // Only these four headers are copied. Values holding CR or LF are dropped so they
                // cannot split into extra header lines.
                response.header(name)
                    ?.takeIf { '\r' !in it && '\n' !in it }
                    ?.let { append("$name: $it\r\n") }
            }
            // 响应后关闭连接，且不缓存.
            append("Connection: close\r\nCache-Control: no-store\r\n\r\n")
        }.let { out.write(it.toByteArray(Charsets.US_ASCII)) }
        // HEAD gets headers only. The body is copied just for GET.
        if (method == "GET" && body != null) body.byteStream().use { it.copyTo(out) }
        out.flush()
    }

    override fun close() {
        runCatching { server.close() }
        // Cancelling makes workers blocked in execute or body reads fail and release their
        // sockets.
        calls.forEach { (it as RealCall).cancel() }
        sockets.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    private companion object {
        val ranged = Pattern.compile("bytes=[0-9]*-[0-9]*")
        val headers = listOf("Content-Type", "Content-Range", "Accept-Ranges", "Content-Length")
        val methods = setOf("GET", "HEAD")
    }
}

/*
 * Turns https tracker announces into loopback http addresses and serves them. address() mints a
 * random token per upstream URL and records it in two maps, and serve() and original() use those
 * maps to turn a token back into its URL. start() binds a loopback socket and runs an accept
 * thread that hands each connection to a pooled worker, gated by the semaphore. The worker parses
 * the request head, rebuilds the upstream URL, calls forward (OkHttp by default) and writes the
 * status and body back. stop() closes the socket and clears the maps, so old tokens then get 404.
 */
package app.renvatia.torrent

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/** A loopback plaintext HTTP bridge for HTTPS tracker announces.
 *
 *  An https announce is handed out as a loopback `http://` address; requests to it are
 *  re-issued with OkHttp and the reply is relayed back unchanged.
 *
 *  Scope is deliberately tiny — this is not a general HTTP proxy: only `GET /announce`, only for
 *  announce URLs registered through [address], bounded concurrency and body size, loopback
 *  only. */
class TrackerBridge(
    private val forward: (url: String, userAgent: String?) -> Reply = TrackerBridge::request,
    private val log: (String) -> Unit = {},
) {

    // The status and body are relayed to the loopback client as they are, and the body may already
    // be cut off at the read limit.
    class Reply(val status: Int, val body: ByteArray)

    // A permit is taken on the accept thread and given back in the worker's finally block, so at
    // most MAX_CONNECTIONS connections are served at once.
    private val slots = Semaphore(MAX_CONNECTIONS)
    // a plain pool, bounded externally by [slots].
    private var pool = Executors.newCachedThreadPool { r -> Thread(r, "1ife-tracker-bridge").apply { isDaemon = true } }
    private var server: ServerSocket? = null
    private val random = SecureRandom()
    // Keeping both directions lets address() reuse a URL's token, while serve() and original()
    // look tokens up.
    private val tokens = ConcurrentHashMap<String, String>() // upstream url -> token
    private val urls = ConcurrentHashMap<String, String>()   // token -> upstream url

    /** Rewrite an https announce into its loopback twin, tokenised so each upstream URL
     *  maps to exactly one proxy path. Non-https URLs and a stopped bridge pass through. */
    fun address(url: String): String {
        // A negative port means the bridge is not started, so the URL comes back unchanged.
        if (!url.startsWith("https://", ignoreCase = true) || port < 0) return url
        val token = tokens.getOrPut(url) {
            // 16 random bytes give 32 lowercase hex characters, which the [0-9a-f]+ pattern in
            // original() matches.
            ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        }
        urls[token] = url
        return "http://127.0.0.1:$port/announce?tk=$token"
    }

    /** a loopback announce's `tk` resolved back to its upstream URL; anything else is
     *  returned unchanged. */
    fun original(request: String?): String? {
        // For a request "...?tk=ab12&x=1" the group is "ab12"; an unknown token or no match
        // returns the request itself, and null stays null.
        val token = request?.let { Regex("[?&]tk=([0-9a-f]+)").find(it) }?.groupValues?.get(1)
        return token?.let(urls::get) ?: request
    }

    // -1 before start() and after stop().
    val port: Int get() = server?.localPort ?: -1

    fun start() {
        // Port 0 asks for an ephemeral port, the backlog equals MAX_CONNECTIONS, and the socket is
        // bound to loopback only.
        val socket = ServerSocket(0, MAX_CONNECTIONS, InetAddress.getByName("127.0.0.1"))
        if (pool.isShutdown) pool = Executors.newCachedThreadPool { r -> Thread(r, "1ife-tracker-bridge").apply { isDaemon = true } }
        server = socket
        Thread {
            while (!socket.isClosed) {
                // accept() throws once stop() closes the socket, which ends this loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // With every permit in use the connection is closed at once rather than queued.
                if (!slots.tryAcquire()) { runCatching { client.close() }; continue }
                pool.execute {
                    try {
                        // use closes the socket after serve returns, and any exception from serve
                        // is dropped.
                        client.use(::serve)
                    } catch (_: Exception) {
                    } finally {
                        slots.release()
                    }
                }
            }
        }.apply { isDaemon = true; name = "1ife-tracker-bridge-accept"; start() }
    }

    // Closing the server ends the accept loop, and shutdownNow interrupts the workers.
    fun stop() {
        runCatching { server?.close() }
        server = null
        pool.shutdownNow()
        tokens.clear()
        urls.clear()
    }

    private fun serve(client: Socket) {
        // The 30 s read timeout stops a silent client from holding its permit for good.
        client.soTimeout = 30_000
        val input = BufferedInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // If the head is unreadable or too long, the socket is closed with no reply.
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val parts = lines.first().split(" ")
        // "GET /announce?tk=ab HTTP/1.1" splits into three parts, and any other method gets 400.
        if (parts.size != 3 || parts[0] != "GET") return answer(output, 400, ByteArray(0))
        val path = parts[1].substringBefore('?')
        // With no '?', raw is empty, token is null and the reply is 404.
        val raw = parts[1].substringAfter('?', "")
        val params = raw.split('&').filter { it.isNotEmpty() }
        val token = params.firstOrNull { it.startsWith("tk=") }?.removePrefix("tk=")
        val target = token?.let(urls::get)
        if (path != "/announce" || target == null) return answer(output, 404, ByteArray(0))
        // drop the loopback tk before forwarding, keep the rest of the query verbatim
        val query = params.filterNot { it.startsWith("tk=") }.joinToString("&")
        // If the target already has a query, the rest is joined with '&', otherwise with '?'.
        val url = if (query.isEmpty()) target else target + (if (target.contains('?')) "&" else "?") + query
        // The header name is matched without regard to case, and the value is everything after the
        // first colon, trimmed.
        val userAgent = lines.drop(1).firstOrNull { it.startsWith("user-agent:", true) }
            ?.substringAfter(':')?.trim()
        val endpoint = TorrentLog.endpoint(target)
        val started = System.currentTimeMillis()
        try {
            // Any failure in forward is logged with its elapsed time and answered with 502.
            val reply = forward(url, userAgent)
            log("bridge $endpoint http=${reply.status} bytes=${reply.body.size} ms=${System.currentTimeMillis() - started}")
            answer(output, reply.status, reply.body)
        } catch (e: Exception) {
            log("ERR bridge $endpoint failed: ${TorrentLog.failure(e)} ms=${System.currentTimeMillis() - started}")
            answer(output, 502, ByteArray(0))
        }
    }

    private fun answer(output: OutputStream, status: Int, body: ByteArray) {
        // Content-Length and Connection: close let the client read exactly the body before the
        // socket closes.
        output.write(
            ("HTTP/1.1 $status Bridge\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n")
                .toByteArray(Charsets.UTF_8)
        )
        output.write(body)
        output.flush()
    }

    companion object {
        private const val MAX_CONNECTIONS = 16
        private const val MAX_HEAD = 32 * 1024
        private const val MAX_BODY = 4 * 1024 * 1024

        // one shared client for all forwarded announces
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                // the resolver is chosen per lookup: TrackerDns when [useAppDns] is set, the
                // system resolver otherwise, so toggling it needs no new client.
                .dns(object : Dns {
                    // useAppDns is read on every lookup, so changing it affects the next
                    // resolution.
                    override fun lookup(hostname: String) =
                        if (useAppDns) TrackerDns.resolve(hostname, dnsLog)
                        else try {
                            InetAddress.getAllByName(hostname).toList()
                        } catch (e: NullPointerException) {
                            throw UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                                .apply { initCause(e) }
                        }
                })
                .build()
        }

        /** Resolver toggle — consulted per lookup, flips live. */
        @Volatile
        var useAppDns: Boolean = false

        /** log sink for TrackerDns' own events. */
        @Volatile
        var dnsLog: (String) -> Unit = {}

        /** GET the url and return its status and body, read up to about [MAX_BODY]. HTTP-error
         *  statuses are returned (with their body) rather than thrown. */
        private fun request(url: String, userAgent: String?): Reply {
            val request = Request.Builder()
                .url(url)
                // pass on the requesting client's User-Agent when it sent one
                .apply { if (userAgent != null) header("User-Agent", userAgent) }
                .build()
            client.newCall(request).execute().use { response ->
                val stream = response.body?.byteStream() ?: return Reply(response.code, ByteArray(0))
                val sink = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                // The size is checked before each read, so the body can pass MAX_BODY by up to one
                // buffer; the rest of the stream is left unread.
                while (sink.size() < MAX_BODY) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                }
                return Reply(response.code, sink.toByteArray())
            }
        }

        /** the request head up to the first blank line, or null on end of stream or a head
         *  longer than [MAX_HEAD] */
        internal fun readHead(input: InputStream): String? {
            val sink = ByteArrayOutputStream()
            // matched counts progress through CRLFCRLF: \r→1, \n→2, \r→3, \n→4. A stray \r sets it
            // back to 1, and any other byte sets it to 0.
            var matched = 0
            while (sink.size() < MAX_HEAD) {
                val read = input.read()
                if (read < 0) return null
                sink.write(read)
                matched = when {
                    read == '\r'.code && matched % 2 == 0 -> matched + 1
                    read == '\n'.code && matched % 2 == 1 -> matched + 1
                    read == '\r'.code -> 1
                    else -> 0
                }
                // ISO-8859-1 maps each byte to one character, so the head text matches the bytes
                // read.
                if (matched == 4) return sink.toString("ISO-8859-1").removeSuffix("\r\n\r\n")
            }
            // MAX_HEAD bytes were read without a blank line.
            return null
        }
    }
}

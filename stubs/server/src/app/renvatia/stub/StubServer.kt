/*
 * The stub server: a local replacement for the app's own servers (web.example, api.service.example,
 * service.example and the other *.example hosts), for tests and for the start command. The app's
 * URLs stay as they are; the JVM's proxy properties (https.proxyHost/Port, http.proxyHost/Port) send
 * its connections here. One MockWebServer in tunnel mode answers `CONNECT host:443` and then ends TLS
 * itself with a certificate for all those names, signed by a test CA that tools/stub_tls.sh makes at
 * build time (the test JVM trusts it through javax.net.ssl.trustStore). A second MockWebServer takes
 * plain http. Every answer is computed by StubApi from StubStore; each request is logged.
 *
 * Runs inside the test JVM (StubServerListener), or as its own process: main(httpsPort, httpPort,
 * [stateFile]), started by tools/stub_server.sh. Settings (system properties): stub.keystore (server.p12),
 * stub.log (log file; stdout when unset), stub.state (JSON file the state is kept in), stub.token.ttl
 * (seconds an access token lives, default 900).
 */
package app.renvatia.stub

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class StubServer(private val api: StubApi) : Closeable {
  private val https = MockWebServer()
  private val http = MockWebServer()
  private val logFile = System.getProperty("stub.log")?.let(::File)

  val httpsPort get() = https.port
  val httpPort get() = http.port

  /** Starts both servers on 127.0.0.1 (port 0 = a free port) and makes one request through the tunnel. */
  fun start(httpsPort: Int, httpPort: Int, keyStore: File): StubServer {
    // OkHttp picks its Platform once per class loader: pick it now, before Robolectric adds Conscrypt
    okhttp3.internal.platform.Platform.get()
    val pw = "changeit".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pw) } }
    val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pw) }
    val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    https.useHttps(ctx.socketFactory, true)
    https.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.method == "CONNECT") { https.takeRequest(0, TimeUnit.SECONDS); tunnel() } else answer(https, request)
      // asked whether the tunnel ends after this request: always yes
      override fun peek() = tunnel()
    }
    http.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = answer(http, request)
    }
    val lo = InetAddress.getByName("127.0.0.1")
    https.start(lo, httpsPort)
    http.start(lo, httpPort)
    selfTest(ks)
    return this
  }

  private fun tunnel() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

  private fun answer(server: MockWebServer, r: RecordedRequest): MockResponse {
    server.takeRequest(0, TimeUnit.SECONDS)  // MockWebServer keeps every request; drop it
    // r.path and r.requestUrl name the proxy, not the host the app asked for
    val target = r.requestLine.split(' ')[1]
    val scheme = if (r.handshake != null) "https" else "http"
    val url = if (target.startsWith("http://") || target.startsWith("https://")) target.toHttpUrl()
      else "$scheme://${(r.getHeader("Host") ?: r.getHeader(":authority") ?: "unknown").substringBefore(':')}$target".toHttpUrl()
    val call = StubCall(r.method ?: "GET", url.host, url.encodedPath,
      url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }, r.body.readByteArray(), r::getHeader)
    val a = api.handle(call)
    log("${call.method} ${url.scheme}://${url.host}${url.encodedPath} -> ${a.status}")
    val bytes = a.bytes
    return (if (a.socket != null) MockResponse().withWebSocketUpgrade(a.socket)
    else if (bytes != null) MockResponse().setResponseCode(a.status)
      .setHeader("Content-Type", a.type ?: "application/octet-stream").setBody(okio.Buffer().write(bytes))
    else MockResponse().setResponseCode(a.status)
      .setHeader("Content-Type", "application/json; charset=utf-8").setBody(a.body.toString()))
      .apply { a.headers.forEach { (k, v) -> setHeader(k, v) } }
  }

  /**
   * One GET https://stub.example/ping through the tunnel. Besides checking the set-up, this starts the
   * JDK's TLS (SunJSSE) before any Robolectric test: after Robolectric puts Conscrypt first, SunJSSE
   * can no longer start in this JVM.
   */
  private fun selfTest(ks: KeyStore) {
    val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(ks) }
    val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, arrayOf(tm), null) }
    val client = OkHttpClient.Builder()
      .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpsPort)))
      .sslSocketFactory(ctx.socketFactory, tm)
      .callTimeout(20, TimeUnit.SECONDS)
      .build()
    client.newCall(Request.Builder().url("https://stub.example/ping").build()).execute().use {
      check(it.code == 200) { "stub server self-test: ${it.code} ${it.body?.string()}" }
    }
    client.connectionPool.evictAll()
  }

  /** Points this JVM's http and https connections at the server. */
  fun exportProxyProperties() {
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", httpsPort.toString())
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", httpPort.toString())
  }

  fun log(line: String) {
    val text = "${java.time.LocalTime.now()} $line"
    if (logFile == null) println(text) else synchronized(this) { logFile.appendText(text + "\n") }
  }

  override fun close() {
    runCatching { https.shutdown() }
    runCatching { http.shutdown() }
  }

  companion object {
    /** A server with the state file and key store the system properties name (see the top comment). */
    fun fromProperties(httpsPort: Int, httpPort: Int, state: String? = System.getProperty("stub.state")): StubServer {
      val keyStore = File(System.getProperty("stub.keystore") ?: error("stub.keystore is not set"))
      val store = StubStore(state?.takeIf { it.isNotBlank() }?.let(::File))
      return StubServer(StubApi(store)).start(httpsPort, httpPort, keyStore)
    }

    /** The external server: `StubServer HTTPS_PORT HTTP_PORT [STATE_FILE]`; runs until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = fromProperties(args.getOrNull(0)?.toInt() ?: 18443, args.getOrNull(1)?.toInt() ?: 18080, args.getOrNull(2))
      server.log("stub server ready: https proxy 127.0.0.1:${server.httpsPort}, http proxy 127.0.0.1:${server.httpPort}")
      Thread.currentThread().join()
    }
  }
}

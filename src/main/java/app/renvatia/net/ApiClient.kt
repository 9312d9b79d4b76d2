/*
 * Sends the app's requests to its web site and turns the answers into JSON or exceptions. Most
 * reads and writes run through call, which wraps the private once: once checks the session owner,
 * the token and the host, builds the headers, sends the request and logs it. call then adds a
 * second try for GETs, a token refresh on 401 and a cached fallback through ApiCache. Writes run
 * in write, which finishes even when cancelled and then bumps the shared changes counter. Every
 * path shares one OkHttp client and its connection pool, and dropConnections clears that pool.
 */
package app.renvatia.net

import android.content.Context
import android.os.Build
import app.renvatia.LogBus
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Talks to the app's web site: HTTPS, a bearer token, JSON or multipart.
 * The token is only ever sent to the site's own origin.
 *
 * A GET without its own deadline that fails on the wire is tried once more
 * on fresh connections; writes are never replayed.
 *
 * Failed, erroring and slow requests are logged with the method and path
 * (never the query), the status and the time taken; of the body only the
 * server's message is kept.
 */
object ApiClient {
  /**
   * Relative paths get this prefix in once, bytes and public, and pathOnly strips it again for
   * logs.
   */
  const val WEB_BASE = "https://web.example"
  private val JSON = "application/json; charset=utf-8".toMediaType()
  /**
   * Redirects are not followed, so a 3xx comes back as a Reply with its Location. Clients derived
   * from this one keep the same pool.
   */
  internal val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .pingInterval(15, TimeUnit.SECONDS)
    .followRedirects(false)
    .build()

  /**
   * A request-level failure the server answered, as opposed to a
   * transport or decode failure. [code] is the server's machine token
   * (`error` in the JSON body); [status] is the HTTP status.
   */
  class ApiException(val status: Int, val code: String, message: String) : IOException(message)

  // A counter that moves whenever server-owned data is written.
  val changes = MutableStateFlow(0L)

  // Paths whose writes don't move [changes].
  private val quiet = listOf(
    "/api/expenses/guess", "/api/uploads/", "/api/chat/",
    "/progress", "/position",
    "/view",
    "/api/devices",
    "/api/play/xxx/upload-ticket", "/api/play/xxx/unlock",
    "/api/vehicles/current",
    "/api/app/",
    "/api/pen/pages/")
  /**
   * The test is a substring match, so "/api/books/7/progress" counts as quiet. Any other path
   * moves the counter, for example from 4 to 5, and logs "→ v5".
   */
  internal fun changed(path: String) {
    if (quiet.any { path.contains(it) }) return
    changes.value = changes.value + 1
    LogBus.log("DATA", "${pathOnly(path)} → v${changes.value}")
  }

  /**
   * One try. It stops before sending when there is no session, when the
   * token refresh could not reach the server, or when the address is not
   * the site's own. `expectedOwner` says whose token we were bound to: if
   * the session belongs to anyone else when we are about to ask, we stop.
   */
  private suspend fun once(ctx: Context, method: String, path: String, body: RequestBody?,
                           headers: Map<String, String>, timeoutMs: Long = 0,
                           expectedOwner: String? = null, readTimeoutMs: Long = 0): Reply {
    // The owner is checked before the token is fetched and again after it. A session that changed
    // while the token was being obtained is still caught.
    if (expectedOwner != null && RenvaTiaAuth.userId(ctx) != expectedOwner)
      throw ApiException(409, "account_changed", "Account changed")
    // When a session exists but has no token, the IOException's exact message is what retryable
    // matches on to avoid a second try.
    val token = RenvaTiaAuth.accessToken(ctx)
      ?: throw (if (RenvaTiaAuth.isSignedIn(ctx)) IOException("token refresh unreachable")
                else ApiException(401, "signed_out", "Not signed in"))
    if (expectedOwner != null && RenvaTiaAuth.userId(ctx) != expectedOwner)
      throw ApiException(409, "account_changed", "Account changed")
    // A path starting with "http" is used as given. Only the host check below decides whether it
    // may get the token.
    val full = if (path.startsWith("http")) path else "$WEB_BASE$path"
    // The bearer token never leaves the site's own origin.
    if (!isOwnHost(full)) throw ApiException(400, "foreign_url", "Not a web.example address")

    val req = Request.Builder()
      .url(full)
      .header("Authorization", "Bearer $token")
      .header("Accept", "application/json")
      .header("x-platform", "android")
      .header("x-app-version", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "")
      .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
      .header("x-1ife-lang", appLanguage(ctx))
    // Caller headers come after the defaults and header() replaces the value, so a caller can
    // override any of them.
    headers.forEach { (k, v) -> req.header(k, v) }
    // A write with no body gets an empty one, because OkHttp rejects POST, PUT and PATCH without a
    // body.
    req.method(method, body ?: if (method == "GET") null else "".toRequestBody(null))

    val t0 = System.currentTimeMillis()
    val reply: Reply
    try {
      // A caller's read timeout gets a derived client that shares the
      // connection pool.
      val client = if (readTimeoutMs > 0)
        http.newBuilder().readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS).build()
      else http
      val call = client.newCall(req.build())
      // okhttp's callTimeout runs from the start of the call to the end of
      // the body, so one number bounds the upload, the server's own
      // processing, and the download together.
      if (timeoutMs > 0) call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
      // The body is read in full inside use, so the connection is released before the reply is
      // looked at.
      reply = call.execute().use { Reply(it.code, it.body?.string() ?: "", it.header("Location")) }
    } catch (e: Exception) {
      // A request that died without a reply is logged with the exception
      // type and message.
      val ms = System.currentTimeMillis() - t0
      LogBus.log("API", "$method ${pathOnly(path)} failed after $ms ms: " +
        "${e.javaClass.simpleName} ${e.message?.take(160)}")
      // The exception is rethrown unchanged so that call can sort it into retried, cached or
      // thrown.
      throw e
    }
    val ms = System.currentTimeMillis() - t0
    // Statuses below 400, redirects included, are not logged as failures.
    if (reply.status >= 400) {
      // Log the server's message or error code, capped, not the whole body.
      val msg = runCatching {
        // If the body is not JSON, such as an HTML error page, runCatching turns the log message
        // into "".
        val o = JSONObject(reply.body)
        o.optString("message").ifBlank { o.optString("error") }
      }.getOrDefault("")
      // A 5xx is logged as ERR and a 4xx as WARN.
      val level = if (reply.status >= 500) "ERR" else "WARN"
      LogBus.log(level, "$method ${pathOnly(path)} → ${reply.status} in $ms ms ${msg.take(200)}")
    } else if (ms > 2500) {
      // A slow success is logged too, so a backend getting slower shows up.
      LogBus.log("SLOW", "$method ${pathOnly(path)} → ${reply.status} in $ms ms")
    }
    return reply
  }

  // Logs carry the path but not the query.
  private fun pathOnly(p: String) = p.substringBefore('?').removePrefix(WEB_BASE)

  /**
   * Transport failures a second try may fix. Server answers, unknown
   * hosts and an unreachable token refresh are never retried.
   */
  internal fun retryable(e: Throwable): Boolean =
    e is IOException && e !is ApiException && e !is UnknownHostException &&
      e.message != "token refresh unreachable"

  /** The token may only go to this site over HTTPS. */
  internal fun isOwnHost(url: String): Boolean = runCatching {
    // A string that will not parse yields false. Both the scheme and the exact host must match, so
    // plain http and any other host are refused.
    val uri = URI(url)
    uri.scheme == "https" && uri.host == "web.example"
  }.getOrDefault(false)

  /** Runs of printable bytes a log can show: duplicates collapsed in
   *  order, runs too short to read dropped, and the whole capped. */
  internal fun printable(bs: ByteArray): String {
    // LinkedHashSet keeps each run once, in the order it first appeared. For example, "hello!",
    // NUL, "abc", NUL, "hello!" gives just "hello!": "abc" has only 3 characters and the second
    // "hello!" is a duplicate.
    val out = LinkedHashSet<String>()
    val run = StringBuilder()
    fun flush() { if (run.length >= 6) out += run.toString(); run.setLength(0) }
    for (b in bs) {
      // Byte is signed, so the mask maps it to 0..255 before the ASCII range test.
      val c = b.toInt() and 0xFF
      if (c in 0x20..0x7E) run.append(c.toChar()) else flush()
    }
    // This last flush keeps a run that reaches the end of the array.
    flush()
    // The cap of 24,576 characters is applied after joining, so the last run may be cut short.
    return out.joinToString("\n").take(24_576)
  }

  /**
   * With a body that is not JSON, a 503 becomes code "http_503" with the message "Request failed
   * (503)".
   */
  private fun apiException(status: Int, body: String): ApiException {
    val o = runCatching { JSONObject(body) }.getOrNull()
    val code = o?.optString("error").orEmpty().ifBlank { "http_$status" }
    val msg = o?.optString("message").orEmpty().ifBlank { "Request failed ($status)" }
    return ApiException(status, code, msg)
  }

  // Writes finish even if the caller is cancelled.
  private suspend fun write(ctx: Context, method: String, path: String, json: JSONObject?): JSONObject =
    withContext(NonCancellable) {
      // call throws on any non-2xx, so changed runs only after a write the server accepted.
      val reply = call(ctx, method, path, json)
      changed(path)
      reply.json()
    }

  /**
   * json() gives an empty object for a blank body, but throws on text that is not JSON.
   */
  class Reply(val status: Int, val body: String, val location: String?) {
    val ok get() = status in 200..299
    fun json() = if (body.isBlank()) JSONObject() else JSONObject(body)
  }

  /** Language sent to the server: the app's own language picker wins;
   *  the device language is the fallback. */
  fun appLanguage(ctx: Context): String =
    ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("locale", null)
      ?.takeIf { it.isNotBlank() }
      ?: Locale.getDefault().language

  /**
   * The crash report is sent on the IO dispatcher.
   */
  suspend fun reportCrash(ctx: Context) = withContext(Dispatchers.IO) { reportCrashRequest(ctx) }

  /** A request, sent and answered. A redirect is returned rather than
   *  followed: following one would send the token to wherever it points. */
  suspend fun call(ctx: Context, method: String, path: String, body: JSONObject? = null, allowRedirect: Boolean = false,
                   headers: Map<String, String> = emptyMap(), timeoutMs: Long = 0,
                   userId: String? = null): Reply = withContext(Dispatchers.IO) {
    // Only plain GETs that ApiCache accepts are cached. A call that allows redirects is never
    // cached.
    val cacheable = method == "GET" && !allowRedirect && ApiCache.cacheable(path, headers)
    ApiCache.watch(ctx)
    var cached = false
    // Each try builds a new request body from the JSON.
    suspend fun once(): Reply {
      val rb = body?.toString()?.toRequestBody(JSON)
      return once(ctx, method, path, rb, headers, timeoutMs, userId, 0)
    }
    suspend fun attempt(): Reply {
      // A success returns from attempt at once. Any other exception is kept as a value so the code
      // below can decide what to do.
      val failure = try {
        return once()
      } catch (e: Exception) {
        // Server answers and cancellation pass straight through. Only transport failures go on to
        // a retry or the cache.
        if (e is ApiException || e is CancellationException) throw e; e
      }
      // A GET without its own deadline retries once on fresh connections. For example, a
      // SocketTimeoutException on GET /api/x is tried again after dropConnections.
      if (method == "GET" && timeoutMs == 0L && retryable(failure)) {
        dropConnections()
        try { return once() } catch (e: Exception) {
          // If the second try also fails on the wire, that error is dropped and the first failure
          // is the one reported or covered by the cache.
          if (e is ApiException || e is CancellationException) throw e
        }
      }
      // A failed cacheable read falls back to the last cached answer.
      if (!cacheable) throw failure
      val saved = ApiCache.get(ctx, path) ?: throw failure
      // The flag stops a cached answer from being written back to the cache as if it were new.
      cached = true
      return Reply(200, saved, null)
    }
    var reply = attempt()
    // 401 means the token may have expired; but only ever refresh a
    // session that is still the one this request was bound to.
    if (reply.status == 401 && (userId == null ||
        RenvaTiaAuth.userId(ctx) == userId) && RenvaTiaAuth.refreshForce(ctx)) reply = attempt()
    // A redirect only passes through if asked for. Errors are never
    // put in the cache.
    if (!reply.ok && !(allowRedirect && reply.status in 300..399))
      // A 401 that could not be refreshed also ends up here, as an ApiException.
      throw apiException(reply.status, reply.body)
    // Only a fresh 2xx answer to a cacheable GET replaces the stored copy.
    if (cacheable && !cached) ApiCache.put(ctx, path, reply.body)
    reply
  }

  /** The raw bytes at an address; the token goes only to the site's own host. */
  suspend fun bytes(ctx: Context, path: String): ByteArray = withContext(Dispatchers.IO) {
    // bytes has no second try on transport failure and no cache.
    suspend fun once(): Response {
      val full = if (path.startsWith("http")) path else "$WEB_BASE$path"
      if (!isOwnHost(full)) {
        // A foreign address is fetched without the token.
        return http.newCall(Request.Builder().url(full).get().build()).execute()
      }
      val token = RenvaTiaAuth.accessToken(ctx) ?: throw ApiException(401, "signed_out", "Not signed in")
      return http.newCall(Request.Builder().url(full).header("Authorization", "Bearer $token").get().build()).execute()
    }
    var resp = once()
    // The first response is closed before the retry so its connection goes back to the pool.
    if (resp.code == 401 && RenvaTiaAuth.refreshForce(ctx)) { resp.close(); resp = once() }
    resp.use {
      if (!it.isSuccessful) throw ApiException(it.code, "http_${it.code}", "Request failed (${it.code})")
      // A missing body gives an empty array, not null.
      it.body?.bytes() ?: ByteArray(0)
    }
  }

  /** The Location an address redirects to, read without following it. */
  suspend fun redirectOf(ctx: Context, path: String): String {
    // With allowRedirect true, a 3xx gets through call and the read is never cached.
    val r = call(ctx, "GET", path, null, allowRedirect = true)
    // A 2xx with no Location header becomes an ApiException carrying that status.
    return r.location ?: throw ApiException(r.status, "no_redirect", "That address did not hand out a file")
  }

  /**
   * A request without a token: the JSON answer, or an [ApiException]
   * built from the server's error.
   */
  suspend fun public(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
      // public sends no token and does no host check, retry or caching.
      val full = if (path.startsWith("http")) path else "$WEB_BASE$path"
      val req = Request.Builder()
        .url(full)
        .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .header("x-platform", "android")
      // A write with no body sends "{}".
      req.method(method,
        if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(JSON))
      http.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw apiException(resp.code, text)
        // A blank success body becomes an empty object.
        if (text.isBlank()) JSONObject() else JSONObject(text)
      }
    }

  suspend fun get(ctx: Context, path: String): JSONObject = call(ctx, "GET", path, null).json()
  suspend fun post(ctx: Context, path: String, json: JSONObject = JSONObject()): JSONObject = write(ctx, "POST", path, json)
  suspend fun put(ctx: Context, path: String, json: JSONObject?): JSONObject = write(ctx, "PUT", path, json)
  suspend fun patch(ctx: Context, path: String, json: JSONObject?): JSONObject = write(ctx, "PATCH", path, json)
  suspend fun delete(ctx: Context, path: String, json: JSONObject? = null): JSONObject = write(ctx, "DELETE", path, json)

  /**
   * Drop every open connection, here and in the auth client.
   */
  fun dropConnections() {
    // A failed eviction is swallowed, so the auth client's pool is still dropped.
    runCatching { http.connectionPool.evictAll() }
    RenvaTiaAuth.dropConnections()
  }

  /**
   * Multipart: one part for the bytes, text fields alongside.
   * [timeoutMs] is the read timeout for the upload.
   */
  suspend fun postFile(ctx: Context, path: String, field: String, filename: String,
                       mime: String, bytes: ByteArray,
                       fields: Map<String, String> = emptyMap(),
                       timeoutMs: Long = 0L): JSONObject =
    withContext(Dispatchers.IO) {
      // This goes straight to once, with no second try, no cache and no changed() call. timeoutMs
      // is passed as the read timeout, and there is no call deadline.
      val r = once(ctx, "POST", path, form(field, filename, bytes, mime, fields), emptyMap(), 0, null, timeoutMs)
      // A 401 triggers one refresh and a resend, using a new form.
      val final = if (r.status == 401 && RenvaTiaAuth.refreshForce(ctx))
        once(ctx, "POST", path, form(field, filename, bytes, mime, fields), emptyMap(), 0, null, timeoutMs) else r
      if (!final.ok) throw apiException(final.status, final.body)
      final.json()
    }

  // A fresh form per try, since a request body is consumed by sending it.
  private fun form(field: String, filename: String, bytes: ByteArray, mime: String, fields: Map<String, String>) =
    MultipartBody.Builder(UUID.randomUUID().toString()).setType(MultipartBody.FORM).apply {
      // The text fields come before the file part in the form.
      fields.forEach { (k, v) -> addFormDataPart(k, v) }
      addFormDataPart(field, filename, bytes.toRequestBody(mime.toMediaType()))
    }.build()
}

/** Sends the last crash report (files/crash.log) to the server and deletes it once accepted. */
internal suspend fun reportCrashRequest(ctx: Context) {
  val f = java.io.File(ctx.filesDir, "crash.log")
  if (!f.isFile) return
  ApiClient.call(ctx, "POST", "/api/crash", JSONObject().put("log", f.readText().take(64_000)))
  f.delete()
}

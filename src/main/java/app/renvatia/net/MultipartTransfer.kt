/*
 * Uploads a file in parts over HTTP PUT. `send` asks for a signed address for each batch of part
 * indexes and hands each part to a caller-supplied `transfer` on a fixed pool of workers. A
 * transfer would typically stream its byte range with `writeWindow` and issue the request with
 * `put`. `put` first checks the target address against the replaceable `acceptsUpload` predicate.
 * Batches run strictly one after another, and a batch starts only after every part of the previous
 * one has finished.
 */
package app.renvatia.net

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

object MultipartTransfer {
  // Decides whether an upload address may receive a PUT; replaceable for tests.
  internal var acceptsUpload: (String) -> Boolean = ::isProxyUrl

  /**
   * Accepts only https addresses whose host is exactly the proxy host and that carry no user-info
   * part. A string `URI` cannot parse counts as rejected.
   */
  internal fun isProxyUrl(url: String): Boolean = runCatching {
    val uri = URI(url); uri.scheme == "https" && uri.host == "proxy.uploads.example" && uri.userInfo == null
  }.getOrDefault(false)

  // Metered links use fewer parallel part uploads.
  fun parallelism(metered: Boolean) = if (metered) 4 else 8

  // Copies `length` bytes starting at `offset` from the input into the sink and reports the
  // running number of copied bytes.
  fun writeWindow(
    input: InputStream, offset: Long, length: Long, sink: BufferedSink,
    progress: (Long) -> Unit,
  ) {
    require(offset >= 0 && length >= 0)
    var current = false
    // A file stream seeks its channel forward from its current position, so the window is relative
    // to where the stream already stands. If that seek throws, the code falls back to skipping.
    if (input is FileInputStream) {
      current = try {
        input.channel.position(input.channel.position() + offset); true
      } catch (e: IOException) {
        false
      }
    }
    if (!current) {
      var skipped = 0L
      while (skipped < offset) {
        val step = input.skip(offset - skipped)
        // `skip` may return 0 before the end of the stream. A single-byte read tells a stalled
        // skip from real end of input, and it still advances by one byte.
        if (step <= 0L) {
          if (input.read() < 0) throw IOException("upload source is truncated")
          skipped += 1L
        } else {
          skipped += step
        }
      }
    }
    // Each read is capped at the bytes still owed, so nothing past the window is consumed. For
    // example, a length of 300_000 reads 262_144 bytes and then 37_856, and progress reports
    // 262_144 and then 300_000.
    val buffer = ByteArray(262_144)
    var remaining = length
    var copied = 0L
    while (remaining > 0L) {
      val n = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
      if (n < 0) throw IOException("upload source is truncated")
      if (n == 0) continue
      sink.write(buffer, 0, n)
      remaining -= n
      copied += n
      progress(copied)
    }
  }

  suspend fun send(
    indexes: List<Int>, parallelism: Int, requestUrls: suspend (List<Int>) -> Map<Int, CharSequence?>,
    transfer: suspend (Int, CharSequence) -> Unit,
  ) {
    require(parallelism in 1..8)
    // Each batch holds four parts per worker. With parallelism 4, indexes 0..39 become address
    // requests of 16, 16 and 8.
    for (batch in indexes.chunked(parallelism * 4)) {
      val urls = requestUrls(batch)
      // Every address in the batch is checked before any transfer starts, so a gap fails the batch
      // without sending any of its parts.
      if (batch.any { urls[it].isNullOrBlank() }) {
        throw IllegalArgumentException("Missing signed upload part")
      }
      // The workers share this counter to claim slots, so each part in the batch is transferred
      // exactly once. A worker stops once the claimed slot passes the end of the batch.
      val next = AtomicInteger()
      // This waits for all workers to finish. A failing transfer cancels its siblings and is
      // rethrown here, which stops the remaining batches.
      coroutineScope {
        repeat(parallelism) { launch { while (true) {
          val slot = next.getAndIncrement().takeIf { it < batch.size } ?: break
          val part = batch[slot]; transfer(part, urls.getValue(part)!!)
        } } }
      }
    }
  }

  suspend fun put(
    client: OkHttpClient, effectiveUrl: String, contentType: String?, body: RequestBody,
  ): Response = suspendCancellableCoroutine { continuation ->
    if (!acceptsUpload(effectiveUrl)) {
      continuation.resumeWithException(IOException("upload address is not the upload proxy"))
      return@suspendCancellableCoroutine
    }
    val request = Request.Builder().url(effectiveUrl).put(body).apply {
      contentType?.let { header("Content-Type", it) }
    }.build()
    val call = client.newCall(request)
    // Cancelling the suspended caller also cancels the in-flight OkHttp call.
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
      }

      override fun onResponse(call: Call, response: Response) {
        // The response is handed back open, whatever its status code, so the caller owns checking
        // and closing it.
        continuation.resume(response)
      }
    })
  }
}

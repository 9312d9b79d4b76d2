/*
 * Uploads one picked file to the server. It reuses an existing upload session first, then a
 * server-side resume for large files, and otherwise requests a new presigned upload. The server's
 * returned mode picks the path: a single PUT, no transfer when the file is already stored, or a
 * parallel multipart upload with per-part checkpoints. Every API call goes through post, which
 * first checks that the signed-in user is still the expected owner. Progress is reported through
 * onProgress, and the upload id goes to onSession so a later run can resume it.
 */
package app.renvatia.net

import android.content.Context
import android.net.ConnectivityManager

import app.renvatia.LogBus

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/** One upload of [picked]: resumes the session [sessionId] or a matching server upload when it can,
 *  else presigns a new one. Returns the created file's id. */
class UploadRun(
    private val category: String,
    private val background: Boolean,
    private val picked: UploadApi.Picked,
    private val ctx: Context,
    private val sessionId: String?,
    private val onSession: (String) -> Unit,
    private val onProgress: (done: Long, total: Long) -> Unit,
    private val expectedOwner: String,
) {
    /**
     * Works through three steps in order: session lookup, resume lookup, then presign. The first
     * non-null upload object wins. The scope parameter is not read in this body.
     */
    suspend operator fun invoke(scope: CoroutineScope): UploadApi.Done {
        val client = UploadApi.transport(category, background)
        val adult = category.startsWith("play/xxx/")
        // A hash is computed only when picked carries none and the size is between 1 and
        // 67_108_864 bytes inclusive. Empty or larger files go on with a null sha.
        val sha = picked.sha256 ?: run {
            if (picked.size in 1..67_108_864L) UploadApi.sha256(ctx, picked.uri) else null
        }

        var resumed: JSONObject? = null
        if (sessionId != null) {
            try {
                resumed = post(ctx, expectedOwner, adult, "/api/uploads/session/$sessionId", JSONObject()).optJSONObject("upload")
            } catch (e: ApiClient.ApiException) {
                // Only the three expired, aborted or not-found codes are swallowed, so the run
                // falls through to resume or presign. Any other API error ends the run.
                if (e.code !in setOf("upload_expired", "upload_aborted", "upload_not_found")) throw e
            }
        }
        // The resume lookup runs only for files of at least 16_777_216 bytes, and only when no
        // session was recovered.
        if (resumed == null && picked.size >= 16_777_216L) {
            val body = JSONObject().put("filename", picked.name).put("sizeBytes", picked.size).put("category", category)
            picked.folderId?.let { body.put("folderId", it) }
            resumed = post(ctx, expectedOwner, adult, "/api/uploads/resume", body).optJSONObject("upload")
        }

        // Presign is the last resort. It uses getJSONObject, so a reply without "upload" throws
        // here, whereas the earlier lookups tolerate it.
        val up = resumed ?: run {
            val presign = JSONObject().put("filename", picked.name).put("mime", picked.mime).put("sizeBytes", picked.size).put("category", category)
            picked.capturedAt?.let { presign.put("capturedAt", it) }
            picked.folderId?.let { presign.put("folderId", it) }
            val gpsLat = picked.gpsLat; val gpsLng = picked.gpsLng
            if (gpsLat != null && gpsLng != null) presign.put("gpsLat", gpsLat).put("gpsLng", gpsLng)
            sha?.let { presign.put("sha256", it) }
            post(ctx, expectedOwner, adult, "/api/uploads/presign", presign).getJSONObject("upload")
        }
        val uploadId = up.getString("id")
        // Deduplicated and completed uploads have nothing to resume, so no session id is reported
        // for them.
        if (up.getString("mode") !in setOf("deduplicated", "completed")) onSession(uploadId)
        // "(resumed)" marks that the upload object came from the session or resume lookup rather
        // than from presign.
        LogBus.log("UP", "presign ${up.getString("mode")} $uploadId${if (resumed != null) " (resumed)" else ""}")

        return when (up.getString("mode")) {
            "single" -> {
                // The server may dictate a content-type header, and picked.mime is used only when
                // it does not.
                val hdrs = up.optJSONObject("headers") ?: JSONObject()
                val putStream = UploadApi.streamBody(ctx, picked, 0, picked.size, picked.mime) { sent -> onProgress(sent, picked.size) }
                MultipartTransfer.put(client, up.getString("uploadUrl"), hdrs.optString("content-type", picked.mime), putStream).etag()
                val out = post(ctx, expectedOwner, adult, "/api/uploads/complete", JSONObject().put("uploadId", uploadId))
                UploadApi.Done(out.getJSONObject("file").getString("id"), sha)
            }
            "completed", "deduplicated" -> {
                // No bytes are sent here. Progress jumps straight to full, and the existing file
                // id is returned.
                onProgress(picked.size, picked.size)
                UploadApi.Done(up.getString("existingFileId"), sha)
            }
            else -> {
                onSession(uploadId)
                val partSize = up.getLong("partSize"); val partCount = up.getInt("partCount")
                val completed = mutableMapOf<Int, String>()
                val done = up.optJSONArray("completed") ?: JSONArray()
                for (i in 0 until done.length()) {
                    val o = done.getJSONObject(i); completed[o.getInt("partNumber")] = o.getString("etag")
                }
                // Slot 0 stays unused, so its zero adds nothing to the sum.
                val partDone = LongArray(partCount + 1)   // index = part number (1-based)
                val progressLock = Any()
                fun setPart(n: Int, bytes: Long) = synchronized(progressLock) {
                    partDone[n] = bytes; onProgress(partDone.sum(), picked.size)
                }
                // Parts the server already has count as fully sent. The last part may be shorter:
                // with size 20, partSize 8 and part 3, the part counts min(8, 20 − 16) = 4.
                for (n in completed.keys) partDone[n] = minOf(partSize, picked.size - (n - 1) * partSize)
                synchronized(progressLock) { onProgress(partDone.sum(), picked.size) }

                // Only parts missing from the server's completed list are uploaded, in ascending
                // order.
                val todo = (1..partCount).filter { it !in completed }
                val metered = ctx.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true
                // On a metered network, MultipartTransfer.parallelism chooses the stream count.
                val parallel = MultipartTransfer.parallelism(metered)

                suspend fun uploadPart(n: Int, url: CharSequence) {
                    val off = ((n - 1) * partSize)
                    val len = minOf(partSize, picked.size - off)
                    val t0 = System.currentTimeMillis()
                    var etag = ""
                    // Each part gets up to three attempts. After a failure its progress resets to
                    // 0 and the wait is 1 s, then 2 s, and the third IOException propagates.
                    for (attempt in 1..3) {
                        try {
                            etag = MultipartTransfer.put(client, url.toString(), null, UploadApi.streamBody(ctx, picked, off, len, null) { sent -> setPart(n, sent) }).etag()
                            break
                        } catch (e: IOException) {
                            if (attempt == 3) throw e
                            setPart(n, 0)
                            delay(attempt * 1000L)
                        }
                    }
                    setPart(n, len)
                    // Parts run concurrently, so writes to the shared completed map are
                    // synchronized.
                    synchronized(completed) { completed[n] = etag }
                    val ms = System.currentTimeMillis() - t0
                    // Logging covers only the first remaining part and every 25th part. The
                    // coerceAtLeast guards the rate against division by zero for very fast parts.
                    if (n == todo.first() || n % 25 == 0) {
                        val secs = ms / 1000.0
                        LogBus.log("UP", "part $n/$partCount · ${len / (1 shl 20)} MB in ${"%.1f".format(secs)} s · ${"%.2f".format(len / 1048576.0 / secs.coerceAtLeast(0.001))} MB/s per stream × $parallel · ${UploadApi.network(ctx)}")
                    }
                    // Progress checkpoint: a failed call is ignored, cancellation is not.
                    try {
                        // Each finished part is reported at once, so an interrupted run can later
                        // resume with this part already counted.
                        post(ctx, expectedOwner, adult, "/api/uploads/progress",
                            JSONObject().put("uploadId", uploadId).put("parts", JSONArray().put(JSONObject().put("partNumber", n).put("etag", etag))))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {}
                }
                // Uploads the remaining parts in parallel; each part of a batch is signed on its own.
                MultipartTransfer.send(todo, parallel, { batch ->
                    batch.associateWith { n ->
                        post(ctx, expectedOwner, adult, "/api/uploads/sign-batch", JSONObject().put("uploadId", uploadId).put("partNumbers", JSONArray().put(n)))
                            .getJSONArray("urls").getJSONObject(0).getString("url")
                    }
                }, ::uploadPart)

                // Completion lists every part sorted by part number, both those recovered from the
                // server and those uploaded in this run.
                val out = post(ctx, expectedOwner, adult, "/api/uploads/complete", JSONObject().put("uploadId", uploadId).put("parts", JSONArray().apply {
                    completed.toSortedMap().forEach { (n, e) -> put(JSONObject().put("partNumber", n).put("etag", e)) }
                }))
                UploadApi.Done(out.getJSONObject("file").getString("id"), sha)
            }
        }
    }

    /** The part's ETag from an upload PUT's answer, which is closed here; a refused PUT fails. */
    private fun Response.etag(): String = use {
        if (!it.isSuccessful) throw IOException("upload PUT refused (${it.code})")
        it.header("ETag").orEmpty()
    }

    // Identity check: cancels when the signed-in user is no longer the expected one.
    private suspend fun post(context: Context, expected: String, adult: Boolean, path: String, body: JSONObject): JSONObject {
        // The owner is checked before every call. A mismatch throws CancellationException, which
        // the coroutine machinery treats as cancellation rather than failure.
        if (RenvaTiaAuth.userId(context) != expected) throw CancellationException("upload account changed")
        // Once started, a request runs to the end even if the caller is cancelled, so the server's
        // state and the local view do not diverge mid-call.
        return withContext(NonCancellable) {
            val hdr = if (adult) AdultApi.uploadHeaders(context) else emptyMap()
            // The expected user id goes along with the request, and adult categories add extra
            // upload headers.
            ApiClient.call(context, "POST", path, body, headers = hdr, userId = expected).json()
        }
    }
}

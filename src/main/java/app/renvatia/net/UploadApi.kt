/*
 * The device side of an upload (UploadRun does the server side): the file picked for upload
 * (Picked) and the file the server made of it (Done), the HTTP client the PUTs to the upload proxy
 * go through, the file's SHA-256 for the server's dedupe, a request body that streams one byte
 * window of the file, and a word for the network in use, for the upload log.
 */
package app.renvatia.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink

object UploadApi {
    /** A device file to upload, with what the server is told about it. */
    data class Picked(
        val uri: Uri,
        val name: String,
        val mime: String,
        val size: Long,
        val sha256: String? = null,
        val folderId: String? = null,
        val capturedAt: String? = null,
        val gpsLat: Double? = null,
        val gpsLng: Double? = null,
    )

    /** The server's file for an upload, and the hash the upload was sent with. */
    data class Done(val fileId: String, val sha256: String?)

    private val foreground = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Queued (background) uploads wait longer on a slow link before a part counts as failed. */
    private val background = foreground.newBuilder()
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /** The client for the PUTs of an upload of [category]. */
    fun transport(category: String, background: Boolean): OkHttpClient =
        if (background) this.background else foreground

    /** Lower-case hex SHA-256 of the file's bytes, or null when it can't be read. */
    fun sha256(ctx: Context, uri: Uri): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
            val buf = ByteArray(262_144)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * A body of the [length] bytes of [picked] from [offset], read from the file each time it is
     * written (a retried part reads it again); [progress] gets the bytes written so far.
     */
    fun streamBody(ctx: Context, picked: Picked, offset: Long, length: Long, mime: String?, progress: (Long) -> Unit) =
        object : RequestBody() {
            override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                ctx.contentResolver.openInputStream(picked.uri)!!.use {
                    MultipartTransfer.writeWindow(it, offset, length, sink, progress)
                }
            }
        }

    /** "wifi", "cellular", "ethernet", "other" or "offline". */
    fun network(ctx: Context): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return "offline"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "offline"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}

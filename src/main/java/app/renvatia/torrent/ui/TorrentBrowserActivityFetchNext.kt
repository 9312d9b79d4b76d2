/*
 * Performs one HTTP step of a torrent download. The server either redirects, in which case the
 * next absolute URL is returned so a caller can request again, or answers with a body that is
 * streamed into a file in the account's inbox folder. The file is then placed in result and null
 * is returned. The size limit of 16 MiB is checked against the declared length and again while
 * reading. The coroutine is checked after every chunk, so cancelling stops the transfer.
 */
package app.renvatia.torrent.ui

import app.renvatia.torrent.TorrentFiles

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Requests [target] once. Returns the resolved redirect location, or null after the
 * downloaded file has been stored in [result].
 */
internal suspend fun fetchNext(
    scope: CoroutineScope,
    activity: TorrentBrowserActivity,
    target: Ref.ObjectRef<String>,
    userAgent: String,
    cookie: String?,
    referer: String?,
    client: OkHttpClient,
    result: Ref.ObjectRef<File>
): String? {
    val request = Request.Builder().url(target.element).header("User-Agent", userAgent).apply {
        cookie?.let { header("Cookie", it) }
        // Referer is sent only when its host equals the target's host, so the originating page is
        // not passed to another host.
        referer?.takeIf { URI(it).host == URI(target.element).host }?.let { header("Referer", it) }
    }.build()
    return client.newCall(request).execute().use { response ->
        if (response.code in 300..399) {
            // A relative Location is resolved against the current target, so "/dl/a.torrent" keeps
            // the current host. A redirect with no Location throws.
            return@use response.header("Location")
                ?.let { URI(target.element).resolve(it).toString() }
                ?: error("torrent_invalid")
        }
        if (!response.isSuccessful) error("HTTP ${response.code}")
        val body = response.body ?: error("torrent_invalid")
        // contentLength is -1 when the length is unknown, so this check passes and the running
        // total in the loop enforces the limit.
        if (body.contentLength() > 16 * 1024 * 1024) throw IllegalArgumentException("torrent_invalid")
        val dir = File(activity.filesDir, "torrent_inbox/${TorrentFiles.ownerKey(activity.account)}").apply { mkdirs() }
        // A random .part name is used, and the file takes the .torrent name only after the full
        // copy succeeds.
        val part = File(dir, "${UUID.randomUUID()}.part")
        try {
            FileOutputStream(part).use { out ->
                var total = 0
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Once the total passes 16,777,216 bytes this throws
                        // IllegalArgumentException, and the finally block removes the partial
                        // file.
                        require(total <= 16 * 1024 * 1024)
                        out.write(buffer, 0, read)
                        scope.ensureActive()
                    }
                }
                val torrent = File(dir, "${part.nameWithoutExtension}.torrent")
                check(part.renameTo(torrent))
                result.element = torrent
            }
            null
        } finally {
            // Removes the .part file after any exception or cancellation. After a successful
            // rename, no file with that name remains.
            part.delete()
        }
    }
}

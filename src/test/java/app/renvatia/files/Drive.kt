/*
 * Test helper: puts a file on the signed-in account's Drive through the app's upload queue and
 * waits for it to arrive.
 */
package app.renvatia.files

import android.net.Uri
import androidx.core.content.FileProvider
import app.renvatia.Jobs.ctx
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.work.Uploads
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

object Drive {
    /** A device file of [bytes] named [name], as a content uri. */
    fun deviceFile(name: String, bytes: ByteArray): Uri {
        val f = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        // FileProvider keeps the paths it first saw for the whole JVM, but each test has its own.
        val paths = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        paths.clear()
        return FileProvider.getUriForFile(ctx, "app.renvatia.fileprovider", f).also { paths.clear() }
    }

    /** Uploads [name] into [folderId] (the root when null); the server's file id. */
    suspend fun put(name: String, bytes: ByteArray, folderId: String? = null, category: String = "drive"): String {
        val uri = deviceFile(name, bytes)
        Uploads.enqueue(ctx, listOf(uri), category, folderId = folderId)
        return awaitJobs { jobs -> jobs.firstOrNull { it.uri == uri.toString() && it.state == "done" } }.fileId!!
    }

    /** Waits (60 s at most) until [pick] finds a job among the account's; a failed job fails. */
    suspend fun <T : Any> awaitJobs(pick: (List<UploadJob>) -> T?): T = withTimeout(60_000) {
        var found: T? = null
        UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first { all ->
            all.firstOrNull { it.state == "failed" }?.let { error("upload failed: ${it.error}") }
            found = pick(all)
            found != null
        }
        found!!
    }
}

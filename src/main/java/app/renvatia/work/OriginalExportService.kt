/*
 * The foreground service that saves a file's original to the document the user picked: it claims
 * the transfer OriginalExports handed over by key, shows notification 6402 with the progress, and
 * runs an OriginalExportTask; cancelling the service stops the copy and its HTTP call. OriginalCopy
 * holds the copy's rules: the proxy host an original may come from, a safe file name, and the
 * checked byte stream.
 */
package app.renvatia.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.renvatia.core.design.R
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient

class OriginalExportService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Follows no redirects: an original comes from the proxy host itself. */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /** The download under way, cancelled with the service. */
    @Volatile internal var activeCall: Call? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val transfer = intent?.getStringExtra("transfer")?.let(OriginalExports::take)
        if (transfer == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.mobile_originalDownload), NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(6402, notice(0))
        scope.launch { OriginalExportTask(transfer, this@OriginalExportService, startId).run(this) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        activeCall?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /** The export's notification at [percent]; [done] says the original is saved. */
    internal fun notice(percent: Int, done: Boolean = false): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(if (done) R.string.mobile_originalSaved else R.string.mobile_originalSaving))
            .setProgress(if (done) 0 else 100, percent, false)
            .setOngoing(!done)
            .setOnlyAlertOnce(true)
            .build()

    private companion object {
        const val CHANNEL = "originals"
    }
}

object OriginalCopy {
    /** Refuses an original address other than https://proxy.mediahost.example (no user info). */
    fun requireProxy(url: String) {
        val ok = runCatching {
            val u = URI(url)
            u.scheme == "https" && u.host == "proxy.mediahost.example" && u.userInfo == null
        }.getOrDefault(false)
        if (!ok) error("original_host_refused")
    }

    /** [name] as a document name: no path separators or control characters, never blank. */
    fun safeName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.').ifBlank { "original" }

    /**
     * Copies [input] to [output]; [check] runs before each chunk (it throws to stop), [progress]
     * gets the bytes copied so far. The copy must come to exactly [size] bytes.
     */
    fun stream(input: InputStream, output: OutputStream, size: Long, check: () -> Unit, progress: (Long) -> Unit) {
        val buf = ByteArray(65_536)
        var copied = 0L
        while (true) {
            check()
            val n = input.read(buf)
            if (n < 0) break
            copied += n
            if (copied > size) throw IOException("original_size_changed")
            output.write(buf, 0, n)
            progress(copied)
        }
        if (copied != size) throw IOException("original_size_changed")
    }
}

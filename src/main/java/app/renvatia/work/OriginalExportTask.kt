/*
 * Copies one original file from its URL into the chosen destination on behalf of a foreground
 * service, and checks before, during and after the copy that the signed-in account still owns the
 * transfer. The call uses the service's HTTP client and is held in service.activeCall for the
 * whole run. Progress and the final state go to OriginalExports and to notification 6402. On
 * failure or cancellation the partial destination is removed. Either way, the service always
 * leaves the foreground and stops itself with this task's start id.
 */
package app.renvatia.work

import android.app.NotificationManager
import android.app.Service
import android.os.SystemClock
import app.renvatia.net.RenvaTiaAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.Request

internal class OriginalExportTask(
    private val transfer: OriginalExports.Transfer,
    private val service: OriginalExportService,
    private val startId: Int,
) {
    suspend fun run(scope: CoroutineScope) {
        var success = false
        try {
            // Ownership is checked here, inside the stream callback and again after the copy, so
            // an account switch at any point fails the run as account_changed.
            if (transfer.owner != RenvaTiaAuth.userId(service)) error("account_changed")
            OriginalCopy.requireProxy(transfer.file.url)
            val call = service.client.newCall(
                Request.Builder().url(transfer.file.url).build(),
            )
            service.activeCall = call
            call.execute().use { response ->
                if (response.code != 200) error("original_unavailable")
                // Only media types are compared, ignoring parameters after ';' and letter case; a
                // missing header also fails because null is not true.
                if (response.header("Content-Type")?.substringBefore(';')?.trim()
                        ?.equals(transfer.file.mime.substringBefore(';').trim(), true) != true
                ) error("original_type_changed")
                val input = response.body?.byteStream() ?: error("original_unavailable")
                // Mode "wt" truncates any existing content before writing.
                val output = service.contentResolver.openOutputStream(transfer.destination, "wt")
                    ?: error("destination_unavailable")
                output.use {
                    var lastNotice = 0L
                    OriginalCopy.stream(input, output, transfer.file.size, {
                        scope.ensureActive()
                        if (transfer.owner != RenvaTiaAuth.userId(service)) error("account_changed")
                    }) { copied ->
                        // Throttle progress updates to one every 250 ms.
                        val now = SystemClock.elapsedRealtime()
                        // lastNotice starts at zero, so the first chunk normally posts at once.
                        if (now - lastNotice >= 250L) {
                            lastNotice = now
                            OriginalExports.update(transfer, "saving", copied)
                            // Percent is copied over size, so 512 of 2048 bytes gives 25; a size
                            // of zero shows 0 and avoids dividing by zero.
                            service.getSystemService(NotificationManager::class.java)?.notify(
                                6402,
                                service.notice(if (transfer.file.size > 0) (copied * 100.0 / transfer.file.size).toInt() else 0),
                            )
                        }
                    }
                }
            }
            // Without this check, a cancel that lands after the last chunk would still be reported
            // as saved.
            scope.ensureActive()
            if (transfer.owner != RenvaTiaAuth.userId(service)) error("account_changed")
            success = true
            OriginalExports.update(transfer, "saved", transfer.file.size)
        } catch (e: CancellationException) {
            OriginalExports.update(transfer, "cancelled", 0)
        } catch (e: Exception) {
            // An ordinary error raised after the scope was cancelled is reported as cancelled, not
            // failed.
            OriginalExports.update(transfer, if (scope.isActive) "failed" else "cancelled", 0)
        } finally {
            if (!success) {
                OriginalExports.removePartial(service, transfer.destination)
            }
            service.activeCall = null
            service.stopForeground(if (success) Service.STOP_FOREGROUND_DETACH else Service.STOP_FOREGROUND_REMOVE)
            if (success) service.getSystemService(NotificationManager::class.java)?.notify(6402, service.notice(100, true))
            service.stopSelf(startId)
        }
    }
}

/*
 * Keeps the process in the foreground while torrents download or seed, so the engine's session
 * is not killed with the app in the background. It opens the engine, shows a low-priority
 * notification, and stops itself once the engine is no longer busy. stop ends it at once (the
 * sign-out teardown).
 */
package app.renvatia.torrent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.renvatia.core.design.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Foreground service for running torrents. */
class TorrentService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICATION, notification(),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        scope.launch {
            runCatching { TorrentEngine.open(this@TorrentService) }
            // The first supervision pass runs within three seconds of opening and sets busy.
            delay(5_000)
            TorrentEngine.busy.first { !it }
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.mobile_torrentTitle), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.mobile_torrentTitle))
            .setContentText(getString(R.string.mobile_torrentDownloading))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "torrent"
        private const val NOTIFICATION = 7401

        /** Starts the service, for example when a download starts. */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TorrentService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TorrentService::class.java))
        }
    }
}

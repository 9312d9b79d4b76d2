/*
 * Background upload of the GPS queue through WorkManager: each run flushes the queued fixes of the
 * signed-in account once a network is up. schedule keeps a periodic run going while tracking;
 * scheduleOneShot asks for one more run, e.g. after a workout stops.
 */
package app.renvatia.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.renvatia.net.Uploader
import java.util.concurrent.TimeUnit

class FlushWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        Uploader.flush(applicationContext)
        return Result.success()
    }

    companion object {
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequestBuilder<FlushWorker>(15, TimeUnit.MINUTES)
                .setConstraints(online)
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork("gps_flush", ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun scheduleOneShot(ctx: Context) {
            val request = OneTimeWorkRequestBuilder<FlushWorker>().setConstraints(online).build()
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork("gps_flush_once", ExistingWorkPolicy.REPLACE, request)
        }
    }
}

/*
 * Keeps background tracking alive: while armed, a periodic WorkManager job restarts
 * LocationService when the system has killed it. An explicit stop cancels it.
 */
package app.renvatia.work

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.renvatia.LocationService
import java.util.concurrent.TimeUnit

object LocationWatchdog {
    /**
     * The unique work name that schedule and cancel both use; cancel only finds the job if it
     * matches what schedule enqueued.
     */
    private const val NAME = "location_watchdog"

    /**
     * KEEP leaves a watchdog that is already enqueued in place, so calling this again while armed
     * doesn't reset its 15-minute period.
     */
    fun schedule(ctx: Context) {
        val request = PeriodicWorkRequestBuilder<Check>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }

    class Check(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            // Starts the service only when it reports itself not running; otherwise this run does
            // nothing.
            if (!LocationService.isRunning) {
                // A start that throws is swallowed, so this run still ends normally and the next
                // period tries again.
                runCatching {
                    ContextCompat.startForegroundService(
                        applicationContext, Intent(applicationContext, LocationService::class.java))
                }
            }
            // Success is returned in every case, so WorkManager never retries this run with
            // backoff.
            return Result.success()
        }
    }
}

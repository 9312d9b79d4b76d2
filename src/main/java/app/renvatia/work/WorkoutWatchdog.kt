/*
 * Keeps a workout recording alive: while armed, a periodic WorkManager job restarts WorkoutService
 * when a workout is still marked active but the service has been killed. The service resumes the
 * saved session itself.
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
import app.renvatia.WorkoutService
import java.util.concurrent.TimeUnit

object WorkoutWatchdog {
    private const val NAME = "workout_watchdog"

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
            val active = applicationContext.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
                .getBoolean("workout_active", false)
            if (!active) {
                cancel(applicationContext)
            } else if (!WorkoutService.isRunning) {
                runCatching {
                    ContextCompat.startForegroundService(
                        applicationContext, Intent(applicationContext, WorkoutService::class.java))
                }
            }
            return Result.success()
        }
    }
}

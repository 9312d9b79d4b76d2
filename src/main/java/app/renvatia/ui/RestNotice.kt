/*
 * The live workout's rest notices: an ongoing one counting down the rest, and one when the rest is
 * over. Each has its own id, so clearing the countdown leaves the "rest done" notice standing.
 */
package app.renvatia.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.renvatia.core.design.R

object RestNotice {
    private const val CHANNEL = "gym_rest"
    private const val RUNNING = 7301
    private const val DONE = 7302

    private fun post(ctx: Context, id: Int, build: NotificationCompat.Builder.() -> Unit) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.mobile_gymRestTimer), NotificationManager.IMPORTANCE_DEFAULT))
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            android.app.PendingIntent.getActivity(ctx, 0, it, android.app.PendingIntent.FLAG_IMMUTABLE)
        }
        val notice = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_stat).setContentIntent(open).apply(build).build()
        runCatching { nm.notify(id, notice) }
    }

    /** The ongoing countdown of a rest of [seconds]. */
    fun start(ctx: Context, label: String, seconds: Int) = post(ctx, RUNNING) {
        setContentTitle(label).setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(true)
            .setChronometerCountDown(true).setWhen(System.currentTimeMillis() + seconds * 1000L)
    }

    /** The rest is over. */
    fun done(ctx: Context, text: String) {
        clear(ctx)
        post(ctx, DONE) { setContentTitle(text).setAutoCancel(true) }
    }

    /** Takes the countdown away. */
    fun clear(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(RUNNING)
    }
}

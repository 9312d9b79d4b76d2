/*
 * Plays one ringing alarm: its sound on the alarm stream (rising from quiet when the alarm is
 * gradual), a repeating vibration, and a high-priority notification whose full-screen intent opens
 * AlarmRingActivity over the lock screen. stop ends all three; snooze also stores the snooze time,
 * which reschedules through AlarmStore.
 */
package app.renvatia.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import app.renvatia.core.design.R
import java.io.File

/** The alarm that is ringing now, if any, and its sound and vibration. */
object AlarmRinging {
    private const val CHANNEL = "alarm_ring"
    private const val NOTIFICATION = 7301

    /** The ringing alarm; null when none rings. */
    @Volatile
    var current: Alarm? = null
        private set
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val main = Handler(Looper.getMainLooper())

    fun start(ctx: Context, alarm: Alarm) {
        val app = ctx.applicationContext
        stop(app)
        current = alarm
        player = runCatching { play(app, source(alarm.sound)) }
            .recoverCatching { play(app, source(AlarmSound.Default)) }.getOrNull()
        player?.let { if (alarm.gradual) rise(it, 0) }
        if (alarm.vibrate) {
            vibrator = app.getSystemService(Vibrator::class.java)?.also {
                it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
            }
        }
        notify(app, alarm)
    }

    /** Stops the sound and vibration and removes the notification. */
    fun stop(ctx: Context) {
        main.removeCallbacksAndMessages(null)
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        vibrator?.cancel()
        vibrator = null
        current = null
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION)
    }

    /** Stops ringing and rings [alarm] again after its snooze length. */
    fun snooze(ctx: Context, alarm: Alarm) {
        stop(ctx)
        AlarmStore.put(ctx, alarm.copy(snoozeAt = System.currentTimeMillis() + alarm.snoozeMinutes * 60_000L))
    }

    private fun source(sound: AlarmSound): Uri = when (sound) {
        is AlarmSound.Uri -> Uri.parse(sound.uri)
        is AlarmSound.Song -> Uri.fromFile(File(sound.path))
        AlarmSound.Default -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }

    private fun play(ctx: Context, uri: Uri): MediaPlayer {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            )
            mp.setDataSource(ctx, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            mp.release()
            throw e
        }
        return mp
    }

    /** Raises the volume in 20 steps of 1.5 s, from 5 % to full in 30 s. */
    private fun rise(mp: MediaPlayer, step: Int) {
        val volume = (0.05f + 0.95f * step / 20f).coerceAtMost(1f)
        runCatching { mp.setVolume(volume, volume) }
        if (step < 20) main.postDelayed({ if (player === mp) rise(mp, step + 1) }, 1_500)
    }

    private fun notify(ctx: Context, alarm: Alarm) {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.tools_alarm), NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null); enableVibration(false) }
        )
        val open = PendingIntent.getActivity(
            ctx, alarm.id, AlarmRingActivity.intent(ctx, alarm.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = alarm.label.ifBlank { ctx.getString(R.string.alarm_ringing) }
        val notification = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle("%02d:%02d".format(alarm.hour, alarm.minute))
            .setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build()
        runCatching { manager.notify(NOTIFICATION, notification) }
    }
}

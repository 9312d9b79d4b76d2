/*
 * Receives the system alarm set by AlarmScheduler. It marks the alarm as rung (the snooze is used
 * up and a one-shot alarm turns off), which reschedules the next one through AlarmStore, then
 * starts the ringing: sound, vibration and the full-screen ring screen.
 */
package app.renvatia.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires the alarm whose id the scheduled intent carries. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AlarmScheduler.EXTRA_ID, 0)
        val alarm = AlarmStore.list(context).firstOrNull { it.id == id } ?: return
        val rung = alarm.copy(snoozeAt = 0, enabled = alarm.enabled && alarm.days.isNotEmpty())
        AlarmStore.put(context, rung)
        AlarmRinging.start(context, rung)
    }
}

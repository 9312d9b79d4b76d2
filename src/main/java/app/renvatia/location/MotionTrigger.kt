/*
 * Wakes LocationService out of still mode: while armed, the significant-motion sensor's one-shot
 * trigger restarts the service with motion_detected set. Devices without the sensor rely on the
 * service's own low-power fixes instead.
 */
package app.renvatia.location

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import androidx.core.content.ContextCompat
import app.renvatia.LocationService

class MotionTrigger(private val context: Context) {
    private val sm = context.getSystemService(SensorManager::class.java)
    private val sensor: Sensor? = sm?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    private val listener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent?) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationService::class.java).putExtra("motion_detected", true),
            )
        }
    }

    fun arm() {
        sensor?.let { sm?.requestTriggerSensor(listener, it) }
    }

    fun disarm() {
        sensor?.let { sm?.cancelTriggerSensor(listener, it) }
    }
}

/*
 * Reads the barometer while started; hPa is the latest pressure, or null on devices without one
 * or before the first reading.
 */
package app.renvatia.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class PressureTracker(context: Context) {
    private val sm: SensorManager? = context.getSystemService(SensorManager::class.java)

    @Volatile var hPa: Float? = null; private set

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            hPa = event.values[0]
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    fun start() {
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        sm?.unregisterListener(listener)
    }
}

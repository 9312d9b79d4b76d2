/*
 * The device's latest tracked position for live sharing: LocationService marks tracking on or off
 * and hands over each fix it accepts; ensureTracking starts the service when a live share needs
 * positions and tracking is off.
 */
package app.renvatia.net

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.renvatia.LocationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LiveFix {
    data class Fix(val lat: Double, val lng: Double, val timeMs: Long)

    @Volatile var tracking = false
        private set

    private val _fix = MutableStateFlow<Fix?>(null)
    val fix: StateFlow<Fix?> = _fix.asStateFlow()

    fun setTracking(on: Boolean) {
        tracking = on
    }

    fun update(lat: Double, lng: Double, timeMs: Long) {
        _fix.value = Fix(lat, lng, timeMs)
    }

    fun ensureTracking(ctx: Context) {
        if (tracking) return
        ContextCompat.startForegroundService(ctx, Intent(ctx, LocationService::class.java))
    }
}

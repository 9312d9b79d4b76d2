/*
 * Fused location updates for LocationService, with the request tuned to the current activity:
 * tight and frequent in a vehicle or on a bike, looser on foot, and a low-power check every five
 * minutes while the device is still. Each fix goes to the callback given at construction.
 */
package app.renvatia.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationProvider(context: Context, private val onFix: (Location) -> Unit) {
    private val fused = LocationServices.getFusedLocationProviderClient(context)
    private var requested = false

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) onFix(loc)
        }
    }

    /** (Re)starts updates for [activity]: a DetectedActivity label, "unknown" or "still_check". */
    @SuppressLint("MissingPermission")
    fun start(activity: String) {
        val (priority, intervalMs) = when (activity) {
            "still_check" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY to 300_000L
            "in_vehicle", "on_bicycle" -> Priority.PRIORITY_HIGH_ACCURACY to 3_000L
            "walking", "running" -> Priority.PRIORITY_HIGH_ACCURACY to 10_000L
            else -> Priority.PRIORITY_HIGH_ACCURACY to 5_000L
        }
        val request = LocationRequest.Builder(priority, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .build()
        if (requested) fused.removeLocationUpdates(callback)
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        requested = true
    }

    fun stop() {
        if (requested) fused.removeLocationUpdates(callback)
        requested = false
    }
}

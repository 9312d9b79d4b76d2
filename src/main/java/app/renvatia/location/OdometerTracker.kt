/*
 * The device's running odometer: the distance between successive saved GPS fixes, added up and
 * kept in preferences across restarts until the user resets it.
 */
package app.renvatia.location

import android.content.Context
import android.location.Location

object OdometerTracker {
    private const val PREFS = "odometer"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Total distance in metres since the last reset. */
    fun totalMeters(ctx: Context): Double =
        Double.fromBits(prefs(ctx).getLong("total_m", 0L))

    /** Adds the step from the previous fix to [loc] and returns the new total in metres. */
    @Synchronized
    fun update(ctx: Context, loc: Location): Double {
        val p = prefs(ctx)
        var total = totalMeters(ctx)
        if (p.contains("last_lat")) {
            val step = FloatArray(1)
            Location.distanceBetween(
                Double.fromBits(p.getLong("last_lat", 0L)), Double.fromBits(p.getLong("last_lng", 0L)),
                loc.latitude, loc.longitude, step,
            )
            total += step[0]
        }
        p.edit()
            .putLong("total_m", total.toRawBits())
            .putLong("last_lat", loc.latitude.toRawBits())
            .putLong("last_lng", loc.longitude.toRawBits())
            .apply()
        return total
    }

    /** Starts again from zero; the next fix only sets the starting point. */
    @Synchronized
    fun reset(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}

/*
 * Follows the GNSS satellite status while started: how many satellites are in view, how many were
 * used in the last fix and their mean carrier-to-noise density (dB-Hz). Values are null until the
 * first status arrives.
 */
package app.renvatia.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class GnssStatusTracker(context: Context) {
    private val lm = context.getSystemService(LocationManager::class.java)!!

    @Volatile var satellitesUsed: Int? = null; private set
    @Volatile var satellitesInView: Int? = null; private set
    @Volatile var avgCn0: Float? = null; private set

    private val callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var used = 0
            var cn0 = 0f
            for (i in 0 until status.satelliteCount) {
                if (status.usedInFix(i)) {
                    used++
                    cn0 += status.getCn0DbHz(i)
                }
            }
            satellitesInView = status.satelliteCount
            satellitesUsed = used
            avgCn0 = if (used > 0) cn0 / used else null
        }
    }

    /** Needs fine-location permission; the callers check it first. */
    @SuppressLint("MissingPermission")
    fun start() {
        lm.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
    }

    fun stop() {
        lm.unregisterGnssStatusCallback(callback)
    }
}

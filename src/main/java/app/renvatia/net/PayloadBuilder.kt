/*
 * The GPS ingest's wire form of one queued fix: the read side's point keys (lat, lng, speed,
 * battery, accuracy, activityType, at, heading, altitude, isCharging) in its units (speed in m/s
 * from the recorded km/h, battery in percent from the recorded fraction) plus the device, session
 * and fix-quality readings. Unknown readings are left out.
 */
package app.renvatia.net

import app.renvatia.data.GpsPoint
import org.json.JSONObject

object PayloadBuilder {
    /** [p] as the JSON text posted to the ingest endpoint for [deviceId]. */
    fun build(deviceId: String, p: GpsPoint): String = JSONObject()
        .put("deviceId", deviceId)
        .put("sessionId", p.sessionId)
        .put("at", p.timestamp)
        .put("lat", p.latitude)
        .put("lng", p.longitude)
        .put("speed", p.speed / 3.6)
        .put("accuracy", p.accuracy.toDouble())
        .put("heading", p.heading?.toDouble())
        .put("altitude", p.altitude)
        .put("battery", Math.round(p.batteryLevel * 100))
        .put("isCharging", p.isCharging)
        .put("isMoving", p.isMoving)
        .put("activityType", p.activityType)
        .put("odometer", p.odometer)
        .put("verticalAccuracy", p.verticalAccuracy?.toDouble())
        .put("speedAccuracy", p.speedAccuracy?.toDouble())
        .put("bearingAccuracy", p.bearingAccuracy?.toDouble())
        .put("provider", p.provider)
        .put("isMock", p.isMockLocation)
        .put("satellitesUsed", p.satellitesUsed)
        .put("satellitesInView", p.satellitesInView)
        .put("avgCn0", p.avgCn0?.toDouble())
        .put("networkType", p.networkType)
        .put("pressureHpa", p.pressureHpa?.toDouble())
        .toString()
}

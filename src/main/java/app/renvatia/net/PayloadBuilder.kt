/*
 * The GPS ingest's wire form of one queued fix: the read side's point keys (lat, lng, speed,
 * battery, accuracy, activityType, at, heading, altitude, isCharging) plus the device, session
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
        .put("speed", p.speed.toDouble())
        .put("accuracy", p.accuracy.toDouble())
        .put("heading", p.heading?.toDouble())
        .put("altitude", p.altitude)
        .put("battery", p.batteryLevel.toDouble())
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

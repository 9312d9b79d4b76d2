/*
 * Builds the JSON body of one GPS point for the tracker's ingest endpoint. Keys the read side of
 * the GPS API also uses (lat, lng, speed, battery, accuracy, activityType, at, heading, altitude,
 * isCharging) keep those names; nullable readings are left out when unknown.
 */
package app.renvatia.net

import app.renvatia.data.GpsPoint
import org.json.JSONObject

object PayloadBuilder {
    fun build(deviceId: String, p: GpsPoint): String = JSONObject()
        .put("deviceId", deviceId)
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
        .put("sessionId", p.sessionId)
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

/*
 * Stores each TrackRecord as a pretty-printed JSON file named by its id under the app's tracks
 * directory, and reads them all back. saveTrack and loadTracks use the same field names, so a
 * change to one must be mirrored in the other. Failures are logged through AppLog and never
 * thrown: a failed save only produces a log line, and an unreadable file is skipped during
 * loading.
 */
package app.renvatia.travel.data

import android.content.Context
import app.renvatia.travel.util.AppLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-based JSON persistence for tracks in app-internal storage.
 */
object TrackRepository {

    private fun getTracksDir(context: Context): File {
        val dir = File(context.filesDir, "tracks")
        dir.mkdirs()
        return dir
    }

    fun saveTrack(context: Context, track: TrackRecord) {
        val dir = getTracksDir(context)
        // Saving a track whose id already has a file overwrites it, so saving again after adding
        // points replaces the stored copy.
        val file = File(dir, "${track.id}.json")

        try {
            val json = JSONObject().apply {
                put("id", track.id)
                put("name", track.name)
                put("startTime", track.startTime)
                put("endTime", track.endTime)

                val pointsArray = JSONArray()
                for (p in track.points) {
                    val pJson = JSONObject().apply {
                        put("lat", p.lat)
                        put("lon", p.lon)
                        put("altitude", p.altitude)
                        put("speed", p.speed)
                        put("timestamp", p.timestamp)
                    }
                    pointsArray.put(pJson)
                }
                put("points", pointsArray)
            }

            file.writeText(json.toString(2))
            AppLog.i("TrackRepository", "Saved track: ${file.name}")
        } catch (e: Exception) {
            AppLog.e("TrackRepository", "Failed to save track: ${e.message}")
        }
    }

    fun loadTracks(context: Context): List<TrackRecord> {
        val dir = getTracksDir(context)
        // The extension match is case-sensitive, so only names ending exactly in .json are read. A
        // null directory listing yields an empty list.
        val files = dir.listFiles { f -> f.extension.equals("json") } ?: return emptyList()

        val tracks = mutableListOf<TrackRecord>()
        for (file in files) {
            try {
                val json = JSONObject(file.readText())
                val pointsArray = json.getJSONArray("points")
                val points = mutableListOf<TrackPoint>()
                for (i in 0 until pointsArray.length()) {
                    val pJson = pointsArray.getJSONObject(i)
                    // altitude and speed are optional and default to 0.0, while lat, lon and
                    // timestamp are required. If a required field is missing, the call throws and
                    // the whole file is skipped.
                    points.add(TrackPoint(
                        lat = pJson.getDouble("lat"),
                        lon = pJson.getDouble("lon"),
                        altitude = pJson.optDouble("altitude", 0.0),
                        speed = pJson.optDouble("speed", 0.0).toFloat(),
                        timestamp = pJson.getLong("timestamp"),
                    ))
                }

                tracks.add(TrackRecord(
                    id = json.getString("id"),
                    name = json.getString("name"),
                    startTime = json.getLong("startTime"),
                    endTime = json.getLong("endTime"),
                    points = points,
                ))
            } catch (e: Exception) {
                AppLog.e("TrackRepository", "Failed to load ${file.name}: ${e.message}")
            }
        }
        // Newest trip first, ordered by startTime and not by file order.
        return tracks.sortedByDescending { it.startTime }
    }

    fun deleteTrack(context: Context, trackId: String): Boolean {
        val file = File(getTracksDir(context), "$trackId.json")
        // Returns false both when no file exists for the id and when the deletion fails.
        val deleted = file.delete()
        AppLog.i("TrackRepository", "Deleted track $trackId: $deleted")
        return deleted
    }

    fun generateDefaultName(): String {
        // Uses the device's default locale and time zone, applied to the time of the call.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return "Trip ${fmt.format(Date())}"
    }
}

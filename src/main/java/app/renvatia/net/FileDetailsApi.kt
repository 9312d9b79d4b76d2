/*
 * Fetches one file's detail record from the server and turns its JSON into a typed Details value,
 * mapping absent or JSON-null fields to Kotlin nulls or defaults. get calls ApiClient, unwraps the
 * "file" object, copies uses and camera into plain collections, then builds the result.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

// Mirrors GET /api/files/:id/details.
object FileDetailsApi {

    data class Details(
        val id: String,
        val name: String,
        val ext: String?,
        val mime: String?,
        val kind: String,
        val sizeBytes: Long,
        val width: Int?,
        val height: Int?,
        val durationMs: Long?,
        val takenAt: String?,
        val createdAt: String,
        val lat: Double?,
        val lng: Double?,
        val folder: String?,
        val uses: List<String>,
        val camera: Map<String, String>,
    )

    suspend fun get(context: Context, fileId: String): Details {
        /**
         * getJSONObject throws if "file" is absent.
         */
        val json = ApiClient.get(context, "/api/files/$fileId/details")
        val f = json.getJSONObject("file")
        /**
         * A missing "uses" array yields an empty list.
         */
        val uses = f.optJSONArray("uses")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
        val cam = f.optJSONObject("camera") ?: JSONObject()
        val camera = mutableMapOf<String, String>()
        /**
         * Every camera value is stored as its string form, whatever its JSON type.
         */
        for (k in cam.keys()) camera[k] = cam.optString(k)
        /**
         * sizeBytes is parsed from a string, so "1048576" becomes 1048576L and anything unparsable
         * becomes 0.
         */
        return Details(
            id = f.optString("id"),
            name = f.optString("name"),
            ext = f.stringOrNull("ext"),
            mime = f.stringOrNull("mime"),
            kind = f.optString("kind"),
            sizeBytes = f.optString("sizeBytes").toLongOrNull() ?: 0L,
            width = f.optIntOrNull("width"),
            height = f.optIntOrNull("height"),
            durationMs = if (f.isNull("durationMs")) null else f.optLong("durationMs"),
            takenAt = f.stringOrNull("takenAt"),
            createdAt = f.optString("createdAt"),
            lat = f.optDoubleOrNull("gpsLat"),
            lng = f.optDoubleOrNull("gpsLng"),
            folder = f.stringOrNull("folder"),
            uses = uses,
            camera = camera,
        )
    }

    /**
     * isNull is true for both an absent key and JSON null, so either gives null rather than
     * optDouble's NaN.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (isNull(name)) null else optDouble(name)
    /**
     * Same rule, avoiding optInt's 0 default.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? =
        if (isNull(name)) null else optInt(name)
}

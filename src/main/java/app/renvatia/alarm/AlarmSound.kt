/*
 * Converts alarm sound choices to and from JSON objects, keyed by a "type" field that toJson
 * writes and fromJson reads back.
 */
package app.renvatia.alarm

import org.json.JSONObject

/** What the alarm plays. */
sealed class AlarmSound {
    data object Default : AlarmSound()
    data class Uri(val uri: String, val title: String) : AlarmSound()
    data class Song(val trackId: String, val title: String, val path: String) : AlarmSound()

    fun toJson(): JSONObject = when (this) {
        is Default -> JSONObject().put("type", "default")
        is Uri -> JSONObject().put("type", "uri").put("uri", uri).put("title", title)
        is Song -> JSONObject().put("type", "song").put("trackId", trackId).put("title", title).put("path", path)
    }

    companion object {
        fun fromJson(obj: JSONObject?): AlarmSound {
            // A null object, or any type other than "uri" or "song", falls back to Default.
            if (obj == null) return Default
            // optString returns a default instead of throwing for absent keys, so a partial record
            // still builds a Uri or Song.
            return when (obj.optString("type")) {
                "uri" -> Uri(obj.optString("uri"), obj.optString("title"))
                "song" -> Song(
                    obj.optString("trackId"),
                    obj.optString("title"),
                    obj.optString("path"),
                )
                else -> Default
            }
        }
    }
}

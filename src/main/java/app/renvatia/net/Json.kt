/*
 * Small org.json helpers shared by the API clients.
 */
package app.renvatia.net

import org.json.JSONObject

/** The string at [key], or null when the key is missing or JSON null. */
fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)

/** [stringOrNull] on an object that may itself be missing. */
@JvmName("stringOrNullOf")
fun stringOrNull(o: JSONObject?, key: String): String? = o?.stringOrNull(key)

/** The objects of the array at [key]; empty when the key is missing. */
fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

/** A blank or missing text as JSON null, for request bodies. */
fun String?.orNull(): Any = this?.takeIf { it.isNotBlank() } ?: JSONObject.NULL

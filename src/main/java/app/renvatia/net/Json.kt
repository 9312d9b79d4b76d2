/*
 * Small org.json helpers shared by the API clients, and the log redaction.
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

/** [text] with secrets masked for a shared log: bearer tokens, and token, password and PIN values
 *  in JSON or query strings. */
fun redact(text: String): String = text
    .replace(Regex("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+"), "$1…")
    .replace(Regex("(?i)(\"?\\w*(?:token|password|passkey|pin)\"?\\s*[:=]\\s*\"?)[^\"&\\s,}]+"), "$1…")

/** [objects] of an object that may itself be missing. */
@JvmName("objectsOf")
fun objects(o: JSONObject?, key: String): List<JSONObject> = o?.objects(key).orEmpty()

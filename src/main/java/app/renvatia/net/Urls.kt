/*
 * Turns the server-relative media and avatar paths in API replies into absolute addresses on the
 * app host, which serves them.
 */
package app.renvatia.net

/** A reply's image or avatar path as an absolute URL; null or blank stays null. */
fun absoluteUrl(path: String?): String? =
    path?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("/")) "https://app.example$it" else it }

/** A reply's preview or thumbnail path as an absolute URL, like [absoluteUrl]. */
fun mediaPreviewUrl(path: String?): String? = absoluteUrl(path)

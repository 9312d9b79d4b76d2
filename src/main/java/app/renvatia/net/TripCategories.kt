/*
 * The place types a trip stop can carry: their keys (the only ones a stop keeps or sends), the kind
 * each stands for (a stay, or a visit), and a stop's type when it has none of its own.
 */
package app.renvatia.net

object TripCategories {
    /** Every known category key, in the order the editor offers them. */
    val keys = listOf("visit", "cafe", "meal", "shop", "fuel", "parking", "stay")

    /** The stop kind a category stands for. */
    fun kind(category: String): String = if (category == "stay") "stay" else "visit"

    /** The stop's category, else the one its kind gives. */
    fun of(stop: TripApi.Stop): String = stop.category?.takeIf { it in keys } ?: kind(stop.kind)
}

/** The categories as the editor lists them: each key with its kind. */
object TripCategoryIcons {
    data class Entry(val key: String, val kind: String)

    val all = TripCategories.keys.map { Entry(it, TripCategories.kind(it)) }
}

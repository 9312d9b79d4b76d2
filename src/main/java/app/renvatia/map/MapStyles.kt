/*
 * The looks the trip map offers (its layer switcher lists them by name), each with the Mapbox style
 * id LibreMap loads, and the one that suits the theme.
 */
package app.renvatia.map

object MapStyles {
    enum class Kind(val styleId: String) { Outdoors("outdoors-v12"), Dark("dark-v11"), Satellite("satellite-streets-v12") }

    /** The look that suits a dark or light theme. */
    fun kindFor(dark: Boolean): Kind = if (dark) Kind.Dark else Kind.Outdoors
}

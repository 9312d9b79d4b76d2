/*
 * The Mapbox access token the map, routing and static-image code read; the application sets it
 * at start from its getMapboxToken().
 */
package app.renvatia.map

object MapboxConfig {
    @Volatile var TOKEN: String = ""
}

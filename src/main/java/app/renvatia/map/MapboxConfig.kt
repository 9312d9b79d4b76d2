/*
 * The Mapbox access token of this build: the application sets it at start (NativeApplication);
 * MapLibre, the static maps and the story card read it.
 */
package app.renvatia.map

object MapboxConfig {
    /** Blank until the application sets it; a blank token means no Mapbox images. */
    var TOKEN: String = ""
}

/*
 * Stand-in for BRouter's routing context (see RoutingEngine): which profile file a run
 * reads, which route it asks for (0 = the primary one) and the output format named for its track.
 */
package btools.router

class RoutingContext {
    /** Path of the profile file (*.brf): the road kinds the route may use and their speeds. */
    var localFunction: String = ""

    /** "geojson", "gpx", ...: the track's format when a run writes it out (this stand-in writes none). */
    var outputFormat: String = "gpx"

    /** Which route a run looks for: 0 is the quickest; this stand-in has no alternatives. */
    var alternativeIdx: Int = 0
        private set

    fun setAlternativeIdx(idx: Int) {
        alternativeIdx = idx
    }
}

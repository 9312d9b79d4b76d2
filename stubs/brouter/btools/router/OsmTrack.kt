/*
 * Stand-in for BRouter's result (see RoutingEngine): the route's nodes in order, its
 * length in metres, its travel time in seconds and a message naming the roads it takes.
 */
package btools.router

class OsmTrack(val nodes: List<OsmPathElement>, val distance: Int, val totalSeconds: Int, val message: String?)

/** One node of a track, in the router's shifted integer micro-degrees. */
class OsmPathElement(val iLon: Int, val iLat: Int)

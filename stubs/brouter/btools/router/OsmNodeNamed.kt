/*
 * Stand-in for BRouter's named waypoint (see RoutingEngine): a name and a position in
 * the router's shifted integer micro-degrees (ilon = (lon + 180) * 1e6, ilat = (lat + 90) * 1e6).
 */
package btools.router

class OsmNodeNamed {
    var name: String = ""
    var ilon: Int = 0
    var ilat: Int = 0
}

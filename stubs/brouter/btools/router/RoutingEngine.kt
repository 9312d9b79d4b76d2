/*
 * Stand-in for BRouter's router, the on-device routing engine (no served package has it): it
 * finds the quickest route through the waypoints over the road graph of the segment files (*.rd5)
 * in a folder, with the road speeds of the profile file (*.brf) that the RoutingContext names. Both
 * are plain text here. A segment file holds tab-separated lines, "n <id> <lat> <lon>" for a node and
 * "w <id> <kind> <node ids, comma-separated> <name>" for a way ("#" starts a comment); a way that two
 * segments share (it crosses their edge) counts once. A profile holds "<road kind> <km/h>" lines; a
 * way of a kind it does not list is not used. Each waypoint goes to the nearest node of a usable
 * way, if one lies within 2 km.
 */
package btools.router

import java.io.File
import java.util.PriorityQueue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Suppress("UNUSED_PARAMETER")
class RoutingEngine(
    outfileBase: String?,  // where the engine would write the track and its log; this stand-in writes neither
    logfileBase: String?,
    private val segmentDir: File,
    private val waypoints: List<OsmNodeNamed>,
    private val rc: RoutingContext,
) {
    /** Quiet: no progress lines on standard output. */
    var quite = false

    /** The route of the last run, or null when it found none ([errorMessage] says why). */
    var foundTrack: OsmTrack? = null
        private set
    var errorMessage: String? = null
        private set

    private class Edge(val to: Long, val metres: Double, val seconds: Double, val name: String)

    /** Routes on this thread; a search still running after [maxRunningTime] ms gives up. */
    fun doRun(maxRunningTime: Long) {
        val deadline = System.currentTimeMillis() + maxRunningTime
        foundTrack = null; errorMessage = null
        try {
            require(waypoints.size >= 2) { "at least 2 waypoints" }
            require(rc.alternativeIdx == 0) { "no alternative ${rc.alternativeIdx}" }
            val speeds = File(rc.localFunction).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
                .associate { l -> l.split(Regex("\\s+")).let { it[0] to it[1].toDouble() } }.filterValues { it > 0 }
            val pos = HashMap<Long, IntArray>()
            val ways = HashMap<String, List<String>>()
            segmentDir.listFiles { f -> f.extension == "rd5" }.orEmpty().forEach { f ->
                f.forEachLine { line ->
                    val p = line.split('\t')
                    if (p[0] == "n") pos[p[1].toLong()] = intArrayOf(((p[3].toDouble() + 180) * 1e6 + 0.5).toInt(), ((p[2].toDouble() + 90) * 1e6 + 0.5).toInt())
                    if (p[0] == "w") ways[p[1]] = p
                }
            }
            val adj = HashMap<Long, MutableList<Edge>>()
            for (w in ways.values) {
                val kmh = speeds[w[2]] ?: continue
                val ids = w[3].split(',').map { it.trim().toLong() }.filter { it in pos }
                for ((a, b) in ids.zipWithNext()) {
                    val m = metres(pos.getValue(a), pos.getValue(b))
                    adj.getOrPut(a) { mutableListOf() } += Edge(b, m, m / (kmh / 3.6), w.getOrElse(4) { "" })
                    adj.getOrPut(b) { mutableListOf() } += Edge(a, m, m / (kmh / 3.6), w.getOrElse(4) { "" })
                }
            }
            val stops = waypoints.map { wp ->
                val at = intArrayOf(wp.ilon, wp.ilat)
                adj.keys.minByOrNull { metres(pos.getValue(it), at) }?.takeIf { metres(pos.getValue(it), at) <= 2000 }
                    ?: error("${wp.name} is not near a road of this profile")
            }
            val path = mutableListOf(stops[0])
            var length = 0.0; var seconds = 0.0
            val names = mutableListOf<String>()
            for ((s, t) in stops.zipWithNext()) {
                val best = hashMapOf(s to 0.0)
                val prev = HashMap<Long, Pair<Long, Edge>>()
                val queue = PriorityQueue<Pair<Double, Long>>(compareBy { it.first }).apply { add(0.0 to s) }
                while (queue.isNotEmpty()) {
                    check(System.currentTimeMillis() < deadline) { "timeout" }
                    val (d, n) = queue.poll()
                    if (n == t) break
                    if (d > best.getValue(n)) continue
                    for (e in adj[n].orEmpty()) if (d + e.seconds < (best[e.to] ?: Double.MAX_VALUE)) {
                        best[e.to] = d + e.seconds; prev[e.to] = n to e; queue.add(d + e.seconds to e.to)
                    }
                }
                check(s == t || t in prev) { "no route from ${waypoints[stops.indexOf(s)].name}" }
                val leg = generateSequence(t) { n -> prev[n]?.first?.takeIf { n != s } }.toList().reversed()
                for (n in leg.drop(1)) {
                    val e = prev.getValue(n).second
                    length += e.metres; seconds += e.seconds
                    if (e.name.isNotEmpty() && names.lastOrNull() != e.name) names += e.name
                    path += n
                }
            }
            foundTrack = OsmTrack(path.map { OsmPathElement(pos.getValue(it)[0], pos.getValue(it)[1]) },
                (length + 0.5).toInt(), (seconds + 0.5).toInt(), names.joinToString(" · "))
            if (!quite) println("brouter: ${path.size} nodes, ${foundTrack?.distance} m, ${foundTrack?.totalSeconds} s")
        } catch (e: Exception) {
            errorMessage = e.message
            if (!quite) println("brouter: $errorMessage")
        }
    }

    /** Great-circle metres between two positions in shifted micro-degrees (ilon, ilat). */
    private fun metres(a: IntArray, b: IntArray): Double {
        val la1 = Math.toRadians(a[1] / 1e6 - 90); val la2 = Math.toRadians(b[1] / 1e6 - 90)
        val dLa = la2 - la1; val dLo = Math.toRadians((b[0] - a[0]) / 1e6)
        val h = sin(dLa / 2) * sin(dLa / 2) + cos(la1) * cos(la2) * sin(dLo / 2) * sin(dLo / 2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }
}

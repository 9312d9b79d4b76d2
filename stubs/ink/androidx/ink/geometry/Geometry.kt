/*
 * Stand-in for androidx.ink's geometry (androidx.ink is not served on Maven Central here): a point,
 * a parallelogram made from its centre, sides, rotation and shear, and a stroke's shape (its points
 * joined into a band of a half-width) with the one query the pen canvas asks of it: does any of it
 * lie in a parallelogram.
 */
package androidx.ink.geometry

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class ImmutableVec(val x: Float, val y: Float)

class ImmutableParallelogram private constructor(val corners: List<Pair<Float, Float>>) {
    companion object {
        /** [width] runs along the x axis turned by [rotation] (in radians), [height] along the turned y axis, which [shearFactor] tilts. */
        fun fromCenterDimensionsRotationAndShear(
            center: ImmutableVec, width: Float, height: Float, rotation: Float, shearFactor: Float,
        ): ImmutableParallelogram {
            val r = rotation.toDouble()
            val ux = cos(r).toFloat(); val uy = sin(r).toFloat()
            val vx = -uy; val vy = ux
            val corner = { a: Float, b: Float ->
                val along = a + shearFactor * b
                (center.x + ux * along + vx * b) to (center.y + uy * along + vy * b)
            }
            val w = width / 2f; val h = height / 2f
            return ImmutableParallelogram(listOf(corner(-w, -h), corner(w, -h), corner(w, h), corner(-w, h)))
        }
    }

    /** Whether the point lies inside or on the edge. */
    fun contains(x: Float, y: Float): Boolean {
        var sign = 0
        for (i in corners.indices) {
            val (ax, ay) = corners[i]; val (bx, by) = corners[(i + 1) % corners.size]
            val cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax)
            if (cross != 0f) {
                val s = if (cross > 0) 1 else -1
                if (sign != 0 && s != sign) return false
                sign = s
            }
        }
        return true
    }
}

class PartitionedMesh(private val points: List<Pair<Float, Float>>, private val halfWidth: Float) {
    /** Whether more than [coverageThreshold] of the shape lies in [parallelogram]; with 0, whether any of it does. */
    fun computeCoverageIsGreaterThan(parallelogram: ImmutableParallelogram, coverageThreshold: Float = 0f): Boolean {
        if (points.isEmpty()) return false
        val segments = if (points.size == 1) listOf(points[0] to points[0]) else points.zipWithNext()
        val inside = segments.count { (a, b) -> distance(a, b, parallelogram) <= halfWidth }
        return inside.toFloat() / segments.size > coverageThreshold
    }

    private fun distance(a: Pair<Float, Float>, b: Pair<Float, Float>, p: ImmutableParallelogram): Float {
        if (p.contains(a.first, a.second) || p.contains(b.first, b.second)) return 0f
        val c = p.corners
        return c.indices.minOf { i -> segmentDistance(a, b, c[i], c[(i + 1) % c.size]) }
    }

    private fun segmentDistance(a: Pair<Float, Float>, b: Pair<Float, Float>, c: Pair<Float, Float>, d: Pair<Float, Float>): Float {
        if (crosses(a, b, c, d)) return 0f
        return minOf(pointDistance(a, c, d), pointDistance(b, c, d), pointDistance(c, a, b), pointDistance(d, a, b))
    }

    private fun side(a: Pair<Float, Float>, b: Pair<Float, Float>, p: Pair<Float, Float>) =
        (b.first - a.first) * (p.second - a.second) - (b.second - a.second) * (p.first - a.first)

    private fun crosses(a: Pair<Float, Float>, b: Pair<Float, Float>, c: Pair<Float, Float>, d: Pair<Float, Float>) =
        side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0

    private fun pointDistance(p: Pair<Float, Float>, a: Pair<Float, Float>, b: Pair<Float, Float>): Float {
        val dx = b.first - a.first; val dy = b.second - a.second
        val len = dx * dx + dy * dy
        val t = if (len == 0f) 0f else (((p.first - a.first) * dx + (p.second - a.second) * dy) / len).coerceIn(0f, 1f)
        return hypot(p.first - (a.first + t * dx), p.second - (a.second + t * dy))
    }
}

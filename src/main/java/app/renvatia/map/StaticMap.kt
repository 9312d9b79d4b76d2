/*
 * Turns a list of (lat, lng) route points into a static-map image URL. routeUrl first thins the
 * points with simplify (recursive rdp using perpDist, then even downsampling). It then encodes
 * them with encodePolyline and encodeValue and percent-encodes the result into a path overlay.
 * Optional start and end pins are added, then the style, size, padding and token. The result is
 * null when there is no token or fewer than two points.
 */
package app.renvatia.map

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.hypot

/** Builds a Mapbox **static image** URL with a route overlay path, RDP-simplified
 *  to keep the URL short. */
object StaticMap {

    fun routeUrl(
        points: List<Pair<Double, Double>>,   // (lat, lng)
        dark: Boolean,
        widthPx: Int,
        heightPx: Int,
        showPins: Boolean = false,
        padding: Int = 24,
        strokeHex: String? = null,            // route colour, RRGGBB (no #) — overrides dark
        startHex: String = "1E8E3E",
        endHex: String   = "D93025",
    ): String? {
        val token = MapboxConfig.TOKEN
        if (token.isBlank() || points.size < 2) return null
        // perpDist works on raw coordinates, so epsilon is in degrees; 0.0002 degrees of latitude
        // is about 22 m. The 200-point cap bounds the URL length.
        val simple = simplify(points, epsilon = 0.0002, maxPoints = 200)   // (lat, lng)
        val pathStr = encodePolyline(simple)                                // runs on (lat, lng)
        // The polyline alphabet includes characters such as '?', '@' and '\' that would break the
        // URL, so the whole string is percent-encoded.
        val encoded = URLEncoder.encode(pathStr, "UTF-8")
        val stroke = strokeHex ?: if (dark) "5EA1FF" else "0041AA"
        val overlays = buildList {
            add("""path-4+$stroke-0.95($encoded)""")
            if (showPins) {
                // Pins take longitude first, so the pair is swapped. Locale.US keeps the decimal
                // separator a dot, and five decimals match the polyline's 1e5 precision.
                add(String.format(Locale.US, """pin-s+$startHex(%.5f,%.5f)""", simple.first().second, simple.first().first))
                add(String.format(Locale.US, """pin-s+$endHex(%.5f,%.5f)""", simple.last().second, simple.last().first))
            }
        }.joinToString(",")
        return "https://api.mapbox.com/styles/v1/mapbox/${styleId(dark)}/static/" +
                "$overlays/auto/${widthPx}x$heightPx@2x?padding=$padding&access_token=$token"
    }

    /** Encode (lat,lng) pairs into a Google-style encoded polyline for the static-image
     *  API's `path-…(…)` overlay. */
    fun encodePolyline(pts: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var prevLat = 0
        var prevLng = 0
        // Each coordinate is scaled by 1e5, rounded, and written as the difference from the
        // previous point, starting from 0. For example, lat 13.75 then 13.75001 is written as
        // 1375000 and then a delta of 1.
        for ((lat, lng) in pts) {
            val ilat = Math.round(lat * 1e5).toInt()
            val ilng = Math.round(lng * 1e5).toInt()
            encodeValue(ilat - prevLat, sb)
            encodeValue(ilng - prevLng, sb)
            prevLat = ilat; prevLng = ilng
        }
        return sb.toString()
    }

    private fun encodeValue(value: Int, sb: StringBuilder) {
        // Shifting left and inverting negatives puts the sign in the lowest bit, so 3 becomes 6
        // and -3 becomes 5.
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        // Emits 5-bit groups lowest first, setting 0x20 on every group but the last as a
        // continuation flag. Adding 63 makes each group printable, so 6 becomes the single
        // character 'E'.
        while (v >= 0x20) {
            sb.append((((v and 0x1f) or 0x20) + 63).toChar()); v = v shr 5
        }
        sb.append((v + 63).toChar())
    }

    fun styleId(dark: Boolean) = if (dark) "dark-v11" else "outdoors-v12"

    // ---- simplification (Ramer–Douglas–Peucker) ----

    fun simplify(points: List<Pair<Double, Double>>, epsilon: Double, maxPoints: Int): List<Pair<Double, Double>> {
        // Lists of two or fewer points come back unchanged.
        if (points.size <= 2) return points
        val simplified = rdp(points, epsilon)
        if (simplified.size <= maxPoints) return simplified
        // If there are still too many points, evenly spaced indices are taken and the last point
        // is appended, so the result has maxPoints + 1 points. For example, 500 points with a max
        // of 200 gives step 2.5, indices 0, 2, 5, 7 … 497, then 499.
        val step = simplified.size.toDouble() / maxPoints
        val out = (0 until maxPoints).map { simplified[(it * step).toInt()] }
        return out + simplified.last()
    }

    private fun rdp(pts: List<Pair<Double, Double>>, eps: Double): List<Pair<Double, Double>> {
        if (pts.size < 3) return pts
        var maxDist = 0.0; var idx = 0
        for (i in 1 until pts.size - 1) {
            val d = perpDist(pts[i], pts.first(), pts.last())
            if (d > maxDist) { maxDist = d; idx = i }
        }
        // The farthest point belongs to both halves, so dropLast(1) stops it from appearing twice.
        return if (maxDist > eps) rdp(pts.subList(0, idx + 1), eps).dropLast(1) + rdp(pts.subList(idx, pts.size), eps)
        else listOf(pts.first(), pts.last())
    }

    private fun perpDist(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dx = b.first - a.first; val dy = b.second - a.second
        // When the endpoints coincide, as on a closed loop, it uses the plain distance from that
        // point and avoids dividing by zero.
        if (dx == 0.0 && dy == 0.0) return hypot(p.first - a.first, p.second - a.second)
        // t projects p onto the infinite line through a and b, not clamped to the segment.
        val t = ((p.first - a.first) * dx + (p.second - a.second) * dy) / (dx * dx + dy * dy)
        return hypot(p.first - (a.first + t * dx), p.second - (a.second + t * dy))
    }
}

/*
 * Turns GPS (WGS84 ellipsoid) heights into heights above mean sea level with the EGM96 geoid.
 * The grid in assets/geoid/egm96_1deg.bin holds the geoid height every whole degree, from 90°N
 * down to 90°S (181 rows) and from 0° eastward (360 columns), as big-endian 16-bit centimetres
 * (every fourth sample of NGA's 15' EGM96 grid); msl interpolates it bilinearly. Until init has
 * read it, heights pass through unchanged.
 */
package app.renvatia.map

import android.content.Context
import java.io.DataInputStream
import kotlin.math.floor

object Geoid {
    private const val ROWS = 181
    private const val COLS = 360

    @Volatile private var grid: ShortArray? = null

    fun init(ctx: Context) {
        if (grid != null) return
        runCatching {
            DataInputStream(ctx.assets.open("geoid/egm96_1deg.bin").buffered()).use { input ->
                grid = ShortArray(ROWS * COLS) { input.readShort() }
            }
        }
    }

    /** Height above mean sea level of a point [h] metres above the ellipsoid at ([lat], [lng]). */
    fun msl(lat: Double, lng: Double, h: Double): Double = h - undulation(lat, lng)

    // Geoid height above the ellipsoid in metres; 0 while the grid is not loaded.
    private fun undulation(lat: Double, lng: Double): Double {
        val g = grid ?: return 0.0
        val y = (90.0 - lat.coerceIn(-90.0, 90.0))
        val x = ((lng % 360.0) + 360.0) % 360.0
        val r0 = floor(y).toInt().coerceAtMost(ROWS - 2)
        val c0 = floor(x).toInt() % COLS
        val c1 = (c0 + 1) % COLS
        val fy = y - r0
        val fx = x - floor(x)
        fun at(r: Int, c: Int) = g[r * COLS + c] / 100.0
        val top = at(r0, c0) + (at(r0, c1) - at(r0, c0)) * fx
        val bottom = at(r0 + 1, c0) + (at(r0 + 1, c1) - at(r0 + 1, c0)) * fx
        return top + (bottom - top) * fy
    }
}

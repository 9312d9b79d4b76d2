/*
 * Answers elevation queries from 1° SRTM .hgt tiles kept under the app's files directory, and
 * falls back to the last GPS altitude when no tile covers the point. getElevation turns a
 * coordinate into a tile name. loadTile then decodes that tile from disk into a ShortArray, or
 * reuses it from a three-entry access-ordered cache. readElevation picks one grid sample from the
 * array. hasData and listTiles only inspect the directory and never touch the cache.
 */
package app.renvatia.travel.data

import android.content.Context
import app.renvatia.travel.util.AppLog
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Offline SRTM elevation lookup from cached .hgt tiles on device.
 *
 * SRTM tiles are 1° x 1° with 1201x1201 grid points (SRTM3 / 3-arc-second resolution).
 * File naming: N47E008.hgt covers lat 47-48, lon 8-9.
 * Each tile: 2884802 bytes (1201*1201*2), signed 16-bit big-endian, row-major from NW corner.
 *
 * Memory strategy: bounded LRU cache of parsed tiles (~2.8 MB each).
 * When the cache is full, the least-recently-used tile is evicted.
 */
class SrtmElevationProvider(private val context: Context) {

    /** SRTM tile files live in app-internal storage. */
    private fun getSrtmDir(): File {
        val dir = File(context.filesDir, "srtm")
        dir.mkdirs()
        return dir
    }

    /**
     * Bounded LRU cache for parsed SRTM tiles. Uses a LinkedHashMap with
     * accessOrder=true so every get/put moves the entry to the tail; removeEldestEntry
     * drops the head when the size cap is exceeded.
     */
    private val cache = object : LinkedHashMap<String, ShortArray?>(3, 0.75f, true) {
        // Caps the cache at three entries, about 8.6 MB of decoded samples. Null entries for
        // missing tiles also count toward the cap, so they can push decoded tiles out.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ShortArray?>?): Boolean =
            size > 3
    }

    /** Last known GPS altitude (WGS84, meters). */
    @Volatile var lastKnownGpsAltitude: Double = 0.0

    /**
     * Load elevation for a coordinate. Returns altitude in meters or 0.0 if unavailable.
     */
    fun getElevation(lat: Double, lon: Double): Double {
        val tile = loadTile(lat, lon)
        if (tile != null) {
            val elev = readElevation(tile, lat, lon)
            return elev
        }
        // Fallback to last known GPS altitude, 0.0 if unavailable
        val gpsAlt = lastKnownGpsAltitude
        // The GPS value is used only when it lies strictly between -500 and 9000 m; for example,
        // 12000.0 becomes 0.0.
        return if (gpsAlt > -500.0 && gpsAlt < 9000.0) gpsAlt else 0.0
    }

    /**
     * Load a tile's elevation data from cache or disk.
     * Returns null if no tile file exists for this location.
     */
    private fun loadTile(lat: Double, lon: Double): ShortArray? {
        val name = tileName(lat, lon)
        // Check cache (moves entry to tail on hit for LRU ordering)
        cache[name]?.let { return it }

        val file = File(getSrtmDir(), "$name.hgt")
        // A file whose length is not exactly 1201*1201*2 bytes is treated as absent, even when it
        // exists.
        if (!file.exists() || file.length() != TILE_BYTES.toLong()) {
            // Cache null to avoid repeated file-system lookups. The access-order
            // rule evicts the oldest entry if the cache is full.
            cache.put(name, null)
            return null
        }

        return try {
            val raw = RandomAccessFile(file, "r").use { raf ->
                val bytes = ByteArray(TILE_BYTES)
                raf.readFully(bytes)
                val data = ShortArray(TILE_SIZE * TILE_SIZE)
                val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                // Each read of buf.short takes two bytes in big-endian order, so sample i comes
                // from bytes 2i and 2i+1. The array keeps the file's north-to-south, west-to-east
                // row order.
                for (i in data.indices) {
                    data[i] = buf.short
                }
                data
            }
            cache.put(name, raw)
            AppLog.i("SRTM", "Loaded tile $name")
            raw
        } catch (e: Exception) {
            AppLog.e("SRTM", "Failed to read $name: ${e.message}")
            cache.put(name, null)
            null
        }
    }

    /**
     * Nearest-neighbor lookup without interpolation.
     */
    private fun readElevation(raw: ShortArray, lat: Double, lon: Double): Double {
        // SRTM tile: SW corner at (floor(lat), floor(lon))
        // Grid: row = (floor(lat)+1 - lat) * 1200, col = (lon - floor(lon)) * 1200
        val latFloor = Math.floor(lat)
        val lonFloor = Math.floor(lon)
        val fracLat = lat - latFloor
        val fracLon = lon - lonFloor

        // Row 0 = north edge, row 1200 = south edge
        val row = ((1.0 - fracLat) * 1200).toInt().coerceIn(0, 1200)
        val col = (fracLon * 1200).toInt().coerceIn(0, 1200)

        val index = row * TILE_SIZE + col
        val v = raw[index].toInt()
        // SRTM void marker = -32768 → fallback 0.0
        if (v == -32768 || v < -500) return 0.0
        return v.toDouble()
    }

    private fun tileName(lat: Double, lon: Double): String {
        val latPrefix = if (lat >= 0) "N" else "S"
        val lonPrefix = if (lon >= 0) "E" else "W"
        // Tiles are named after their south-west corner
        val absLat = Math.abs(Math.floor(lat)).toInt()
        val absLon = Math.abs(Math.floor(lon)).toInt()
        return "%s%02d%s%03d".format(Locale.ROOT, latPrefix, absLat, lonPrefix, absLon)
    }

    /**
     * Check if we have any tiles cached in app-internal storage.
     */
    fun hasData(): Boolean {
        // Matches on extension only, ignoring case and file size, so a file that loadTile would
        // reject still counts.
        return getSrtmDir().listFiles()?.any { it.extension.equals("hgt", ignoreCase = true) } ?: false
    }

    /**
     * List cached tile file names (e.g. ["N47E008.hgt", "N47E009.hgt"]).
     */
    fun listTiles(): List<String> {
        return getSrtmDir().listFiles()
            ?.filter { it.extension.equals("hgt", ignoreCase = true) }
            ?.map { it.name }
            ?.sorted() ?: emptyList()
    }

    companion object {
        private const val TILE_SIZE = 1201 // grid points per side
        private const val TILE_BYTES = 2884802 // 1201 * 1201 * 2 bytes
    }
}

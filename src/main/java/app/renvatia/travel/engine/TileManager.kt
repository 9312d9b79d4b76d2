/*
 * Region files live in a "maps" directory under the app's private files directory, created when
 * the manager is built. Lookup and deletion both map a region name to "<name>.mbtiles" in that
 * directory.
 */
package app.renvatia.travel.engine

import android.content.Context
import app.renvatia.travel.util.AppLog
import java.io.File

/**
 * Manages offline map tile regions. Each downloaded region is one `.mbtiles` file.
 */
class TileManager(context: Context) {

    private val mapsDir = File(context.filesDir, "maps").apply { mkdirs() }

    data class Region(val name: String, val file: File, val sizeBytes: Long)

    /**
     * Only files with the "mbtiles" extension count as regions. A null listing from listFiles
     * becomes an empty list.
     */
    fun listRegions(): List<Region> =
        mapsDir.listFiles { f -> f.extension == "mbtiles" }
            ?.map { Region(it.nameWithoutExtension, it, it.length()) }
            ?: emptyList()

    fun getRegionPath(name: String): String? {
        val f = File(mapsDir, "$name.mbtiles")
        // Null means no file with that name exists yet.
        return if (f.exists()) f.absolutePath else null
    }

    fun deleteRegion(name: String): Boolean {
        val f = File(mapsDir, "$name.mbtiles")
        // Returns false when the file is absent or can't be removed, and the result is logged
        // either way.
        val ok = f.delete()
        AppLog.i("TileManager", "delete $name = $ok")
        return ok
    }

    /**
     * Sums every entry in the directory, not just ".mbtiles" files, so it can exceed the total of
     * listRegions sizes.
     */
    fun totalSizeBytes(): Long = mapsDir.listFiles()?.fold(0L) { acc, f -> acc + f.length() } ?: 0
}

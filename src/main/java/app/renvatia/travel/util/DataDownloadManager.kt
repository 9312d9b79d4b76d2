/*
 * Checks which offline data sets already exist under the app's files directory and fetches the
 * missing ones over HTTP. The has* checks and isDataReady judge presence by whether a file exists
 * and, for some files, by a minimum byte size. getDownloadSizeEstimate adds a fixed estimate for
 * each item those checks report missing. Each download function returns a cold Flow of
 * DownloadProgress that does its work on the IO dispatcher only when collected. The map and
 * contour files go through downloadFile, which streams into a resumable .part file, while segments
 * and elevation tiles loop over fixed name lists.
 */
package app.renvatia.travel.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads large data files from an HTTP server.
 *
 * Files:
 * - thailand_laos.mbtiles (vector map tiles)
 * - srtm/{tile}.hgt (elevation tiles)
 * - contours.mbtiles (contour lines)
 * - BRouter segments (brouter/segments4/{segment}.rd5)
 */
object DataDownloadManager {

    const val DATA_BASE = "https://maps.example/download/mapdata/"
    const val MBTILES_FILE_NAME = "thailand_laos.mbtiles"
    /**
     * Full URLs are joined to DATA_BASE at compile time, so changing the base also moves the
     * segment and SRTM paths built later from it.
     */
    const val MBTILES_URL = DATA_BASE + MBTILES_FILE_NAME
    const val CONTOURS_FILE_NAME = "contours.mbtiles"
    const val CONTOURS_URL = DATA_BASE + CONTOURS_FILE_NAME
    /**
     * The trailing slash matters because downloadSrtm appends the tile name directly to this
     * prefix.
     */
    const val SRTM_BASE = DATA_BASE + "srtm/"

    // SRTM region: LAT 5-22°N, LON 97-108°E
    private const val SRTM_LAT_MIN = 5
    /**
     * Both bounds are inclusive in srtmTileNames, giving 18 latitudes by 12 longitudes, which is
     * 216 tile names.
     */
    private const val SRTM_LAT_MAX = 22
    private const val SRTM_LON_MIN = 97
    private const val SRTM_LON_MAX = 108

    // 13 BRouter rd5 segments
    val REQUIRED_SEGMENTS = listOf(
        "E95_N10", "E95_N15", "E95_N20",
        "E100_N5", "E100_N10", "E100_N15", "E100_N20",
        "E105_N5", "E105_N10", "E105_N15", "E105_N20",
        "E110_N15", "E110_N20"
    )

    /**
     * Both values are milliseconds; readTimeout limits each wait for data, not the length of the
     * whole transfer.
     */
    private const val CONNECT_TIMEOUT = 30_000
    private const val READ_TIMEOUT = 60_000
    /**
     * Used both as the copyTo buffer and as the array size in the manual read loops.
     */
    private const val BUFFER_SIZE = 8192

    /**
     * Check if required data files exist (MBTiles + segments).
     * SRTM is not checked.
     */
    fun isDataReady(context: Context): Boolean {
        // Repeats the paths and thresholds of hasMbtiles and hasSegments inline, so a change to
        // either must be mirrored here.
        val mapsDir = File(context.filesDir, "maps")
        val mbtiles = File(mapsDir, MBTILES_FILE_NAME)
        val segDir = File(context.filesDir, "brouter/segments4")

        // A map file of 100,000,000 bytes or less counts as absent; contours and SRTM tiles do not
        // affect the result.
        return (mbtiles.exists() && mbtiles.length() > 100_000_000) &&
               REQUIRED_SEGMENTS.all { File(segDir, "$it.rd5").exists() }
    }

    /**
     * Check if MBTiles file exists and is reasonable size (>100MB)
     */
    fun hasMbtiles(context: Context): Boolean {
        val file = File(File(context.filesDir, "maps"), MBTILES_FILE_NAME)
        // downloadFile renames only after the stream ends, so a growing .part file never satisfies
        // this check.
        return file.exists() && file.length() > 100_000_000 // >100MB
    }

    /**
     * Check if contour MBTiles file exists and is reasonable size (>10MB)
     */
    fun hasContours(context: Context): Boolean {
        val file = File(File(context.filesDir, "maps"), CONTOURS_FILE_NAME)
        // Same rule as hasMbtiles, with a threshold of 10,000,000 bytes.
        return file.exists() && file.length() > 10_000_000 // >10MB
    }

    /**
     * Check if SRTM tiles exist (at least one)
     */
    fun hasSrtm(context: Context): Boolean {
        val dir = File(context.filesDir, "srtm")
        // listFiles gives null for a missing or unreadable directory, and the ?. call plus == true
        // turns that into false. A single .hgt file over 1,000,000 bytes is enough, so a partial
        // tile set still reports true.
        return dir.listFiles()?.any { it.extension.equals("hgt", ignoreCase = true) && it.length() > 1_000_000 } == true
    }

    /**
     * Check if BRouter segments are present
     */
    fun hasSegments(context: Context): Boolean {
        val segDir = File(context.filesDir, "brouter/segments4")
        // Checks existence only, with no size threshold, unlike the map checks.
        return REQUIRED_SEGMENTS.all { File(segDir, "$it.rd5").exists() }
    }

    /**
     * Get list of missing segment files
     */
    fun getMissingSegments(context: Context): List<String> {
        val segDir = File(context.filesDir, "brouter/segments4")
        // Keeps the order of REQUIRED_SEGMENTS, which is the order downloadSegments fetches them
        // in.
        return REQUIRED_SEGMENTS.filter { !File(segDir, "$it.rd5").exists() }
    }

    /**
     * Estimated total download size
     */
    fun getDownloadSizeEstimate(context: Context): Long {
        var size = 0L
        // Fixed estimates, not measured sizes. With the map and contours present, 3 segments
        // missing and no SRTM tile, the result is 3 × 30,000,000 + 485,000,000 = 575,000,000
        // bytes.
        if (!hasMbtiles(context)) size += 563_000_000L
        if (!hasContours(context)) size += 88_000_000L
        size += getMissingSegments(context).size * 30_000_000L
        if (!hasSrtm(context)) size += 485_000_000L
        return size
    }

    /**
     * Generate all SRTM tile names for the Thailand/Laos region
     */
    private fun srtmTileNames(): List<String> {
        val tiles = mutableListOf<String>()
        // until MAX + 1 makes the upper bound inclusive. Latitude is the outer loop, so names run
        // N05E097, N05E098 … N22E108.
        for (lat in SRTM_LAT_MIN until SRTM_LAT_MAX + 1) {
            for (lon in SRTM_LON_MIN until SRTM_LON_MAX + 1) {
                tiles.add(String.format(Locale.US, "N%02dE%03d", lat, lon))
            }
        }
        return tiles
    }

    /**
     * Download MBTiles file from HTTP server.
     * Downloads to .part file first, renames on success — safe against crashes.
     * Automatically resumes if partial download exists (HTTP Range header).
     */
    fun downloadMbtiles(
        context: Context,
        url: String = MBTILES_URL,
    ): Flow<DownloadProgress> {
        val mapsDir = File(context.filesDir, "maps")
        // Runs when downloadMbtiles is called, before the flow is collected; the .part file is
        // created in this directory.
        mapsDir.mkdirs()
        val file = File(mapsDir, MBTILES_FILE_NAME)

        return downloadFile(url, file, MBTILES_FILE_NAME)
    }

    /**
     * Download DEM contour MBTiles from HTTP server.
     */
    fun downloadContours(
        context: Context,
        url: String = CONTOURS_URL,
    ): Flow<DownloadProgress> {
        val mapsDir = File(context.filesDir, "maps")
        mapsDir.mkdirs()
        val file = File(mapsDir, CONTOURS_FILE_NAME)

        return downloadFile(url, file, CONTOURS_FILE_NAME)
    }

    /**
     * Copy any .rd5 segments from APK assets to filesDir/brouter/segments4/.
     * Only copies if not already on disk (skips existing files).
     */
    suspend fun copyEmbeddedSegments(context: Context) = withContext(Dispatchers.IO) {
        val segDir = File(context.filesDir, "brouter/segments4")
        segDir.mkdirs()

        // A null listing becomes an empty array, so the loop simply does nothing.
        val embeddedFiles = context.assets.list("brouter/segments4") ?: emptyArray()
        for (fileName in embeddedFiles) {
            if (!fileName.endsWith(".rd5")) continue
            val outFile = File(segDir, fileName)
            // Existing files, whether copied earlier or downloaded, are never overwritten.
            if (outFile.exists()) continue // Already copied or downloaded

            // A failure is logged per file and the loop moves on to the next asset.
            try {
                val partFile = File(segDir, "$fileName.part")
                context.assets.open("brouter/segments4/$fileName").use { input ->
                    FileOutputStream(partFile).use { output ->
                        input.copyTo(output, BUFFER_SIZE)
                    }
                }
                check(partFile.renameTo(outFile)) { "rename failed: $fileName" }
                AppLog.i("Download", "Copied embedded segment: $fileName")
            } catch (e: Exception) {
                AppLog.e("Download", "Failed to copy segment $fileName: ${e.message}")
            }
        }
    }

    /**
     * Download BRouter segments from HTTP server.
     */
    fun downloadSegments(
        context: Context,
    ): Flow<DownloadProgress> = flow {
        val segDir = File(context.filesDir, "brouter/segments4")
        segDir.mkdirs()

        // Worked out once when collection starts, so the loop covers only segments absent at that
        // moment.
        val missing = getMissingSegments(context)
        if (missing.isEmpty()) {
            // A single completed item with 0 of 0 bytes tells collectors that nothing was needed.
            emit(DownloadProgress("segments", 0, 0, completed = true))
            return@flow
        }

        // totalBytes starts at 30,000,000 per missing segment, e.g. 90,000,000 for three, and
        // each response's Content-Length replaces that segment's estimate when the server sends one.
        var totalDownloaded = 0L
        // Estimate total size for progress (~30MB per segment)
        var totalBytes = missing.size * 30_000_000L

        for (segName in missing) {
            val url = DATA_BASE + "brouter/segments4/$segName.rd5"
            val outFile = File(segDir, "$segName.rd5")

            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = READ_TIMEOUT
                connection.setRequestProperty("User-Agent", "MapApp/1.0")
                connection.connect()

                // contentLength is -1 when the server sends no length, so only positive values are
                // added.
                val contentLength = connection.contentLength.toLong()
                if (contentLength > 0) {
                    totalBytes += contentLength - 30_000_000L
                }

                var segmentBytes = 0L
                // Writes to a .part file and renames it to the final .rd5 name only after the
                // whole stream has been written.
                val partFile = File(segDir, "$segName.rd5.part")
                connection.inputStream.use { input ->
                    FileOutputStream(partFile).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            segmentBytes += bytesRead
                            totalDownloaded += bytesRead
                            // Emits after every read, so once per buffer of up to 8192 bytes.
                            emit(DownloadProgress(segName, totalDownloaded, totalBytes))
                        }
                    }
                }

                if (!partFile.renameTo(outFile)) {
                    partFile.copyTo(outFile, overwrite = true)
                    partFile.delete()
                }

                AppLog.i("Download", "Segment downloaded: $segName.rd5")
            } catch (e: Exception) {
                // Removing the partial file lets getMissingSegments report the segment again on a
                // later run. The loop then continues with the next segment.
                outFile.delete()
                File(segDir, "$segName.rd5.part").delete()
                emit(DownloadProgress(segName, totalDownloaded, totalBytes,
                    error = e.message ?: "Unknown error"))
                AppLog.e("Download", "Segment $segName download failed: ${e.message}")
            }
        }

        // Emitted even when some segments failed, so collectors must watch the earlier error items
        // or call getMissingSegments again.
        emit(DownloadProgress("segments", totalDownloaded, totalBytes, completed = true))
    }.flowOn(Dispatchers.IO)

    /**
     * Download SRTM elevation tiles from HTTP server.
     * Skips tiles that already exist. Failed tiles are skipped.
     */
    fun downloadSrtm(
        context: Context,
    ): Flow<DownloadProgress> = flow {
        val srtmDir = File(context.filesDir, "srtm")
        srtmDir.mkdirs()

        // 216 names, in the order srtmTileNames builds them.
        val tiles = srtmTileNames()
        val totalTiles = tiles.size.toLong()
        var downloaded = 0L

        for (tileName in tiles) {
            val hgtFile = File(srtmDir, "$tileName.hgt")
            // Tiles already on disk above 1,000,000 bytes are counted as done without any network
            // request.
            if (hgtFile.exists() && hgtFile.length() > 1_000_000) {
                downloaded++
                emit(DownloadProgress("SRTM", downloaded, totalTiles))
                continue
            }

            try {
                val hgtUrl = "$SRTM_BASE$tileName.hgt"
                val connection = URL(hgtUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = READ_TIMEOUT
                connection.setRequestProperty("User-Agent", "MapApp/1.0")
                connection.connect()

                // Only a 200 response writes a file; any other code disconnects and leaves no file
                // behind.
                if (connection.responseCode == 200) {
                    val partFile = File(srtmDir, "$tileName.hgt.part")
                    connection.inputStream.use { input ->
                        partFile.outputStream().use { output ->
                            input.copyTo(output, BUFFER_SIZE)
                        }
                    }
                    check(partFile.renameTo(hgtFile)) { "rename failed: $tileName" }
                } else {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Removes any partial tile so the size check and hasSrtm do not treat it as
                // present.
                hgtFile.delete()
                AppLog.w("Download", "SRTM $tileName failed: ${e.message}")
            }

            // Counted whatever the outcome, so the count always reaches totalTiles.
            downloaded++
            emit(DownloadProgress(tileName, downloaded, totalTiles))
        }

        emit(DownloadProgress("SRTM", totalTiles, totalTiles, completed = true))
    }.flowOn(Dispatchers.IO)

    /**
     * Internal: download a file via a .part file, with progress emission and HTTP Range resume.
     */
    private fun downloadFile(
        url: String,
        destFile: File,
        displayName: String,
    ): Flow<DownloadProgress> = flow {
        // The .part file sits beside the destination, so the later rename stays within one
        // directory.
        val partFile = File(destFile.parentFile, destFile.name + ".part")

        try {
            // The length of a .part file left by an earlier attempt becomes the resume offset.
            var resumeFrom = if (partFile.exists()) partFile.length() else 0L

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.setRequestProperty("User-Agent", "MapApp/1.0")
            if (resumeFrom > 0) {
                // An open-ended range asks for everything from the first byte not yet on disk.
                connection.setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            connection.connect()

            // Server ignored the Range request: start over
            if (resumeFrom > 0 && connection.responseCode != 206) {
                // Any status other than 206 means the server is sending the whole body. Resetting
                // resumeFrom to 0 opens the stream without append, which truncates the file, and
                // restarts the counters.
                partFile.delete()
                resumeFrom = 0L
            }

            // On a resumed request Content-Length covers only the remaining bytes. For example,
            // 400,000,000 bytes on disk plus 163,000,000 reported gives 563,000,000; an unknown
            // length gives -1.
            val totalBytes = connection.contentLength.toLong().let {
                if (it > 0) it + resumeFrom else -1L
            }

            var downloadedBytes = resumeFrom
            // Starts at 0 even on resume, so the first read after resuming from 256 KiB or more
            // emits at once.
            var lastProgressReport = 0L

            connection.inputStream.use { input ->
                FileOutputStream(partFile, resumeFrom > 0).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // Throttles progress to one item per 262,144 bytes written.
                        if (downloadedBytes - lastProgressReport >= 256 * 1024) {
                            lastProgressReport = downloadedBytes
                            emit(DownloadProgress(displayName, downloadedBytes, totalBytes))
                        }
                    }
                }
            }

            // Only after the whole stream has been written does the destination name appear. If
            // the rename fails, the bytes are copied across instead and the .part file is removed.
            if (!partFile.renameTo(destFile)) {
                partFile.copyTo(destFile)
                partFile.delete()
            }

            emit(DownloadProgress(displayName, downloadedBytes, totalBytes, completed = true))
            AppLog.i("Download", "$displayName downloaded: ${destFile.absolutePath} (${downloadedBytes} bytes)")
        } catch (e: Exception) {
            // The .part file is left in place on error, so the next call resumes from its length.
            emit(DownloadProgress(displayName, 0, 0, error = e.message ?: "Unknown error"))
            AppLog.e("Download", "$displayName download failed: ${e.message}")
        }
    }.flowOn(Dispatchers.IO)
}

/*
 * The offline data of travel (Travel › download action, or More › Settings): the map files on the
 * device (TileManager), how many routing segments and elevation tiles it holds, and Download, which
 * fetches what is missing from the map data host (DataDownloadManager: the map, the contours, the
 * routing segments, the SRTM tiles) and shows each file's progress.
 */
package app.renvatia.travel.ui

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.travel.data.SrtmElevationProvider
import app.renvatia.travel.engine.TileManager
import app.renvatia.travel.ui.nav.PageHeader
import app.renvatia.travel.util.DataDownloadManager
import app.renvatia.travel.util.DownloadProgress
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.launch

/**
 * Shows what offline data the device holds and runs the downloads. The three remembered values
 * below are keyed on seen, so they are read from the device once and read again only when seen
 * changes after a download run.
 */
@Composable
fun DataScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // seen is only a remember key: its value means nothing, only that it changes.
    var seen by remember { mutableIntStateOf(0) }
    var running by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<DownloadProgress?>(null) }
    val regions = remember(seen) { TileManager(ctx).listRegions() }
    // Segments held are the required count minus the missing ones. For example, 40 required with 3
    // missing shows 37 of 40.
    val segments = remember(seen) { DataDownloadManager.REQUIRED_SEGMENTS.size - DataDownloadManager.getMissingSegments(ctx).size }
    val tiles = remember(seen) { SrtmElevationProvider(ctx).listTiles().size }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        PageHeader(stringResource(R.string.mobile_navData), onBack)
        Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            regions.forEach { Text("${it.name} · ${Formatter.formatShortFileSize(ctx, it.sizeBytes)}", style = Txt.body, color = C.ink) }
            Text(stringResource(R.string.mobile_navDataRouting, segments, DataDownloadManager.REQUIRED_SEGMENTS.size), style = Txt.body, color = C.ink)
            Text(stringResource(R.string.mobile_navDataElevation, tiles), style = Txt.body, color = C.ink)
            // progress keeps the latest event of whichever flow is being collected, so one file's
            // line shows at a time. The last one stays after the run ends.
            progress?.let { p ->
                val pct = if (p.totalBytes > 0) " ${p.bytesDownloaded * 100 / p.totalBytes}%" else ""
                // An event's error replaces the percentage, and the line turns red.
                Text(p.error?.let { "${p.fileName}: $it" } ?: "${p.fileName}$pct", style = Txt.sm, color = if (p.error != null) C.red else C.muted)
            }
            // The button is disabled while running, so a second tap cannot start an overlapping
            // run.
            PrimaryButton(stringResource(R.string.mobile_navDownload), {
                scope.launch {
                    running = true
                    // This copy is awaited before any download flow starts.
                    DataDownloadManager.copyEmbeddedSegments(ctx)
                    // The flows are collected one after another, each to its end, in this order:
                    // map, contours, segments, SRTM tiles.
                    for (flow in listOf(DataDownloadManager.downloadMbtiles(ctx), DataDownloadManager.downloadContours(ctx),
                        DataDownloadManager.downloadSegments(ctx), DataDownloadManager.downloadSrtm(ctx))) flow.collect { progress = it }
                    running = false
                    // Bumping seen makes the counts above read what the device holds now.
                    seen++
                }
            }, enabled = !running, loading = running)
        }
    }
}

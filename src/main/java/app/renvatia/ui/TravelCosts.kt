/*
 * Builds the travel-cost screen. It fetches one overview from VehicleApi, then lists in-use chips,
 * today's spend, this-month and total stats, vehicle cards, untagged traces and notes, and draws
 * the detail, add and odometer overlays on top. A single reload counter drives refetching:
 * successful actions and saves bump it, and that restarts the fetch effect keyed on it. Failures
 * from any call go into one error string, which shows as a banner above the content.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile

import kotlinx.coroutines.launch

/**
 * The whole screen lives in this one composable, and its state resets whenever it leaves
 * composition.
 */
@Composable
fun TravelCostsScreen(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The value is only used as an effect key; moving from 0 to 1 or 5 to 6 restarts the fetch the
    // same way.
    var reload by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<VehicleApi.Overview?>(null) }
    // Holds the id of the vehicle whose detail screen is open; null means no detail is shown.
    var open by remember { mutableStateOf<String?>(null) }
    // Holds the vehicle whose odometer sheet is open; null hides the sheet.
    var reading by remember { mutableStateOf<VehicleApi.Vehicle?>(null) }
    var adding by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // On failure, data keeps its last loaded value, so the previous list stays visible under the
    // error banner; success clears the error.
    LaunchedEffect(reload) { runCatching { VehicleApi.overview() }.onSuccess { data = it; error = null }.onFailure { error = it.message } }

    Column(Modifier.fillMaxSize().background(C.bg).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
            Icon(Ink.back, null, tint = C.ink, modifier = Modifier.clip(CircleShape).clickable(onClick = onClose).padding(S.sm))
            Text(stringResource(R.string.mobile_trvTab), style = Txt.h3, color = C.ink, modifier = Modifier.weight(1f))
            // Add a vehicle
            Icon(Ink.add, stringResource(R.string.mobile_trvAdd), tint = C.blueText, modifier = Modifier.clip(CircleShape).clickable { adding = true }.padding(S.sm))
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            error?.let { Banner(it, BannerTone.Danger) }
            val o = data
            // Before the first load the placeholder shows only if there is no error, so a failed
            // first fetch shows just the banner. The labelled return skips everything below inside
            // this Column.
            if (o == null) { if (error == null) Text("…", style = Txt.sm, color = C.muted); return@Column }

            // Order: in-use chips → today → this-month/total stats → vehicles → untagged traces → GPS notes.
            val vehicles = o.vehicles.filterNot { it.archived }

            // Chips use only the non-archived list, so the row is hidden when every vehicle is
            // archived.
            if (vehicles.isNotEmpty()) {
                InUseRow(vehicles, o.currentId, o.currentChosen) { vehicleId ->
                    scope.launch {
                        // Only a successful ping bumps reload, which refetches the overview and
                        // updates the chips.
                        runCatching { VehicleApi.ping(vehicleId) }
                            .onSuccess { reload++ }.onFailure { error = it.message }
                    }
                }
            }

            // The today card appears only when todayTravel is present, and its distance line only
            // when the odometer figure is above zero.
            o.todayTravel?.let { t ->
                SectionCard(title = stringResource(R.string.mobile_widgetTravel)) {
                    Text(baht(t.spent), style = Txt.amount, color = C.ink)
                    if (t.odometerKm > 0) Text("↗ ${t.odometerKm} km", style = Txt.sm, color = C.muted, modifier = Modifier.padding(start = S.xs, bottom = 2.dp))
                }
            }

            // This month + total
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                StatTile(null, baht(o.monthBaht), stringResource(R.string.mobile_trvThisMonth), modifier = Modifier.weight(1f))
                // Sums over all vehicles, archived ones included. For example, an active vehicle
                // at 100 and an archived one at 50 give 150.
                val total = o.vehicles.sumOf { it.totalBaht }
                StatTile(null, baht(total), stringResource(R.string.mobile_trvTotal), modifier = Modifier.weight(1f))
            }

            // This checks the full list, so if every vehicle is archived no message shows and the
            // archived cards still render.
            if (o.vehicles.isEmpty()) Text(stringResource(R.string.mobile_trvNoVehicles), style = Txt.sm, color = C.muted, modifier = Modifier.padding(vertical = S.md))
            // Archived vehicles get a null reading callback, so they open details but cannot take
            // an odometer entry.
            o.vehicles.forEach { v ->
                VehicleCard(v, { open = v.id }, if (v.archived) null else ({ reading = v }))
            }

            // Untagged traces
            if (o.untagged.isNotEmpty() && vehicles.isNotEmpty()) {
                // This section needs at least one non-archived vehicle; the count is passed to the
                // format string as text.
                SectionCard(title = stringResource(R.string.mobile_trvUntagged, o.untagged.size.toString())) {
                    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
                        o.untagged.forEach { t ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(t.uuid, style = Txt.mono, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(stringResource(R.string.mobile_trvHits, t.hits.toString(), relTimeTh(t.lastSeenMs)), style = Txt.xs, color = C.muted)
                                }
                                Text(stringResource(R.string.mobile_trvAssign), style = Txt.sm, color = C.blueText, modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                                    scope.launch {
                                        // reload++ sits inside runCatching after the ping, so it
                                        // runs only when the ping returns without throwing.
                                        runCatching { VehicleApi.ping(name = ctx.getString(R.string.mobile_trvPingName)); reload++ }
                                            .onFailure { error = it.message }
                                    }
                                }.padding(horizontal = S.xs, vertical = 2.dp))
                            }
                        }
                    }
                }
            }

            // GPS notes
            Text(stringResource(R.string.mobile_trvGpsNote), style = Txt.xs, color = C.muted)
            Text(stringResource(R.string.mobile_trvPriceSource), style = Txt.xs, color = C.muted)
        }
    }

    // The overlays come after the Column, so they draw above it. Closing the detail screen always
    // reloads, even if nothing changed.
    open?.let { vid -> VehicleDetailScreen(vehicleId = vid, onClose = { open = null; reload++ }) }
    // A null first argument opens the form for a new vehicle. Closing it leaves data unchanged,
    // while saving also triggers a refetch.
    if (adding) VehicleForm(null, onClose = { adding = false }, onSaved = { adding = false; reload++ })
    // The sheet gets the vehicle's id, name and current odometer. Only onSaved reloads; onClose
    // just hides the sheet.
    reading?.let { v -> OdometerSheet(v.id, v.name, v.odometerNow, onClose = { reading = null }, onSaved = { reading = null; reload++ }) }
}

/*
 * Renders the detail screen for one vehicle from hoisted Compose state: a top bar, a scrolling
 * body of stats and sections, and, after it, whichever edit sheets are open. The body stays empty
 * apart from any error banner until the detail state holds a value. Each sheet opens when its
 * state is set and clears that state on close or save. A save also increments the shared reload
 * counter, which is the only signal of a change that leaves this class.
 */
package app.renvatia.ui

import android.content.Context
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every flag, selection and counter is passed in by the caller. Because
 * it implements a composable function type, an instance can be invoked directly as screen content.
 */
internal class VehicleDetailScreenContent(
    private val onClose: () -> Unit,
    private val detailState: MutableState<VehicleApi.Detail?>,
    private val editingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val readingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: String,
    private val reloadState: MutableIntState,
    private val entryState: MutableState<VehicleApi.Entry?>,
    private val othersState: MutableState<List<VehicleApi.Vehicle>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxSize().background(C.bg, RectangleShape).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Ink.back,
                null,
                Modifier.clip(CircleShape).clickable(onClick = onClose).padding(S.sm),
                tint = C.ink,
            )
            val d = detailState.value
            // The title shows an ellipsis placeholder until the detail loads or while the vehicle
            // has no name.
            Text(d?.vehicle?.name ?: "…", Modifier.weight(1f), color = C.ink, style = Txt.h3)
            // Edit only once the detail is loaded
            val eContDesc = stringResource(R.string.mobile_trvEdit)
            Icon(
                Ink.edit, eContDesc,
                Modifier.clip(CircleShape).clickable(enabled = d != null) { editingState.value = true }.padding(S.sm),
                tint = C.blueText,
            )
        }
        // The top bar stays outside this scroll column, so only the body scrolls under it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Any error appears above the stats, and it still shows when no detail has loaded.
            errorState.value?.let { Banner(it, BannerTone.Danger) }
            // The detail is read again here because the top bar's value is local to that Row's
            // lambda.
            val d = detailState.value
            if (d != null) {
                val s = d.stats
                // listOfNotNull drops missing parts, so a vehicle with no tank size shows only
                // kind and grade, joined by " · ".
                Text(
                    listOfNotNull(kindName(d.vehicle.kind), gradeName(d.vehicle.fuelGrade), d.vehicle.tankL?.let { "${dec(it, 0)} L" }).joinToString(" · "),
                    color = C.muted, style = Txt.sm,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                    // Each tile takes weight 1f, so the three tiles split the row width equally
                    // whatever their text length.
                    StatTile(value = dec(s.kmPerL), label = stringResource(R.string.mobile_trvKmPerL), modifier = Modifier.weight(1f))
                    StatTile(value = dec(s.bahtPerKm, 2), label = stringResource(R.string.mobile_trvBahtPerKm), modifier = Modifier.weight(1f))
                    StatTile(value = dec(s.costPerKm, 2), label = stringResource(R.string.mobile_trvCostPerKm), modifier = Modifier.weight(1f))
                }
                // ── Basis of the rate figures — method / km / km source / litres / price / odometer ──
                val basis = listOfNotNull(
                    s.method?.let { if (it == "full-tank") stringResource(R.string.mobile_trvMethodFull) else stringResource(R.string.mobile_trvMethodRolling) },
                    s.km.takeIf { it > 0 }?.let { "%,.0f km".format(it) },
                    sourceName(s.kmSource),
                    "%,.1f L".format(s.litres),
                    s.avgPricePerL?.let { "${dec(it, 2)} ฿/L" },
                    s.odometerNow?.let { stringResource(R.string.mobile_trvOdoNow, "%,.0f".format(it)) },
                ).joinToString(" · ")
                // Only the method string "full-tank" maps to the full-tank label, and any other
                // non-null method gets the rolling label. A km of zero or less is left out. Litres
                // always appears, so 0 shows as "0.0 L". The %, formats follow the default locale:
                // in English, 1234.5 km becomes "1,235 km".
                Text(basis, color = C.muted, style = Txt.xs)

                // ── Odometer readings — hidden for an archived vehicle ──
                if (!d.vehicle.archived) {
                    SectionCard(Modifier.testTag("odo-readings"), stringResource(R.string.mobile_trvOdoReadings)) {
                        VehicleDetailSectionContent(d, s, readingState, scope, context, id, reloadState, errorState)
                    }
                }

                // ── Monthly trend ──
                if (s.months.isNotEmpty()) {
                    // The months and segments cards are left out entirely when their lists are
                    // empty, but the entries card always appears.
                    SectionCard(title = stringResource(R.string.mobile_trvMonths)) {
                        MonthBars(s.months)
                    }
                }

                // ── Segments ──
                if (s.segments.isNotEmpty()) {
                    SectionCard(title = stringResource(R.string.mobile_trvSegments)) {
                        VehicleStatsSection(s)
                    }
                }

                // ── Entries ──
                SectionCard(title = stringResource(R.string.mobile_trvEntries)) {
                    // The entry state is passed in so an entry can be chosen for the sheet below,
                    // which opens whenever that state is non-null.
                    EntriesContent(d, entryState)
                }
                // The footnote appears only when at least one entry has no recorded litres but
                // does have an estimate.
                if (d.entries.any { it.litres == null && it.estLitres != null }) {
                    Text(
                        "${stringResource(R.string.mobile_trvEstimated)} · ${stringResource(R.string.mobile_trvPriceSource)}",
                        color = C.muted, style = Txt.xs,
                    )
                }
            }
        }
        }

        // View → Edit — opens the vehicle form sheet, prefilled
        if (editingState.value) {
            // Closing the form only clears the flag. Saving also increments the reload counter.
            detailState.value?.let { d ->
                VehicleForm(
                    editing = d.vehicle,
                    onClose = { editingState.value = false },
                    onSaved = { editingState.value = false; reloadState.intValue = reloadState.intValue + 1 },
                )
            }
        }

        // Entry form (add / edit)
        entryState.value?.let { e ->
            EntrySheet(
                entry = e,
                vehicleId = id,
                otherVehicles = othersState.value,
                onClose = { entryState.value = null },
                onSaved = { entryState.value = null; reloadState.intValue = reloadState.intValue + 1 },
            )
        }
        // Record an odometer reading
        if (readingState.value) {
            // The sheet receives the current odometer value, which may be null, as its starting
            // reference.
            detailState.value?.let { d ->
                OdometerSheet(id, d.vehicle.name, d.stats.odometerNow, onClose = { readingState.value = false },
                    onSaved = { readingState.value = false; reloadState.intValue = reloadState.intValue + 1 })
            }
        }
    }
}

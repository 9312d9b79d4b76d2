/*
 * Lays out the trip map screen as a row: a map area that takes the remaining width, and on wide
 * screens a fixed notes column beside it. The map is either the injected renderer or a TripMapView
 * built from the trip state, and its callbacks write the shared MutableState holders (route leg,
 * center, pin anchor, failure) that the overlays read. Overlays stack over the map in a Box. Their
 * positions depend on sizes measured in earlier layout passes through onSizeChanged (map size, run
 * bar height, dock height), so the first frame uses the initial values. On narrow screens the
 * notes show as a sheet whose height follows drag deltas and snaps on release.
 */
package app.renvatia.ui

import android.graphics.PointF
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.MapStyles
import app.renvatia.map.TripMapColors
import app.renvatia.map.TripMapView
import app.renvatia.map.TripPin
import app.renvatia.net.TripApi
import app.renvatia.net.TripCategories

// The trip map screen: the map stage with its overlays, the run bar, the bottom dock and
// the notes sheet (a bottom sheet on phones, a side panel on wide screens).
@Composable
internal fun BoxWithConstraintsScope.NativeTripLayoutContent(density: Density, state: NativeTripState, onReload: () -> Unit, onDelete: () -> Unit, onMoney: (String, String?) -> Unit, mapSize: MutableState<IntSize>, mapRenderer: (@Composable (Modifier) -> Unit)?, run: TripApi.RunView?, runBusy: Boolean, onRun: (String) -> Unit, kind: MutableState<MapStyles.Kind>, dockHeight: MutableIntState, routeLeg: MutableState<Int>, center: MutableState<TripApi.Coordinate?>, anchor: MutableState<PointF?>, mapFailed: MutableState<Boolean>, onMove: (TripApi.Move, Boolean) -> Unit, declined: Set<String>) {
    // The side-panel layout needs all three conditions: at least 900dp wide, 480dp tall, and a
    // font scale no larger than 1.5. A 1000x600dp window at font scale 1.3 qualifies; the same
    // window at 1.6 falls back to the bottom sheet.
    // Read here: the nested boxes below can't reach the constraints' scope by itself.
    val maxWidth = maxWidth
    val maxHeight = maxHeight
    val wide = maxWidth >= 900.dp && maxHeight >= 480.dp && density.fontScale <= 1.5f
    // Any page other than the map page counts as showing notes. This also suppresses the selected
    // pin's card, and on narrow screens it hides the dock while the sheet is open.
    val showNotes = state.page != TripPage.Map

    // Sheet state: whether it is expanded, and its height (in dp) while being dragged.
    var drawerOpen by remember { mutableStateOf(false) }
    var drawerHistoryOut by remember { mutableStateOf<Float?>(null) }
    // Keyed on showNotes, so leaving the notes resets the sheet to collapsed with no drag height.
    // Reopening it then starts from collapsedHeight.
    LaunchedEffect(showNotes) {
        if (!showNotes) {
            drawerOpen = false
            drawerHistoryOut = null
        }
    }

    // Under 360dp of height the day legend is not drawn and the dock's day text is limited to one
    // line.
    val easyText = maxHeight < 360.dp

    Row(Modifier.fillMaxSize()) {
        // The map area's pixel size is written to mapSize, which the legend width and the pin card
        // clamping read on later compositions.
        Box(Modifier.weight(1f).fillMaxHeight().onSizeChanged { mapSize.value = it }) {
            val mapModifier = Modifier.fillMaxSize().testTag("trip-map")
            // Index into the run's photos for the open viewer, or null when no viewer is shown.
            var photoIndex by remember { mutableStateOf<Int?>(null) }
            // A supplied renderer replaces TripMapView entirely, so none of the callbacks below
            // are wired from this function in that case.
            if (mapRenderer != null) {
                mapRenderer(mapModifier)
            } else {
                val schedule = state.schedule
                // Only located stops become pins, so the non-null assertions on lat and lng depend
                // on located stops having both coordinates. The live position is passed only while
                // the run is live. A photo tap resolves its id to an index in the run's photos; an
                // id that is not found gives -1, which takeIf turns into null, so no viewer opens.
                TripMapView(
                    state.visible.filter { it.located }.map { stop ->
                        TripPin(
                            stop.id, stop.sequence, stop.lat!!, stop.lng!!, stop.endpoint,
                            state.colorOn(stop, schedule), state.draft.startsOn, state.colorLeave(stop, schedule),
                            TripCategories.of(stop), stop.state == "skipped",
                        )
                    },
                    state.route,
                    state.selected,
                    state.focus,
                    state.fitKey,
                    kind.value,
                    state.preview?.let { TripApi.Coordinate(it.lat, it.lng) },
                    TripMapColors(C.greenHover.toArgb(), TripDayAccents.endpoint.toArgb(), C.onBlue.toArgb(), C.blue.toArgb(), C.blueText.toArgb()),
                    { state.select(it) },
                    { lat, lng -> state.pick(lat, lng) },
                    { lat, lng ->
                        // Only an editable, idle trip takes a new pending stop.
                        if (state.editable && !state.busy) {
                            // Setting a pending stop clears the selection, which also removes the
                            // selected pin's card.
                            state.pending = TripApi.Coordinate(lat, lng)
                            state.selected = null
                        }
                    },
                    { routeLeg.value = it },
                    { center.value = it },
                    { anchor.value = it },
                    { mapFailed.value = it },
                    mapModifier,
                    dockHeight.intValue,
                    run?.track ?: emptyList(),
                    run?.position.takeIf { run?.run?.live == true },
                    run?.run?.visits?.keys ?: emptySet(),
                    run?.photos ?: emptyList(),
                    { id -> photoIndex = run?.photos?.indexOfFirst { it.id == id }?.takeIf { it >= 0 } },
                    run?.fuel ?: emptyList(),
                )
            }

            var timelineOpen by remember { mutableStateOf(false) }
            // Counts located, non-skipped places. An editable trip with at least one such place
            // shows the run bar even before a run exists.
            val actionable = state.places.count { it.located && it.state != "skipped" }
            val showRunBar = run?.run != null || (state.editable && actionable > 0)
            // Stays 0 until the run bar is first measured, which keeps topInset at 0dp on that
            // frame. For example, a 100px bar at density 2.5 gives a 40dp inset plus S.xs.
            var runBarHeight by remember { mutableStateOf(0) }
            // Top overlays sit below the run bar once it has been measured.
            val topInset = if (showRunBar && runBarHeight > 0) with(density) { runBarHeight.toDp() } + S.xs else 0.dp

            val photos = run?.photos
            if (photos != null) {
                // The viewer gets a setter for the index and a callback that clears it, which
                // closes the viewer.
                photoIndex?.let { index ->
                    NativeTripPhotoViewer(photos, index, { photoIndex = it }, { photoIndex = null })
                }
            }

            // The run bar gets the finish place's arrival time when the run has a visit recorded
            // for it; with no finish place or no such visit it gets null.
            val finish = state.places.firstOrNull { it.routeRole == "finish" }
            NativeTripRunBar(
                run, actionable, state.editable, runBusy, onRun,
                Modifier.align(Alignment.TopCenter).padding(start = S.sm, top = S.sm, end = S.sm).widthIn(max = 420.dp)
                    .onSizeChanged { runBarHeight = it.height },
                { timelineOpen = true },
                finish?.let { run?.run?.visits?.get(it.id)?.arrivedAt },
            )

            val activeRun = run?.run
            if (run != null && activeRun != null) {
                if (timelineOpen) {
                    // Picking a place in the timeline closes the sheet and selects that place on
                    // the map. Moves whose "placeId@from" key is in declined are left out. The
                    // move callback is passed only when the trip is editable and neither the run
                    // nor the trip is busy.
                    NativeTripTimelineSheet(
                        activeRun, state.places, state.schedule,
                        { index ->
                            timelineOpen = false
                            state.select(state.places[index].id)
                        },
                        { timelineOpen = false },
                        run.photos, run.days, run.fuel,
                        run.moves.filter { "${it.placeId}@${it.from}" !in declined },
                        if (state.editable && !runBusy && !state.busy) onMove else null,
                    )
                }
            }

            // The day legend only when the map shows stops from more than one day.
            if (!easyText && state.day.isEmpty()) {
                if (state.visible.map { it.on }.distinct().size > 1) {
                    // The legend's width leaves 112dp of the map free, with an 88dp floor. A
                    // 400dp-wide map allows at most 288dp; a 150dp map still gets 88dp.
                    TripMapLegend(
                        state,
                        Modifier.align(Alignment.TopStart).padding(start = S.sm, top = topInset)
                            .widthIn(max = (with(density) { mapSize.value.width.toDp() } - 112.dp).coerceAtLeast(88.dp)),
                    )
                }
            }

            // Style switcher with one clickable label per Kind entry, the current one drawn in
            // blue text. Tapping a label writes kind, whose value TripMapView receives as its
            // style.
            Surface(
                Modifier.align(Alignment.TopEnd).padding(top = topInset).padding(S.sm),
                shape = Radii.md, color = C.surface, border = BorderStroke(1.dp, C.border),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    for (k in MapStyles.Kind.entries) {
                        val on = k == kind.value
                        Text(
                            k.name, style = Txt.xs, color = if (on) C.blueText else C.ink,
                            modifier = Modifier.clickable { kind.value = k }.padding(horizontal = S.sm, vertical = S.xs),
                        )
                    }
                }
            }

            // The hint shows for an editable trip that is not moving a stop, when the trip has no
            // places yet or has a preview point.
            if (state.editable && state.moving == null && (state.places.isEmpty() || state.preview != null)) {
                Text(
                    stringResource(R.string.trip_nativeMapHint),
                    Modifier.align(Alignment.TopStart).padding(start = S.sm, top = 60.dp + topInset, end = S.sm).widthIn(max = 300.dp)
                        .background(C.surface.copy(alpha = 0.95f), RectangleShape).padding(S.sm),
                    color = C.ink, style = Txt.xs,
                )
            }

            // Set through the map's failure callback. The error text sits at the top start, pushed
            // down by the run bar inset.
            if (mapFailed.value) {
                Text(
                    stringResource(R.string.plans_loadError),
                    Modifier.align(Alignment.TopStart).padding(top = topInset).padding(S.sm).background(C.surface, RectangleShape),
                    color = C.redText, style = Txt.xs,
                )
            }

            // While a stop is being moved, the hint shows near the top centre and the pin card is
            // suppressed.
            if (state.moving != null) {
                Surface(
                    Modifier.align(Alignment.TopCenter).padding(top = 56.dp + topInset),
                    shape = Radii.md, color = C.surface,
                ) {
                    Text(stringResource(R.string.trip_nativeMapHint), Modifier.padding(S.sm), color = C.ink, style = Txt.xs)
                }
            }

            // A pending point, set by the map callback above or by the dock button, shows a
            // centred box whose button clears it.
            val pending = state.pending
            if (pending != null) {
                Surface(
                    Modifier.align(Alignment.Center).padding(S.md),
                    shape = Radii.md, color = C.surface, shadowElevation = 1.dp,
                ) {
                    Row(Modifier.padding(S.sm), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { state.pending = null }) { Text(stringResource(android.R.string.cancel), style = Txt.xs) }
                    }
                }
            }

            // The selected pin's card floats above the pin, kept inside the map and above the dock.
            val selectedPlace = state.selectedPlace
            // anchor is the pin's screen point reported by the map. The card needs that point, a
            // selected place, the notes hidden, and no move in progress.
            if (selectedPlace != null && anchor.value != null && !showNotes && state.moving == null) {
                // The card is 280dp wide, or the screen width less 24dp when that is narrower.
                val cardWidth = minOf(280.dp, maxWidth - 24.dp)
                val cardWidthPx = with(density) { cardWidth.roundToPx() }
                val cardMinHeight = 48.dp
                val cardMinHeightPx = with(density) { cardMinHeight.roundToPx() }
                val pinPoint = anchor.value!!
                // The card is centred on the pin, then clamped inside the map. A pin at x 500px
                // with a 700px card gives 150px. maxOf keeps the range valid when the map is
                // narrower than the card.
                val cardX = (pinPoint.x - cardWidthPx / 2).toInt()
                    .coerceIn(0, maxOf(0, mapSize.value.width - cardWidthPx))
                // The card is lifted above the pin by its minimum height plus 46dp, then clamped
                // so its bottom stays above the dock. At density 2.5, pin y 400px minus 120px
                // minus 115px gives 165px.
                val cardY = (pinPoint.y - cardMinHeightPx - with(density) { 46.dp.roundToPx() }).toInt()
                    .coerceIn(0, maxOf(0, mapSize.value.height - cardMinHeightPx - with(density) { dockHeight.intValue.dp.roundToPx() }))
                Surface(
                    Modifier.offset { IntOffset(cardX, cardY) }.width(cardWidth).heightIn(min = cardMinHeight).testTag("trip-pin-card"),
                    shape = Radii.md, color = C.surface, shadowElevation = 1.dp,
                ) {
                    Row(Modifier.padding(S.sm), verticalAlignment = Alignment.CenterVertically) {
                        Text(selectedPlace.sequence.toString(), Modifier.weight(1f), color = C.ink, style = Txt.xs)
                        TextButton(onClick = { state.selected = null }) { Text(stringResource(android.R.string.cancel), style = Txt.xs) }
                    }
                }
            }

            // The collapsed sheet height is the smaller of 52% of the height and the height above
            // the dock less another 16dp, each floored at 96dp. With maxHeight 800dp and
            // dockHeight 100, that is min(416, 684) = 416dp.
            val collapsedHeight = minOf(
                (maxHeight * 0.52f).coerceAtLeast(96.dp),
                (maxHeight - (dockHeight.intValue + 16).dp).coerceAtLeast(96.dp),
            )
            // The drag ceiling: the full height when the sheet is open, otherwise the height above
            // the dock, which is 700dp for the numbers above.
            val expandedHeight = if (drawerOpen) maxHeight else (maxHeight - dockHeight.intValue.dp).coerceAtLeast(96.dp)

            // While a drag is in progress the sheet's height comes from drawerHistoryOut.
            // Otherwise it is the full height when open, or collapsedHeight when collapsed,
            // sitting above the dock.
            if (!wide && showNotes) {
                TripInlinePanel(
                    state, onReload, onDelete, onMoney,
                    Modifier.align(Alignment.BottomCenter).padding(bottom = if (drawerOpen) 0.dp else dockHeight.intValue.dp).fillMaxWidth()
                        .height(drawerHistoryOut?.dp ?: if (drawerOpen) maxHeight else collapsedHeight)
                        .testTag(if (drawerOpen) "trip-sheet-full" else "trip-sheet"),
                    drawerOpen,
                    { drawerOpen = !drawerOpen },
                    { delta ->
                        val start = drawerHistoryOut ?: if (drawerOpen) maxHeight.value else collapsedHeight.value
                        // Deltas are divided by density, so they are taken as pixels, and a
                        // negative delta grows the sheet. Starting at 416dp, a delta of -200px at
                        // density 2.5 gives 496dp, clamped between 96dp and expandedHeight.
                        drawerHistoryOut = (start - delta / density.density).coerceIn(96f, expandedHeight.value)
                    },
                    {
                        // On release: snap open or closed, or drop back to the map when pulled far down.
                        val dragged = drawerHistoryOut
                        // Clearing the drag height first makes the sheet fall back to its snapped
                        // height on the next composition.
                        drawerHistoryOut = null
                        // A release with no drag recorded leaves the sheet and page unchanged.
                        if (dragged != null) {
                            if (drawerOpen) {
                                // An open sheet stays open only when released above 75% of the
                                // height, that is above 600dp of 800dp.
                                drawerOpen = dragged > maxHeight.value * 0.75f
                            } else if (dragged > (expandedHeight.value - collapsedHeight.value) * 0.3f + collapsedHeight.value) {
                                // A collapsed sheet opens once dragged 30% of the way toward
                                // expanded: (700 - 416) * 0.3 + 416 = 501.2dp, so a release at
                                // 510dp opens it.
                                drawerOpen = true
                            } else if (dragged < collapsedHeight.value * 0.55f) {
                                // A release below 55% of the collapsed height (228.8dp here)
                                // switches to the map page. The showNotes effect above then resets
                                // the sheet state.
                                state.page = TripPage.Map
                            }
                        }
                    },
                )
            }

            // On narrow screens the dock hides only behind a fully open sheet; on wide screens it
            // always shows.
            if (!showNotes || !drawerOpen || wide) {
                // The dock stores its height as whole dp plus 16 in dockHeight, which the pin
                // card, the sheet and TripMapView read. A 200px dock at density 2.5 stores 96.
                Surface(
                    Modifier.align(Alignment.BottomCenter).padding(S.sm).widthIn(max = 520.dp).fillMaxWidth()
                        .onSizeChanged { dockHeight.intValue = with(density) { it.height.toDp() }.value.toInt() + 16 }
                        .testTag("trip-dock"),
                    shape = Radii.md, color = C.surface, border = BorderStroke(1.dp, C.border),
                ) {
                    Column(Modifier.heightIn(max = maxHeight * 0.4f).padding(S.sm)) {
                        Text(state.day, style = Txt.xs, color = C.ink, maxLines = if (easyText) 1 else 2)
                        // The button appears only for editable trips after the map has reported a
                        // center, and it makes that center the pending stop.
                        if (state.editable) center.value?.let { point ->
                            TextButton(onClick = { state.pending = point }) {
                                Text(stringResource(R.string.trip_nativeMapHint), style = Txt.xs)
                            }
                        }
                        // The place search and the page tabs.
                        NativeTripLayoutLambda(state, maxHeight.value, easyText, center)()
                    }
                }
            }
        }

        // On wide screens the notes take a fixed 380dp column to the right of the map, without the
        // sheet's drag and snap handling.
        if (wide && showNotes) {
            TripInlinePanel(state, onReload, onDelete, onMoney, Modifier.width(380.dp).fillMaxHeight())
        }
    }
}

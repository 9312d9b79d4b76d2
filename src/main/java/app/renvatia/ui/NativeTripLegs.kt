/*
 * Builds the card for one leg of a trip, between two consecutive placed stops, and the full-screen
 * map for that leg. tripLegOf finds the stop after a given id and the matching route leg.
 * TripLegCard shows a static map image of that leg with a short label, and tapping it sets a local
 * flag that opens TripLegFull in a full-screen layer. TripLegFull wraps the single leg in a
 * one-leg route and passes it, with two pins, to the shared interactive map. When no road geometry
 * with at least two points exists, both the card and the full map draw a straight segment between
 * the two stops.
 */
package app.renvatia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.MapStyles
import app.renvatia.map.StaticMap
import app.renvatia.map.TripMapColors
import app.renvatia.map.TripMapView
import app.renvatia.map.TripPin
import app.renvatia.net.TripApi
import app.renvatia.net.TripCategories
import app.renvatia.ui.kit.FullScreenLayer
import coil.compose.AsyncImage
import java.util.Locale

/**
 * Leg card: renders a fast low-res STATIC map per leg inline, and opens the full map in ONE
 * full-screen layer when tapped.
 */
@Composable
internal fun TripLegCard(state: NativeTripState, view: TripLegView) {
    val context = LocalContext.current
    // Local toggle for the full-screen layer. The card's tap sets it, and both the layer's back
    // action and the close button clear it.
    var full by remember { mutableStateOf(false) }
    val title = "${view.a.sequence}. ${view.a.name} \u2192 ${view.b.sequence}. ${view.b.name}"
    // Null when the route has no leg for this pair, which makes the summary fall back to the
    // straight-line string.
    val routeLabel = view.leg?.let {
        "${tripDistance(context, it.distance)} \u00b7 ${tripDuration(context, it.duration)}"
    }
    val summary = routeLabel ?: stringResource(R.string.trip_legStraight)
    // Road coordinates only when they cover the leg; else the straight endpoints.
    val drawn = view.leg?.coordinates?.takeIf { it.size >= 2 }?.map { it.lat to it.lng }
        ?: listOf(view.a.lat!! to view.a.lng!!, view.b.lat!! to view.b.lng!!)
    // The route line takes the date accent of stop a, derived from colorLeave and the draft's
    // start date. The same rule colours non-endpoint pins in pinColor.
    val accent = TripDayAccents.forDate(state.colorLeave(view.a), state.draft.startsOn)
    val dark = C.isDark()
    // Keyed on the drawn points, theme and accent, so the URL is rebuilt only when one of them
    // changes. The 320x160 retina image is cropped to fill the 140dp box below.
    val url = remember(drawn, dark, accent) {
        StaticMap.routeUrl(
            points = drawn, dark = dark, widthPx = 320, heightPx = 160, showPins = true,
            strokeHex = hex(accent), startHex = hex(pinColor(state, view.a)),
            endHex = hex(pinColor(state, view.b)),
        )
    }
    val open = stringResource(R.string.plans_expandMap)

    Surface(
        modifier = Modifier.fillMaxWidth().testTag("trip-leg-map"),
        shape = Radii.md, color = C.surface,
        border = BorderStroke(1.dp, C.border),
    ) {
        Column {
            // The whole map area is one button. Its spoken label joins the expand-map text and the
            // full title, because the image and the icon have no description of their own.
            Box(
                modifier = Modifier.fillMaxWidth().height(140.dp).background(C.bg)
                    .clickable(role = Role.Button) { full = true }
                    .semantics { contentDescription = "$open: $title" },
            ) {
                // Without a map URL only the plain tappable box is shown.
                if (url != null) {
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).padding(S.xs)
                        .size(44.dp).background(C.surface.copy(alpha = 0.95f), Radii.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Ph.mapTrifold, contentDescription = null,
                        modifier = Modifier.size(20.dp), tint = C.iconTone,
                    )
                }
            }
            Column(modifier = Modifier.padding(horizontal = S.sm, vertical = S.xs)) {
                // Shorter than title: it shows only the two sequence numbers and the destination
                // name, on one line.
                Text(
                    "${view.a.sequence} \u2192 ${view.b.sequence} \u00b7 ${view.b.name}",
                    style = Txt.xs, color = C.ink, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(summary, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }

    if (full) {
        FullScreenLayer(onDismiss = { full = false }) {
            TripLegFull(state = state, view = view, title = title, summary = summary, onClose = { full = false })
        }
    }
}

/**
 * The single full-screen leg map — reuses [TripMapView] for exactly this one leg, with a
 * header and a close button.
 */
@Composable
private fun TripLegFull(
    state: NativeTripState, view: TripLegView, title: String, summary: String, onClose: () -> Unit,
) {
    // Same fallback as the card. A leg with fewer than two coordinates is replaced by a synthetic
    // leg from a to b, with zero distance and zero duration and only the two endpoints as its
    // path.
    val leg = view.leg?.takeIf { it.coordinates.size >= 2 }
        ?: TripApi.Leg(view.a.id, view.b.id, 0.0, 0.0,
            listOf(TripApi.Coordinate(view.a.lat!!, view.a.lng!!), TripApi.Coordinate(view.b.lat!!, view.b.lng!!)))
    // Wraps the single leg as a route whose totals equal the leg's, so the map draws just this
    // segment. stale is fixed to false.
    val subRoute = TripApi.Route(
        revision = state.draft.revision, profile = state.profile,
        distance = leg.distance, duration = leg.duration,
        coordinates = leg.coordinates, legs = listOf(leg), avoidanceViolation = false,
    )
    // Only the two ends of the leg are pinned, each carrying its own day colours and category.
    val pins = listOf(view.a, view.b).map {
        TripPin(it.id, it.sequence, it.lat!!, it.lng!!, it.endpoint,
            state.colorOn(it), state.draft.startsOn, state.colorLeave(it), TripCategories.of(it))
    }
    val c = C
    val mapStyle = MapStyles.kindFor(c.isDark())
    val accents = TripMapColors(
        stop = c.greenHover.toArgb(), endpoint = TripDayAccents.endpoint.toArgb(),
        ink = c.onBlue.toArgb(), route = c.blue.toArgb(), selected = c.blueText.toArgb(),
    )
    Column(
        modifier = Modifier.fillMaxSize().background(C.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag("trip-leg-full"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(C.surface)
                .padding(horizontal = S.sm, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title, style = Txt.sm, color = C.ink, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(summary, style = Txt.xs, color = C.muted)
            }
            TripIcon(Ink.close, stringResource(R.string.common_close), action = onClose)
        }
        HorizontalDivider(color = C.border)
        Box(modifier = Modifier.fillMaxWidth().weight(1f).clip(Radii.sm)) {
            // No stop is selected, and the selection, move, add, duplicate, remove, day-change and
            // backdrop callbacks are all empty lambdas, so nothing done in this view reaches
            // state.
            TripMapView(
                pins = pins, route = subRoute,
                selectedId = null, focus = null,
                fitKey = 1, mapStyle = mapStyle,
                colors = accents,
                onSelect = {}, onMove = { _, _ -> }, onAdd = { _, _ -> },
                modifier = Modifier.fillMaxSize(), fitPadding = 16,
            )
        }
    }
}

// RRGGBB without alpha.
private fun hex(color: Color): String {
    // Masking with 0xFFFFFF drops the alpha byte. For example, 0xFF3366CC becomes 0x3366CC and
    // formats as 3366CC. %06X keeps leading zeros, so 0xFF0000FF gives 0000FF rather than FF.
    val v = color.toArgb() and 0xFFFFFF
    return String.format(Locale.US, "%06X", v)
}

/**
 * Endpoint stops always use the single endpoint accent. Other stops use the same date accent as
 * the route line.
 */
private fun pinColor(state: NativeTripState, stop: TripApi.Stop): Color =
    if (stop.endpoint) TripDayAccents.endpoint
    else TripDayAccents.forDate(state.colorLeave(stop), state.draft.startsOn)

internal fun tripLegOf(state: NativeTripState, id: String, route: TripApi.Route?): TripLegView? {
    // Only stops that are located and have a non-null on count. A leg therefore joins a stop to
    // the next stop that passes this filter, skipping any in between that fail it.
    val located = state.places.filter { it.located && it.on != null }
    val i = located.indexOfFirst { it.id == id }
    // If id is absent, i is -1 and getOrNull returns null. Example: with located p1, p2, p3, id p2
    // gives a=p2 and b=p3, while id p3 has no successor and returns null.
    val a = located.getOrNull(i) ?: return null
    val b = located.getOrNull(i + 1) ?: return null
    // The leg must match both ends in this direction. With no route, or no matching leg, the view
    // carries a null leg and the card draws a straight line.
    val leg = route?.legs?.firstOrNull { it.from == a.id && it.to == b.id }
    return TripLegView(a, b, leg)
}

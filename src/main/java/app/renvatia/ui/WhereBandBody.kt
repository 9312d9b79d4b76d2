/*
 * Renders the "where" section inside a Column: it chooses which pins, track and friends to show
 * from the selected Place, then draws a TrackVectorMap with overlays and, for friends, a list
 * below it. The caller owns three shared MutableStates: friendState narrows the view to one
 * friend, friendTrackState holds the points drawn in Friends mode, and pickedState holds the pin
 * whose card is open. Tapping a map pin sets pickedState and shows the card, and tapping a friend
 * row sets friendState. Two effects load extra map lines and the rain-radar manifest. In full mode
 * the map fills the remaining height under a summary line; otherwise it is a fixed-height map
 * under a heading.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.RainRadar
import app.renvatia.map.RoadLine
import app.renvatia.map.ThaiDate
import app.renvatia.map.TrackVectorMap
import app.renvatia.map.TripPin
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.LocalDay
import app.renvatia.ui.kit.ListRow

/** Where band: heading, summary line, map of the track / friends / photo pins, and the friends list. */
@Composable
internal fun ColumnScope.WhereBandBody(full: Boolean, place: Place, home: HomeApi.Home?, friends: List<GpsWebApi.Friend>, ctx: Context, friendTrackState: MutableState<List<GpsApi.Point>>, friendState: MutableState<GpsWebApi.Friend?>, pickedState: MutableState<HomeApi.Pin?>, onOpenPin: (HomeApi.Pin) -> Unit) {
        // The heading appears only in compact mode; full mode shows the summary line below
        // instead.
        if (!full) BandHeading("where", stringResource(R.string.place_title), stringResource(R.string.place_note))
        // Pins exist only in Pins mode, and a null home gives an empty list.
        val pins = if (place == Place.Pins) home?.pins ?: emptyList() else emptyList()
        // Friends mode draws whatever is in friendTrackState; nothing in this function fills it.
        val track = when (place) {
            Place.Track -> home?.track ?: emptyList()
            Place.Friends -> friendTrackState.value
            else -> emptyList()
        }
        // When a friend is selected the map shows only that friend; otherwise it shows every
        // friend. Outside Friends mode the list is empty.
        val sf = if (place == Place.Friends) (friendState.value?.let(::listOf) ?: friends) else emptyList()
        // Holds the extra lines from loadPastTracks, passed to the map as cover.
        var dayLabel by remember { mutableStateOf<List<List<DoubleArray>>>(emptyList()) }
        // Extra lines for the map, reloaded whenever the shown track changes.
        LaunchedEffect(track) {
            // Keyed on track only, so it reads the friend selected at launch time and reruns only
            // when the track list changes.
            dayLabel = loadPastTracks(ctx, track, friendState.value)
        }
        if (full) {
            Text(
                when (place) {
                    // Example: 120 points over 3.456 km gives "3.5 km · 120".
                    Place.Track -> "%.1f km \u00b7 %d".format(GpsTripCalc.dayStats(track).distanceKm, track.size)
                    // ifBlank covers both an empty friends list, which joins to "", and names that
                    // are all blank.
                    Place.Friends -> friends.joinToString(" \u00b7 ") { it.displayName }
                        .ifBlank { stringResource(R.string.shares_none) }
                    Place.Pins -> stringResource(R.string.mobile_hmPinsCount, pins.size.toString())
                },
                Modifier.padding(horizontal = S.md, vertical = 4.dp),
                color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Txt.xs)
        } else {
            // In compact mode, a gap replaces the summary line.
            Spacer(Modifier.height(S.sm))
        }
        var radar by remember { mutableStateOf<RainRadar.Manifest?>(null) }
        // Rain radar overlay, refreshed per place.
        LaunchedEffect(place) {
            // Pins mode clears the radar, and any failure while fetching the manifest leaves it
            // null, so the map gets no tiles.
            radar = if (place == Place.Pins) null else runCatching { RainRadar.manifest() }.getOrNull()
        }
        // Full mode uses weight(1f) to take the column's leftover height; compact mode fixes the
        // map at 240dp.
        Box((if (full) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth().height(240.dp)).padding(horizontal = S.md)) {
            // The fit key changes when place, pin count, track presence, friend count or
            // selected grant changes, for example "Track:0:true:0:null". The photo pins are the
            // map's fixes in Pins mode, so a tap near one opens its card; friends show as pins.
            TrackVectorMap(
                points = if (place == Place.Pins) pins.map { GpsApi.Point(lat = it.lat, lng = it.lng, speed = 0.0, battery = 0.0,
                    accuracy = 0.0, activityType = "photo", at = it.takenAt) } else track,
                markers = pins.mapIndexed { i, pin -> TripPin(pin.id, i + 1, pin.lat, pin.lng, false) } +
                    sf.filter { it.lat != null && it.lng != null }.mapIndexed { i, f -> TripPin(f.grantId, i + 1, f.lat!!, f.lng!!, false) },
                fitKey = "$place:${pins.size}:${track.isNotEmpty()}:${sf.size}:${friendState.value?.grantId}",
                routedPoints = dayLabel.mapIndexed { i, line -> RoadLine("where-$i", 0, line) },
                onPointClick = { p -> pickedState.value = pins.firstOrNull { it.lat == p.lat && it.lng == p.lng } },
                modifier = Modifier.fillMaxSize(),
            )
            // A centred notice over the map when Track mode has no points.
            if (place == Place.Track && track.isEmpty()) Text(stringResource(R.string.place_noTrack), Modifier.align(Alignment.Center).background(C.surface, RectangleShape).padding(S.sm), color = C.muted, style = Txt.sm)
            // This checks the full friends list, not sf, so a selected friend never triggers the
            // notice.
            if (place == Place.Friends && friends.isEmpty()) Text(stringResource(R.string.shares_none), Modifier.align(Alignment.Center).background(C.surface, RectangleShape).padding(S.sm), color = C.muted, style = Txt.sm)
            // Card for the tapped pin: open it, navigate there, or dismiss.
            val pin = pickedState.value
            // onPin looks the id up in home.pins; an unknown id sets null, which closes the card.
            if (pin != null) {
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(S.sm)
                        .background(C.surface, RectangleShape)
                        .clickable { onOpenPin(pin) }
                        .padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 44dp thumbnail of the pin's photo.
                    Thumb(pin.thumbUrl, Modifier.size(44.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank or missing caption falls back to the local day the photo was
                        // taken.
                        val caption = pin.caption?.takeIf { it.isNotBlank() } ?: LocalDay.of(ctx, pin.takenAt)
                        Text(caption, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Txt.sm)
                        // Joins the day, the coordinates to four decimals (13.75631 becomes
                        // "13.7563") and, only when count is over 1, the nearby-count text.
                        Text(
                            listOfNotNull(
                                LocalDay.of(ctx, pin.takenAt),
                                "%.4f, %.4f".format(pin.lat, pin.lng),
                                if (pin.count > 1) stringResource(R.string.stories_nearHere, pin.count.toString()) else null,
                            ).joinToString(" \u00b7 "),
                            color = C.muted, maxLines = 1, style = Txt.xs)
                    }
                    Text(
                        "\u27a4 ${stringResource(R.string.mobile_navNavigate)}",
                        Modifier.background(C.blue, RectangleShape)
                            .clickable {
                                // The label is the caption cut to 40 characters, or a generic
                                // photo-place string when the caption is blank.
                                NavigateTo.open(ctx, pin.lat, pin.lng,
                                    pin.caption?.takeIf { it.isNotBlank() }?.take(40)
                                        ?: ctx.getString(R.string.mobile_navPhotoPlace))
                            }
                            .padding(horizontal = S.sm, vertical = 6.dp),
                        color = C.onBlue, fontWeight = FontWeight.SemiBold, style = Txt.sm)
                    // Dismissing clears pickedState, which removes the card.
                    Text("\u2715", Modifier.clickable { pickedState.value = null }.padding(S.xs), color = C.muted, style = Txt.sm)
                }
            }
        }
        // The list below the map appears only in Friends mode.
        if (place == Place.Friends) {
            // In full mode the friends list scrolls inside a capped height.
            Column(Modifier.then(if (full) Modifier.heightIn(max = 190.dp).verticalScroll(rememberScrollState()) else Modifier)) {
                // Every friend is listed, even when one is selected and the map shows only that
                // one.
                for (f in friends) {
                    // This is the last point of the currently shown track, the same for every row.
                    // It only gates the clear button.
                    val point = friendTrackState.value.lastOrNull()
                    // Live status is hidden while the friend is paused.
                    val status = f.status?.takeIf { !f.paused }
                    val live = status?.let { "${stringResource(R.string.gps_liveNow)}: ${stringResource(liveStatusWord(it.kind))}" }
                    val paused = if (f.paused) stringResource(R.string.mobile_hmPaused) else null
                    // Example: a battery of 87 gives "87%".
                    val battery = f.battery?.let { "%.0f%%".format(it.toDouble()) }
                    // Multiplying by 3.6 converts metres per second to km/h, so 5.0 gives "18
                    // km/h".
                    val speed = f.speed?.let { "%.0f km/h".format(it.toDouble() * 3.6) }
                    // Missing parts are dropped, so a row may show only the last-seen time from
                    // ThaiDate.hhmm.
                    val sub = listOfNotNull(live, f.deviceName, paused, battery, speed, f.lastSeenAt?.let { ThaiDate.hhmm(it) })
                        .joinToString(" \u00b7 ")
                    ListRow(
                        f.displayName,
                        leading = {
                            val selected = friendState.value?.grantId == f.grantId
                            Text(if (selected) "\u25cf" else "\u25cb", color = if (selected) C.blue else C.muted, style = Txt.sm)
                        },
                        subtitle = sub,
                        trailing = {
                            if (friendState.value?.grantId == f.grantId && point != null) {
                                // Shown only on the selected row once its track has points. It
                                // clears both the selection and the drawn track.
                                Text("\u2715", Modifier.clickable { friendState.value = null; friendTrackState.value = emptyList() }.padding(S.xs), color = C.muted, style = Txt.sm)
                            }
                        },
                        onClick = { friendState.value = f },
                    )
                }
            }
        }
        // Bottom gap under the band in both modes.
        Spacer(Modifier.height(S.sm))
}

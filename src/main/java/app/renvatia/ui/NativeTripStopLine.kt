/*
 * Renders one stop row of the trip timeline: a tappable line with the time and place name, a pace
 * line for first visits only, the stay length or an ongoing note, and the stop's photo strip.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun NativeTripStopLine(
    row: TimelineRow,
    places: List<TripApi.Stop>,
    onSelect: (String) -> Unit,
    zone: ZoneId,
    hm: DateTimeFormatter,
    ctx: android.content.Context,
    photos: List<TripApi.Photo>,
    onPhoto: (Int) -> Unit,
) {
    // The caller must pass a Stop row, since any other row type throws here. stop.place must be a
    // valid index into places.
    val stop = row as TimelineRow.Stop
    val time = nativeTripTimelineTime(zone, hm, stop.at)
        .let { s -> if (stop.until == null) s else "$s–${nativeTripTimelineTime(zone, hm, stop.until!!)}" }
    val tag = if (stop.again) "${stringResource(R.string.trip_tlAgain)} · " else ""
    Text(
        "$time · $tag${places[stop.place].name}",
        modifier = Modifier.clickable { onSelect(places[stop.place].id) },
        color = C.ink,
        fontWeight = FontWeight.SemiBold,
        style = Txt.sm,
    )
    if (!stop.again) nativeTripTimelinePace(ctx, stop.delay, stop.planned)
    Text(
        stop.stayed?.let { stringResource(R.string.trip_tlStayed, nativeTripTimelineSpan(ctx, it)) }
            ?: stringResource(R.string.trip_tlStill),
        color = C.muted,
        style = Txt.xs,
    )
    nativeTripTimelineStrip(photos, onPhoto, stop.photos)
}

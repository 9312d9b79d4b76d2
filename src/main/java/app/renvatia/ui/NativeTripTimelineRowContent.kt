/*
 * Builds the body of a pause row in the trip timeline. It shows a header with the start and end
 * times and the duration, then an optional place name, one line per spending entry, and the
 * pause's photo strip. Times are formatted by time() with the given zone and formatter, and the
 * duration by span(). A re-pin prompt appears only when onMove is non-null and some move's start
 * instant equals the pause's start. Its two buttons hand that move back to onMove with true or
 * false.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.SmallButton
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A pause row's content: its time span, place name, spending, photos
 * and, when a recorded move starts at the pause, a prompt to re-pin it.
 */
@Composable
internal fun ColumnScope.NativeTripTimelineRowContent(
    row: TimelineRow,
    onMove: ((TripApi.Move, Boolean) -> Unit)?,
    zone: ZoneId,
    hm: DateTimeFormatter,
    ctx: Context,
    photos: List<TripApi.Photo>,
    onPhotoSelect: (String?) -> Unit,
    moves: List<TripApi.Move>,
) {
    // The cast throws ClassCastException for any row that is not a Pause, so callers must pass
    // only pause rows.
    val pause = row as TimelineRow.Pause
    val start = time(zone, hm, row.at)
    // An ongoing pause has no end instant yet, so a fixed placeholder stands in for the formatted
    // until time.
    val end = if (pause.ongoing) "\u2026" else time(zone, hm, pause.until)
    Text(
        text = "$start\u2013$end \u00b7 ${stringResource(R.string.trip_tlPause)} \u00b7 ${span(ctx, pause.minutes)}",
        color = C.ink,
        fontWeight = FontWeight.SemiBold,
        style = Txt.sm,
    )
    // Copying the name to a local lets the null check smart-cast it to a non-null String.
    val name = pause.name
    if (name != null) {
        Text(
            text = name,
            color = C.muted,
            style = Txt.xs,
        )
    }
    for (spent in pause.spent) {
        // The amount is rounded to whole units with grouping in the default locale. For example,
        // 1234.5 becomes "1,235".
        val amount = "%,.0f".format(spent.amount)
        // A null category or note is dropped. If both are null, detail is empty and the line shows
        // only the amount.
        val detail = listOfNotNull(spent.category, spent.note).joinToString(" \u00b7 ")
        Text(
            text = "\u0e3f$amount${if (detail.isEmpty()) "" else " \u00b7 $detail"}",
            color = C.ink,
            style = Txt.xs,
        )
    }
    // strip gets the full photo list together with this pause's own photo references, and taps are
    // reported through onPhotoSelect.
    strip(photos, onPhotoSelect, pause.photos)
    // A move counts as starting here when its start instant matches
    // the pause's; unparseable times never match.
    val move = onMove?.let {
        moves.firstOrNull { m ->
            runCatching { instant(m.from) == instant(row.at) }.getOrDefault(false)
        }
    }
    // Checking onMove again here lets the button lambdas below call it without a null assertion.
    if (move != null && onMove != null) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = S.xs)
                .border(1.dp, C.blue, Radii.sm)
                .padding(S.sm)
                .testTag("trip-pin-move")
        ) {
            // metres is passed as its plain toString() text, so it is not locale-formatted.
            Text(
                text = stringResource(R.string.trip_pinMove, move.name, move.metres.toString()),
                color = C.ink,
                style = Txt.xs,
            )
            Row(
                modifier = Modifier.padding(top = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // Only the confirming button carries a test tag. The other button reports the same
                // move with false.
                SmallButton(
                    stringResource(R.string.trip_pinMoveYes),
                    { onMove(move, true) },
                    Modifier.testTag("trip-pin-move-yes"),
                )
                SmallButton(
                    stringResource(R.string.trip_pinMoveNo),
                    { onMove(move, false) },
                )
            }
        }
    }
}

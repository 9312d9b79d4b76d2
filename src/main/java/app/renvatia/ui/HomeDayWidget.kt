/*
 * Draws one day as a card. The day's date string is parsed first, and the values derived once
 * through DayFigures are shared by the entry pills, tallies, photo strip and text lines. A
 * weekday-keyed illustration sits either behind the content or above it as a banner, depending on
 * the theme's flat flag. Callers supply the navigation callbacks, with onPhotos falling back to
 * onOpenDay, and any extra caller content is appended at the bottom of the card.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun HomeDayWidget(
    day: HomeApi.Day,
    isToday: Boolean = false,
    onOpen: (HomeApi.Entry) -> Unit,
    onOpenDay: () -> Unit,
    onTally: (String) -> Unit,
    onPhotos: () -> Unit = onOpenDay,
    content: @Composable ColumnScope.() -> Unit = {},
    /** When true, skip the placeholder when nothing was logged. */
    hideEmpty: Boolean = false,
) {
    // LocalDate.parse expects an ISO date such as yyyy-MM-dd; runCatching turns any parse failure
    // into null, and the composable returns before emitting anything, so a malformed date yields
    // no card rather than a crash.
    val date = runCatching { LocalDate.parse(day.date) }.getOrNull() ?: return
    // Computed once per composition and handed to EntryPills, stats, PhotoStrip and DayLines, so
    // every section reads the same derived values.
    val figures = DayFigures(day)
    // Today's card gets a blue border and the fixed tag "home-today"; every other card gets a tag
    // built from its date string.
    Box(
        Modifier
            .fillMaxWidth()
            .chunky(20.dp, border = if (isToday) C.blue else C.border)
            .testTag(if (isToday) "home-today" else "home-day-${day.date}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // In non-flat styles the art fills the whole card behind the content, scaled to fit and
        // anchored bottom-end, drawn at alpha 0.6 when the style tints art and 0.95 otherwise.
        if (!C.style.flat) {
            ThemeArt(
                homeDayArt(date),
                Modifier.matchParentSize().alpha(if (C.style.artTinted) 0.6f else 0.95f),
                scale = ContentScale.Fit,
                alignment = Alignment.BottomEnd,
            )
            // This overlay must come after the art, because later Box children draw on top. It
            // runs from opaque surface at the left edge, through 0.92 and 0.38 alpha, to
            // transparent at the right, so the text side stays readable while the art shows on the
            // right.
            Box(
                Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        0.00f to C.surface,
                        0.42f to C.surface.copy(alpha = 0.92f),
                        0.74f to C.surface.copy(alpha = 0.38f),
                        1.00f to Color.Transparent,
                    ),
                ),
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Flat styles show the art as a 92dp cropped banner inside the column instead, so it
            // takes layout space rather than sitting behind the text.
            if (C.style.flat) {
                ThemeArt(
                    homeDayArt(date),
                    Modifier
                        .fillMaxWidth()
                        .height(92.dp)
                        .clip(Radii.md),
                    scale = ContentScale.Crop,
                    alignment = Alignment.CenterEnd,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The modifier order matters here: clickable comes before padding, so the tap area
                // covers the whole 48dp badge, and the border follows the same rounded shape as
                // the clip.
                Column(
                    modifier = Modifier
                        .width(48.dp)
                        .clip(Radii.md)
                        .background(
                            if (isToday) C.blue.copy(alpha = 0.08f)
                            else C.surface.copy(alpha = 0.88f),
                        )
                        .border(1.dp, C.border, Radii.md)
                        .clickable(onClick = onOpenDay)
                        .padding(vertical = S.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Weekday and month names follow the device's default locale, so in an English
                    // locale a Tuesday in March reads "Tue", then the day number, then "Mar".
                    Text(
                        date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                        style = Txt.xs,
                        color = C.muted,
                        maxLines = 1,
                    )
                    Text(
                        date.dayOfMonth.toString(),
                        style = Txt.h2,
                        color = C.ink,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        date.format(DateTimeFormatter.ofPattern("MMM", Locale.getDefault())),
                        style = Txt.xs,
                        color = C.muted,
                        maxLines = 1,
                    )
                }
                // weight(1f) gives this column all of the row width left after the 48dp badge and
                // its spacing.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(S.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalArrangement = Arrangement.spacedBy(S.xs),
                    ) {
                        EntryPills(date, figures, isToday, onOpenDay)
                    }
                    // The tally row is composed only when stats returns something, which avoids an
                    // empty FlowRow adding spacing.
                    val dayStats = stats(day, figures, false)
                    if (!dayStats.isEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(S.xs),
                            verticalArrangement = Arrangement.spacedBy(S.xs),
                        ) {
                            tallies(dayStats, onTally)
                        }
                    }
                    PhotoStrip(
                        figures.media,
                        56.dp, onOpen, onPhotos, "home-photos-more-${day.date}",
                    )
                    DayLines(figures.lines, 2, onOpen, onOpenDay)
                    // The placeholder shows only on today's card, only when it has neither entries
                    // nor tallies, and only when hideEmpty is false; empty past days show nothing.
                    if (isToday && day.entries.isEmpty() && day.tallies.isEmpty() && !hideEmpty) {
                        Text(stringResource(R.string.home_todayEmpty), style = Txt.sm, color = C.muted)
                    }
                }
            }
            // Caller content runs inside the outer column after the date row, so it spans the full
            // card width below the details.
            content()
        }
    }
}

/**
 * Because the when covers every DayOfWeek constant, it is exhaustive without an else, and every
 * parsed date maps to one of seven drawables.
 */
fun homeDayArt(date: LocalDate): Int = when (date.dayOfWeek) {
    DayOfWeek.MONDAY -> R.drawable.game_day_mon
    DayOfWeek.TUESDAY -> R.drawable.game_day_tue
    DayOfWeek.WEDNESDAY -> R.drawable.game_day_wed
    DayOfWeek.THURSDAY -> R.drawable.game_day_thu
    DayOfWeek.FRIDAY -> R.drawable.game_day_fri
    DayOfWeek.SATURDAY -> R.drawable.game_day_sat
    DayOfWeek.SUNDAY -> R.drawable.game_day_sun
}

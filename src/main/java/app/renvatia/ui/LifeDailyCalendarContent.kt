package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

// Daily month calendar of the Life screen: month switcher, weekday header,
// one row per week, heat legend and the selected day's detail.
@Composable
fun ColumnScope.LifeDailyCalendarContent(
    month: YearMonth?,
    months: List<YearMonth>,
    year: LifeApi.Year,
    selectedMonth: MutableState<String?>,
    selectedDay: MutableState<String?>,
    locale: Locale,
    today: LocalDate,
    currentDay: LifeApi.YearDay?,
    maximum: Int,
    /** Days keyed by ISO date. */
    records: Map<String, LifeApi.YearDay>,
    localePhotos: String,
    localeTicks: String,
    /** Label for days that have a note. */
    noteLabel: String,
    /** Unit label for kilometres. */
    localeKm: String,
) {
    val page = Modifier.padding(horizontal = S.md).padding(bottom = S.md)
    val rows = Arrangement.spacedBy(S.sm)
    // Everything is stacked in one column with S.sm gaps: the month switcher, hint, weekday
    // header, week rows, legend, day detail and the yearly count.
    Column(modifier = page, verticalArrangement = rows) {
        when {
            // With no current month or an empty month list, only the "no days" message is shown
            // and none of the calendar is built.
            month == null || months.isEmpty() -> Text(
                stringResource(R.string.mobile_lifeNoDays),
                color = C.muted,
                style = Txt.sm,
            )
            else -> {
                // The position of the shown month in months decides which arrows are enabled.
                // Their click handlers read the neighbour at index minus or plus one.
                val index = months.indexOf(month)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Enabled only when an earlier month exists, so months[index - 1] stays inside
                    // the list.
                    LifeIconButton(
                        Ink.chevronLeft,
                        stringResource(R.string.mobile_lifePreviousMonth),
                        enabled = index > 0,
                    ) {
                        selectedMonth.value = months[index - 1].toString()
                        // Switching months sets the day selection to an empty string, so no day
                        // from the old month stays chosen.
                        selectedDay.value = ""
                    }
                    Text(
                        lifeMonth(month.toString(), locale),
                        modifier = Modifier.weight(1f).testTag("life-calendar-month"),
                        color = C.ink,
                        style = Txt.h3,
                        textAlign = TextAlign.Center,
                    )
                    // Enabled only while index is below lastIndex, so months[index + 1] stays
                    // inside the list.
                    LifeIconButton(
                        Ink.chevronRight,
                        stringResource(R.string.mobile_lifeNextMonth),
                        enabled = index < months.lastIndex,
                    ) {
                        // This sets the same two states as the previous-month handler, so the two
                        // arrows move through months in the same way.
                        selectedMonth.value = months[index + 1].toString()
                        selectedDay.value = ""
                    }
                }
                Text(
                    stringResource(R.string.mobile_lifeTapDay),
                    color = C.muted,
                    style = Txt.xs,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // DayOfWeek.entries always runs Monday to Sunday whatever the locale. The week
                    // rows below line up with these headers only if lifeCalendar's weeks also
                    // start on Monday.
                    DayOfWeek.entries.forEach { day ->
                        Text(
                            day.getDisplayName(java.time.format.TextStyle.NARROW, locale),
                            modifier = Modifier.weight(1f),
                            color = C.muted,
                            style = Txt.xs,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // lifeCalendar gives the month's cells, and chunked(7) cuts them into week rows. A
                // null cell is padding: it gets no label, no test tag and no content.
                lifeCalendar(month).chunked(7).forEach { days ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each cell looks up its record by ISO date string, matching how records
                        // is keyed.
                        days.forEach { date ->
                            val record = date?.let { records[it.toString()] }
                            // A cell can be tapped only if it has a record and is not after today,
                            // so today itself is enabled. A non-null record implies a non-null
                            // date, which is why date!! is reached only in that case.
                            val enabled = record != null && date!!.isAfter(today).not()
                            // Selection compares the record's day with currentDay's day, so a
                            // disabled cell is never drawn as selected even if its day matches.
                            val selected = enabled && record?.day == currentDay?.day
                            // The selected day is solid accent, future and
                            // padding cells are transparent, days with photos
                            // are tinted by their heat level, the rest use the
                            // raised surface.
                            val background = when {
                                // The selected check comes first, so a selected day is solid
                                // accent even when it has photos.
                                selected -> C.blue
                                !enabled -> Color.Transparent
                                // The !enabled branch above has already returned for every cell
                                // without a record, so record!! is only reached with a record
                                // present. The tint's alpha comes from the photo count against
                                // maximum.
                                record!!.photos > 0 -> C.blue
                                    .copy(alpha = lifeHeatLevel(record.photos, maximum))
                                else -> C.raise
                            }
                            // Spoken label: date, photo and tick counts,
                            // distance and the note marker.
                            val cellLabel = date?.let {
                                // For a record with 3 photos, 5 ticks, a finite km value and a
                                // note, the label reads date, "3 <photos>, 5 <ticks>", the
                                // distance with its unit, then the note label. All parts are
                                // joined with commas.
                                buildString {
                                    append(lifeDate(it.toString(), locale))
                                    record?.let { d ->
                                        append(", ${d.photos} $localePhotos, ${d.ticks} $localeTicks")
                                        // The distance is spoken only when km is present and
                                        // finite, so NaN or infinite values are dropped rather
                                        // than read out.
                                        d.km?.toDouble()?.takeIf { km -> km.isFinite() }
                                            ?.let { km -> append(", ${lifeNumber(km, locale)} $localeKm") }
                                        // The note label is appended only for days whose record
                                        // has a note, and it is always the last part of the spoken
                                        // label.
                                        if (d.note) append(", $noteLabel")
                                    }
                                }
                            } ?: ""
                            // Every cell shares the row width equally and is at least 48dp tall.
                            // The background is clipped to the small radius before it is painted,
                            // and selected cells also get a 2dp border in C.blueText.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .clip(Radii.sm)
                                    .background(background)
                                    .then(
                                        if (selected) Modifier.border(2.dp, C.blueText, Radii.sm) else Modifier
                                    )
                                    // Tag and description share one semantics
                                    // block, merged so a screen reader gets a
                                    // single label; future cells are marked
                                    // disabled.
                                    .then(
                                        if (date != null) {
                                            // The test tag embeds the ISO date, for example
                                            // "life-day-2024-03-07". mergeDescendants folds the
                                            // number and dot into one accessible node, and
                                            // disabled() marks cells that cannot be tapped.
                                            Modifier
                                                .testTag("life-day-$date")
                                                .semantics(mergeDescendants = true) { this.contentDescription = cellLabel; this.selected = selected; if (!enabled) disabled() }
                                        } else {
                                            // Padding cells get no semantics or tag, so tests and
                                            // screen readers skip them.
                                            Modifier
                                        }
                                    )
                                    .clickable(enabled = enabled, role = Role.Button) { selectedDay.value = record!!.day },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Padding cells draw nothing inside their box.
                                if (date != null) {
                                    // The day number sits above a 4dp dot that marks a note.
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        // The number switches to onAccent on the accent fill, ink
                                        // when tappable, and a faded muted tone for future or
                                        // record-less days.
                                        Text(
                                            lifeNumber(date.dayOfMonth, locale),
                                            color = when {
                                                selected -> C.onAccent
                                                enabled -> C.ink
                                                else -> C.muted.copy(alpha = 0.4f)
                                            },
                                            style = Txt.sm,
                                        )
                                        // Note marker dot, transparent when the
                                        // day has no note.
                                        Box(
                                            modifier = Modifier
                                                .size(4.dp)
                                                .clip(Radii.round)
                                                .background(
                                                    when {
                                                        // A noted day's dot uses onAccent on the selected
                                                        // cell so it stays visible on the accent fill.
                                                        // Otherwise it uses ink.
                                                        record?.note == true && selected -> C.onAccent
                                                        record?.note == true -> C.ink
                                                        else -> Color.Transparent
                                                    }
                                                ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Heat legend
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The legend runs from "less" to "more" between four swatches.
                    Text(stringResource(R.string.mobile_lifeLess), color = C.muted, style = Txt.xs)
                    // Level 0 uses the raised surface, like a day without photos. Levels 1 to 3
                    // use blue at alpha 0.16, 0.32 and 0.48, from 0.16 + (level - 1) * 0.16.
                    listOf(0, 1, 2, 3).forEach { level ->
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .clip(Radii.sm)
                                .background(if (level == 0) C.raise else C.blue.copy(alpha = 0.16f + (level - 1) * 0.16f)),
                        )
                    }
                    // The legend's swatches only sketch the scale; the cell tint itself comes from
                    // lifeHeatLevel above.
                    Text(stringResource(R.string.mobile_lifeMore), color = C.muted, style = Txt.xs)
                }
                // The detail panel shows currentDay, not selectedDay, so it depends on the caller
                // resolving the selection into a record.
                Column(
                    modifier = Modifier.fillMaxWidth().testTag("life-day-detail")
                        .clip(Radii.md).background(C.raise).padding(S.md),
                    verticalArrangement = Arrangement.spacedBy(S.sm),
                ) {
                    // With no resolved day, only a placeholder is shown.
                    if (currentDay == null) {
                        Text(stringResource(R.string.mobile_lifeNoDayData), color = C.muted, style = Txt.sm)
                    } else {
                        // The heading is the localized date of currentDay.day.
                        Text(lifeDate(currentDay.day, locale), color = C.ink, style = Txt.label)
                        // The summary reads photos, then the distance to one decimal, then ticks,
                        // joined with " · ". The distance is left out when km is null or not
                        // finite.
                        Text(
                            buildList {
                                add("${lifeNumber(currentDay.photos, locale)} $localePhotos")
                                // Unlike the spoken cell label, the distance here is passed an
                                // explicit precision of 1.
                                currentDay.km?.toDouble()?.takeIf { it.isFinite() }?.let { add("${lifeNumber(it, locale, 1)} $localeKm") }
                                add("${lifeNumber(currentDay.ticks, locale)} $localeTicks")
                            }.joinToString(" · "),
                            color = C.muted,
                            style = Txt.sm,
                        )
                        // The note label appears only when the day has a note, in the accent text
                        // colour.
                        if (currentDay.note) {
                            Text(noteLabel, color = C.blueText, style = Txt.xs)
                        }
                    }
                }
                // Days with pictures are counted across the whole year's days, not just the month
                // on screen. The count is passed to the string resource as text.
                Text(
                    stringResource(R.string.year_daysWithPictures, year.days.count { it.photos > 0 }.toString()),
                    color = C.muted,
                    style = Txt.xs,
                )
            }
        }
    }
}

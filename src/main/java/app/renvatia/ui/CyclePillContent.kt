/*
 * Renders the pill card body from a CycleApi.Pill. With no pill it shows only a setup button that
 * sets editingPill to true, so the caller decides what to open. With a pill it shows today's place
 * in the active run or a break message, the streak and any reminder time, a switch for today's
 * intake, and one dot per day of the pack. Switch changes go to markPillTaken in the given scope
 * with ctx, date and onChanged. The card keeps no state of its own and redraws from whatever pill
 * it is passed next.
 */
/*
 * Renders the list of stored long-acting contraception records from the given CycleApi state. Each
 * record becomes one ListRow with its kind label, its period and note, and a countdown to expiry
 * measured from the passed-in today. Clicking a row only writes the record into larcEdit; the
 * caller owns that state and opens the editor from it.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SecondaryButton
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the pill section card: a setup button when no pill is configured, otherwise
 * today's pill status, the "taken" switch and a dot grid for the whole pack.
 */
@Composable
fun ColumnScope.CyclePillContent(
  pill: CycleApi.Pill?,
  editingPill: MutableState<Boolean>,
  scope: CoroutineScope,
  ctx: Context,
  date: LocalDate,
  onChanged: () -> Unit,
) {
  if (pill == null) {
    Box(modifier = Modifier.padding(S.md), contentAlignment = Alignment.TopStart) {
      SecondaryButton(
        stringResource(R.string.mobile_cycPillSetup),
        { editingPill.value = true },
      )
    }
  } else {
    Column(modifier = Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
      val pillToday = pill.today
      // Today row
      Row(verticalAlignment = Alignment.CenterVertically) {
        val pillTodayPos = pillToday?.pos
        val pillActiveToday = pillToday?.active
        Column(modifier = Modifier.weight(1f)) {
          // On an active day this reads as position over active length, for example "5 / 21". When
          // today is missing or inactive it shows the break text instead.
          Text(
            text = if (pillToday != null && pillActiveToday == true)
              "${pillTodayPos} / ${pill.activeDays}"
            else
              stringResource(R.string.mobile_cycPillBreakToday),
            style = Txt.h3,
            color = C.ink,
          )
          // remindAt is appended unformatted after a separator only when it is non-null, so the
          // line is just the streak otherwise.
          Text(
            text = stringResource(R.string.mobile_cycStreak, pill.streak.toString()) +
              if (pill.remindAt != null) " · ${pill.remindAt}" else "",
            style = Txt.sm,
            color = C.muted,
          )
        }
        // The switch appears only on active days, so there is no intake control during the break
        // or when today is null.
        if (pillToday != null && pillActiveToday == true) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val takenToday = pill.takenToday
            // checked comes from pill.takenToday rather than local state, so the switch moves only
            // once the caller passes in a pill with that field updated.
            Switch(
              checked = takenToday,
              onCheckedChange = { checked ->
                scope.launch { markPillTaken(ctx, date, checked, onChanged) }
              },
              colors = SwitchDefaults.colors(
                checkedThumbColor = C.onBlue,
                checkedTrackColor = C.period,
                uncheckedThumbColor = C.muted,
                uncheckedTrackColor = C.border,
                uncheckedBorderColor = C.borderStrong,
              ),
            )
            Text(
              text = stringResource(R.string.mobile_cycPillTake),
              style = Txt.xs,
              color = C.muted,
            )
          }
        }
      }

      // Dot grid
      val packStart = LocalDate.parse(pill.packStart)
      // Anchors the row so that today lands on index pos - 1. With pos 5 on the 10th, the base is
      // the 6th and dot 4 is the 10th. Without a today entry, the row starts at packStart.
      val dotBase = if (pillToday != null)
        date.minusDays((pillToday.pos - 1).toLong())
      else
        packStart
      // With 21 active and 7 placebo days this gives 28 dots, each weighted 1f so they share the
      // row width equally.
      val totalDots = pill.activeDays + pill.placeboDays
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        repeat(totalDots) { i ->
          val day = dotBase.plusDays(i.toLong())
          val key = day.toString()
          val isActive = i < pill.activeDays
          // Entries are matched as strings against LocalDate.toString, which is ISO yyyy-MM-dd, so
          // taken dates must use that exact form.
          val isTaken = pill.taken.any { it == key }
          val isToday = day == date
          // Branch order matters: placebo dots stay grey even if taken, then taken wins, then past
          // untaken days, and today and future active days come last.
          val bg = when {
            !isActive -> C.border
            isTaken -> C.period
            day.isBefore(date) -> C.yellow
            else -> C.periodSoft
          }
          // Only today's dot gets the 1.5.dp outline, and it is drawn over whichever fill colour
          // was chosen above.
          Box(
            modifier = Modifier
              .weight(1f)
              .aspectRatio(1f)
              .clip(CircleShape)
              .background(bg)
              .then(
                if (isToday) Modifier.border(1.5.dp, C.ink, CircleShape)
                else Modifier
              ),
          )
        }
      }
    }
  }
}

/** Body of the LARC records Section: empty hint, or one list row per record
 *  (kind label + days-to-expiry aside + date/note subtitle). Opens the
 *  `larcEdit` editor sheet on click. */
@Composable
internal fun ColumnScope.CyclePillContent(s: CycleApi.State, today: LocalDate, larcEdit: MutableState<CycleApi.Larc?>) {
    // The hint shows only for an empty list; with records present the loop below draws the rows
    // instead.
    if (s.larc.isEmpty()) Text(stringResource(R.string.common_nothingYet), Modifier.padding(S.md), color = C.muted, style = Txt.sm)
    s.larc.forEach { l ->
        val d = day(l.expires)?.let { ChronoUnit.DAYS.between(today, it) }
        // LARC_KINDS holds pairs of kind id and label resource, matched on the id; an unknown kind
        // gives null.
        val kind = LARC_KINDS.firstOrNull { it.first == l.kind }
        // A null match falls back to the generic Other label, so unrecognised kinds still render.
        val label = stringResource(kind?.second ?: R.string.mobile_cycLarcOther)
        val period = "${plannerDate(l.started)} → ${plannerDate(l.expires)}"
        // listOfNotNull drops a null note, so the subtitle is the period alone, with no trailing
        // separator.
        ListRow(
            title = label,
            subtitle = listOfNotNull(period, l.note).joinToString(" · "),
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
                    // d counts whole days from today to expiry and is null when day() can't read
                    // the expiry, which hides the countdown. With expiry two days past, d = -2; on
                    // the expiry day itself d = 0; both show the due text in the danger colour.
                    if (d != null) Text(if (d <= 0) stringResource(R.string.cyc_due) else stringResource(R.string.cyc_larcDays, d), style = Txt.sm, color = if (d <= 0) C.danger else C.muted, maxLines = 1)
                    Text(stringResource(R.string.com_edit), style = Txt.base, color = C.sage)
                }
            },
            onClick = { larcEdit.value = l },
        )
    }
}

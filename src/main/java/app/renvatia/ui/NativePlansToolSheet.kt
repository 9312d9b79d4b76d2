/*
 * Renders the plans sheet from state holders supplied by the caller, and does no loading itself.
 * It reads failed, loading and rows to decide what to draw, and writes creating, serial and openId
 * when the user acts. Each plan row gets its status from tripListStatus against today's date, and
 * that status sets the dimming and the chip.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.ThemeArt

/**
 * Content of the plans tool sheet: the load-error banner, the add/reload
 * bar, a progress bar while loading, one row per plan and an empty state.
 */
@Composable
internal fun ColumnScope.NativePlansToolSheet(
  ctx: Context,
  failed: MutableState<Boolean>,
  creating: MutableState<Boolean>,
  serial: MutableIntState,
  loading: MutableState<Boolean>,
  rows: MutableState<List<TripApi.Plan>>,
  openId: MutableState<String?>,
) {
  // The banner sits above the bar and the rows, so a failure does not hide the list or the reload
  // button.
  if (failed.value) Banner(stringResource(R.string.plans_loadError), BannerTone.Danger)
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(S.sm),
    verticalAlignment = Alignment.Top,
  ) {
    PrimaryButton(stringResource(R.string.plans_add), { creating.value = true }, modifier = Modifier.weight(1f))
    // Incrementing rather than setting a flag gives every tap a new value, so repeated reloads
    // stay distinguishable.
    TripIcon(Ink.refresh, stringResource(R.string.trip_reload)) { serial.intValue++ }
  }
  if (loading.value) {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = C.blue)
  }
  // One row per plan; tapping a row only sets the open plan id.
  val today = today(ctx).toString()
  for (plan in rows.value) {
    val status = tripListStatus(plan, today)
    // Past dims the row and adds the past chip, OnTrip adds the on-trip chip, and any other status
    // gets no trailing content.
    val ended = status == TripListStatus.Past
    val inTrip = status == TripListStatus.OnTrip
    val dates =
      listDate(ctx, plan.startsOn) + " — " + listDate(ctx, plan.dueOn)
    val visitWord = ctx.getString(R.string.plans_visit)
    // Kinds are matched by exact string, so places of any other kind appear in neither count.
    val visits = plan.places.count { it.kind == "visit" }
    val stayWord = ctx.getString(R.string.plans_stay)
    val stays = plan.places.count { it.kind == "stay" }
    val counts = "$visitWord: $visits · $stayWord: $stays"
    // listOfNotNull drops the handle when fromHandle is null, giving "dates · Visit: 2 · Stay: 1"
    // instead of a trailing "@handle" part.
    val subtitle = listOfNotNull(dates, counts, plan.fromHandle?.let { "@$it" })
      .joinToString(" · ")
    ListRow(
      title = plan.title,
      leading = { Icon(Ink.map, contentDescription = null, tint = C.blue) },
      subtitle = subtitle,
      done = ended,
      onClick = {
        openId.value = plan.id
      },
      trailing = when {
        // The outer braces are the when branch and the inner ones are the composable lambda passed
        // as trailing.
        ended -> {{ PillChip(stringResource(R.string.trip_past)) }}
        inTrip -> {{ PillChip(stringResource(R.string.trip_on)) }}
        else -> null
      },
    )
    HorizontalDivider(color = C.border)
  }
  // The empty state waits until loading ends, so it does not flash during a load, but it still
  // shows after a failed load that left rows empty.
  if (!loading.value && rows.value.isEmpty()) {
    ThemeArt(
      R.drawable.game_shared_trips,
      Modifier
        .fillMaxWidth()
        .height(150.dp),
    )
    Text(
      stringResource(R.string.plans_empty),
      style = Txt.sm,
      color = C.muted,
    )
  }
}

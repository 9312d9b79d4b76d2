/*
 * Draws the editing panel for one trip stop inside a Compose column, reading from and writing to
 * the shared NativeTripState. The class holds the stop, its optional timing and schedule
 * counterparts, and two caller-owned flags: one toggles the extra-details section and the other
 * requests delete confirmation. The panel keeps no copy of the stop. Every edit goes back through
 * state.update, state.updateTiming, state.change or state.tripDate. Sections are drawn in this
 * order: schedule status, order actions, name, role, category, dates, timing, note, optional map
 * details, navigation and money shortcuts.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import app.renvatia.net.TripCategories
import app.renvatia.net.TripSchedule
import app.renvatia.ui.kit.SmallButton
import kotlin.text.isBlank

internal class NativeTripStopEditorBody(
  private val state: NativeTripState,
  private val edit: Boolean,
  private val p: app.renvatia.net.TripApi.Stop,
  private val tp: TripApi.Stop?,
  private val sc: TripSchedule.Stop?,
  private val more: MutableState<Boolean>,
  private val confirm: MutableState<Boolean>,
  private val onMoney: (String) -> Unit,
) {
  companion object {
    /**
     * Both steps happen together: dropping the cached schedule and bumping scheduleRetry lets code
     * keyed on that counter run the calculation again.
     */
    private fun retrySchedule(state: NativeTripState) {
      state.scheduleCache = null
      state.scheduleRetry++
    }

    /**
     * Leaves state.moving set to this stop's id, closes the editor and switches to the map page.
     */
    private fun moveStopToMap(state: NativeTripState, stop: app.renvatia.net.TripApi.Stop) {
      state.moving = stop.id
      state.editing = null
      state.page = TripPage.Map
    }

    private fun updateKind(state: NativeTripState, stop: app.renvatia.net.TripApi.Stop, v: String) {
      // Endpoints are always forced to kind "visit" whatever category is picked, and other stops
      // take the kind that TripCategories.kind maps from the category.
      val category = if (stop.endpoint) "visit" else TripCategories.kind(v)
      state.updateTiming(stop.id, setOf("kind", "until", "category")) {
        // The until date is kept only when the mapped kind equals the current kind, and any kind
        // change clears it. The raw choice v is stored as category either way.
        it.copy(kind = category, until = if (category == it.kind) it.until else null, category = v)
      }
    }
  }

  @Composable
  operator fun ColumnScope.invoke() {
    // Schedule. Surface only states the user must see: loading, calculation unavailable,
    // or a route that has not been saved.
    when {
      // Branches are tried in order, so loading wins over failure. The save-route hint appears
      // only when neither applies.
      state.scheduleLoading -> Text(
        stringResource(R.string.trip_scheduleLoading),
        color = C.muted,
        style = Txt.xs,
      )

      state.scheduleFailed -> Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          stringResource(R.string.trip_scheduleUnavailable),
          Modifier.weight(1f),
          color = C.muted,
          style = Txt.xs,
        )
        val calculate = stringResource(R.string.trip_calculate)
        // Remembered per state so the button keeps the same callback across recompositions.
        val retry = remember(state) { { retrySchedule(state) } }
        SmallButton(calculate, retry)
      }

      // Needs at least two located places in the draft; with zero or one nothing is shown.
      state.scheduleRoute == null && state.draft.places.count { it.located } >= 2 ->
        Text(stringResource(R.string.trip_saveRoute), color = C.muted, style = Txt.xs)
    }

    if (edit) {
      // Order-editing actions: reorder within the stop's day, move the pin on the map, delete.
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
      ) {
        val stop = p
        // Reordering is bounded by the non-endpoint stops on the same date. For example, the third
        // of three stops on a day has dayPosition 2, which equals lastIndex, so only move-up is
        // enabled.
        val orderedDay = state.places.filter { !it.endpoint && it.on == stop.on }
        // indexOfFirst gives -1 when the stop is absent from this list, as endpoints are, which
        // disables both arrows.
        val dayPosition = orderedDay.indexOfFirst { it.id == stop.id }
        TripIcon(Ph.caretUp, stringResource(R.string.plans_moveUp),
          enabled = !stop.endpoint && dayPosition > 0) {
          // draft.move returns a new draft with the stop shifted one step, and state.change
          // applies it.
          state.change(state.draft.move(stop.id, -1))
        }
        TripIcon(Ph.caretDown, stringResource(R.string.plans_moveDown),
          enabled = !stop.endpoint && dayPosition >= 0 && dayPosition < orderedDay.lastIndex) {
          state.change(state.draft.move(stop.id, 1))
        }
        SmallButton(stringResource(R.string.plans_movePin), { moveStopToMap(state, stop) }, icon = Ink.place)
        // Only raises the confirmation flag; nothing is removed here.
        SmallButton(stringResource(R.string.common_delete), { confirm.value = true }, danger = true)
      }
    }

    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Bottom) {
      Box(
        Modifier.padding(bottom = S.xs).testTag("trip-stop-number"),
        contentAlignment = Alignment.TopStart,
      ) {
        TripNumberBadge(
          p,
          state.draft.startsOn,
          state.colorLeave(p),
          size = 44.dp,
          color = state.colorOn(p),
        )
      }
      Box(Modifier.weight(1f)) {
        // The name is capped at 200 characters and is written through updateTiming with "name" as
        // the changed field.
        TripText(p.name, { v -> state.updateTiming(p.id, setOf("name")) { it.copy(name = v) } }, stringResource(R.string.plans_placeName), edit, max = 200)
      }
    }
    TripSelect(stringResource(R.string.trip_routeRole),
      listOf("stop" to stringResource(R.string.trip_intermediate),
        "start" to stringResource(R.string.trip_startPoint),
        "finish" to stringResource(R.string.trip_finishPoint)),
      p.routeRole, onChange = { v ->
        state.change(state.draft.role(p.id, v))
      }, enabled = edit)
    TripSelect(stringResource(R.string.trip_placeType),
      app.renvatia.net.TripCategoryIcons.all
        .filter { !(p.endpoint && it.kind != "visit") }
        .map { it.key to stringResource(tripCategoryLabel(it.key)) },
      TripCategories.of(p),
      onChange = { v -> updateKind(state, p, v) },
      enabled = edit)
    // An endpoint's date edits the trip's start or due date instead of the stop's own date.
    if (p.endpoint) {
      TripDateInput(p.on, { v ->
        if (v != null) {
          // A null date is ignored, so an endpoint's date cannot be cleared. The "start" role
          // edits startsOn and any other endpoint role edits dueOn.
          state.tripDate(if (p.routeRole == "start") "startsOn" else "dueOn", v)
        }
      },
        stringResource(R.string.plans_placeDate), edit, secondary = true)
    } else {
      // Clearing the date also clears until. Picks are bounded by the trip's start and due dates.
      TripDateInput(p.on, { v -> state.updateTiming(p.id, setOf("on", "until")) { it.copy(on = v, until = if (v == null) null else it.until) } },
        label = stringResource(if (p.kind == "stay") R.string.trip_checkIn else R.string.plans_placeDate),
        enabled = edit,
        floor = state.draft.startsOn,
        ceil = state.draft.dueOn,
      )
    }
    // Stays get a check-out date, falling back to the check-in date.
    if (p.kind == "stay" && !p.endpoint) {
      // The check-out floor is the check-in date, or the trip start when no check-in is set.
      TripDateInput(p.until ?: p.on,
        { v -> state.updateTiming(p.id, setOf("until")) { it.copy(until = v) } },
        stringResource(R.string.trip_checkOut),
        edit,
        floor = p.on ?: state.draft.startsOn,
        ceil = state.draft.dueOn,
      )
    }
    TripTimingFields(state, p, tp, sc, edit)
    // The note goes through update rather than updateTiming, so no timing fields are named.
    TripText(p.note, { v -> state.update(p.id) { it.copy(note = v) } }, stringResource(R.string.plans_placeNote), edit, minLines = 3)
    // Map link and coordinates sit behind a toggle.
    SmallButton(
      stringResource(R.string.trip_moreDetails),
      { more.value = !more.value },
      icon = if (more.value) Ph.caretUp else Ph.caretDown,
    )
    if (more.value) {
      // A blank URL is stored as null rather than an empty string; the limit is 4000 characters.
      TripText(p.mapUrl.orEmpty(), { v -> state.update(p.id) { it.copy(mapUrl = if (v.isBlank()) null else v) } }, stringResource(R.string.plans_mapUrl), edit, max = 4000)
      Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
          // The limits 90 and 180 are the latitude and longitude bounds in degrees.
          TripCoordinate(p.lat, stringResource(R.string.plans_latitude), 90.0, edit, "trip-stop-lat") { v -> state.update(p.id) { it.copy(lat = v) } }
        }
        Box(Modifier.weight(1f)) {
          TripCoordinate(p.lng, stringResource(R.string.plans_longitude), 180.0, edit, "trip-stop-lng") { v -> state.update(p.id) { it.copy(lng = v) } }
        }
      }
    }
    // Navigation needs a located stop, so it is hidden otherwise.
    if (p.located) TripNavigation(p)
    // Shortcuts to add an expense or a bill.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
      // Both buttons keep a 44dp minimum height, and onMoney receives "expense" or "bill" to
      // choose what gets added.
      TextButton(onClick = { onMoney("expense") }, modifier = Modifier.heightIn(min = 44.dp)) { Text(stringResource(R.string.trip_addExpense)) }
      TextButton(onClick = { onMoney("bill") }, modifier = Modifier.heightIn(min = 44.dp)) { Text(stringResource(R.string.trip_addBill)) }
    }
    // Always shown, whether or not the panel is editable.
    Text(stringResource(R.string.trip_detailsSaved), color = C.muted, style = Txt.xs)
  }
}

/*
 * Draws one agenda row for the activity at a given index, for use as a lazy-list item. The row's
 * colour dot, title, subtitle and right-hand amount all come from the activity, its kind entry and
 * its JSON meta. A tap is routed by activity type. Expenses and notes set MutableState flags that
 * the caller owns. Shared notes post a request through TabRequests. Gym and cycle rows call their
 * optional callbacks.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi

import java.time.LocalDate

/**
 * The agenda rows: a kind-coloured dot, the title, a "kind · detail" line and the total or amount
 * on the right. Tapping a row opens the matching editor or screen.
 */
internal class DayAgendaItems(
  private val lines: List<CalendarApi.Activity>,
  private val kinds: Map<String, CalendarApi.Kind>,
  private val day: LocalDate,
  private val onOpenGym: (() -> Unit)?,
  private val onOpenCycle: (() -> Unit)?,
  private val editExpenses: MutableState<Boolean>,
  private val editNote: MutableState<Boolean>,
) {

  @Composable
  operator fun invoke(items: LazyItemScope, index: Int) {
        // The index must lie within lines, otherwise this throws.
        val activity = lines[index]
        // The kind is null when the type has no entry in kinds. The dot then falls back to the
        // muted colour and the title falls back to the label chain below.
        val kind = kinds[activity.type]
        // NaN marks a missing key so that a real 0.0 still counts, and "total" wins over "amount".
        // For example, {"amount": 12.5} gives 12.5. A meta with neither key gives null, so no
        // amount is shown.
        val total = activity.meta.optDouble("total", Double.NaN).takeIf { !it.isNaN() }
          ?: activity.meta.optDouble("amount", Double.NaN).takeIf { !it.isNaN() }
        // A "paid" key takes precedence over "count", and both paid labels receive the day of
        // month. With count 3 the result is the entries label with "3". With count 0 or no count
        // the result is null.
        val dayOf = if (activity.meta.has("paid")) {
          stringResource(
            if (activity.meta.optBoolean("paid")) R.string.mobile_calPaid
            else R.string.mobile_calDueOn, day.dayOfMonth.toString(),
          )
        } else if (activity.meta.optInt("count", 0) > 0) {
          stringResource(R.string.mobile_calEntries, activity.meta.optInt("count").toString())
        } else null
        // The row is tappable only for types that the when block below can handle. Gym and cycle
        // rows are tappable only when their callback was supplied.
        Row(
          Modifier.fillMaxWidth()
                .clickable(
                  enabled = activity.type == "expense" || activity.type == "daynote" || activity.type == "sharednote" ||
                    (activity.type == "gym" && onOpenGym != null) ||
                    (activity.type == "cycle" && onOpenCycle != null),
                ) {
                  when {
                    // A shared note opens in its shared space.
                    activity.type == "sharednote" -> {
                      // The space and note ids are written before calendarAsk is incremented.
                      // Whatever reacts to the counter then finds the target already set.
                      TabRequests.calendarSpace.value = activity.meta.optString("spaceId")
                      TabRequests.calendarSharedNote.value = activity.id
                      TabRequests.calendarTool = "shared"
                      TabRequests.calendarAsk.intValue++
                    }
                    // When this callback is null, the row was disabled by enabled above.
                    activity.type == "gym" -> onOpenGym?.invoke()
                    activity.type == "cycle" -> onOpenCycle?.invoke()
                    // The else branch is reached only for daynote, because enabled limits taps to
                    // the listed types.
                    activity.type == "expense" -> editExpenses.value = true
                    else -> editNote.value = true
                  }
                }
                .padding(horizontal = S.lg, vertical = 9.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // kind colour dot
          Box(
            Modifier.size(8.dp).clip(CircleShape)
              .background(if (kind != null) hex(kind.color) else C.muted),
          )
          Spacer(Modifier.width(S.sm))
          Column(Modifier.weight(1f)) {
            // Phases are checked in priority order: ovulation, then fertile, then forecast, then
            // the plain cycle label.
            val cyclePhase = if (activity.type == "cycle") {
              stringResource(
                when {
                  activity.meta.optBoolean("ovulation") -> R.string.mobile_cycOvulation
                  activity.meta.optBoolean("fertile") -> R.string.mobile_cycFertile
                  activity.meta.optBoolean("predicted") -> R.string.mobile_cycForecast
                  else -> R.string.mobile_cycTab
                }
              )
            } else null
            // The title falls back in this order: cycle phase, then title, then kind label, then
            // the raw type string.
            Text(
              // A cycle day shows its phase; a day note shows its plain text.
              cyclePhase ?: activity.title?.let { if (activity.type == "daynote") plainNote(it) else it } ?: kind?.label ?: activity.type,
              style = Txt.body, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A multi-day note shows its span and which day of it this is.
            val noteDay = if (activity.type == "daynote" && activity.meta.has("end")) {
              // A missing or malformed start or end makes parse throw. The note-day text is then
              // dropped, and the paid or count text is used instead.
              runCatching {
                val start = LocalDate.parse(activity.meta.optString("start"))
                val end = LocalDate.parse(activity.meta.optString("end"))
                "${noteSpan(start, end)} · "
              }.getOrNull()?.let {
                it + stringResource(R.string.mobile_calNoteDayOf, activity.meta.optInt("index").toString(), activity.meta.optInt("days").toString())
              }
            } else null
            // Null parts are skipped. With no kind and no detail the line is empty.
            Text(
              listOfNotNull(kind?.label, noteDay ?: dayOf).joinToString(" · "),
              style = Txt.xs, color = C.muted, maxLines = 1,
            )
          }
          // The amount column appears only when "total" or "amount" was present.
          if (total != null) Text(money(total), style = Txt.mono, color = C.ink)
        }
  }
}

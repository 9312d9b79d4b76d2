/*
 * Shows one stop of the day as a small button whose label joins the start time, an optional name,
 * the duration and an optional spent amount.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.SmallButton

// One day stop as a small button; it is marked when the chosen time falls inside the stop
// and a click takes over the stop's start time.
private class ExpenseFormStop(
    private val time: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(s: CalendarApi.DayStop) {
                          val st = time.value
                          // Times are compared as strings, inclusive at both ends, which matches
                          // clock order for zero-padded values of equal width: "12:30" lies within
                          // "12:00" to "13:15". A null time marks no stop.
                          val stopOpen = st != null && st >= s.from && st <= s.to
                          val namePart = if (s.name != null) "${s.name} · " else ""
                          val spentPart = if (s.spent != null) " ✓ ${expenseMoney(s.spent)}" else ""
                          // A click sets time to s.from, which lies inside the stop's own range,
                          // so the button turns on.
                          SmallButton(
                            "${s.from} · $namePart${stringResource(R.string.mobile_moneyStopMinutes, s.minutes.toString())}$spentPart",
                            { time.value = s.from },
                            modifier = Modifier.testTag("expense-stop-${s.from}"),
                            selected = stopOpen,
                            enabled = !busy.value,
                          )
    }
}

/*
 * Lists the seven weekdays of a gym plan, one row each, with the routine assigned to that day or a
 * rest label. Each row reads a routine id from plan.week by ISO day number and matches it against
 * plan.routines. Tapping a row writes that day number into pickDay for the caller to act on.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.GymApi

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

@Composable
internal fun ColumnScope.GymPlanDayRoutines(plan: GymApi.Plan, pickDay: MutableState<Int?>) {
    (1..7).forEach { dow ->
        val routine = plan.routines.firstOrNull { it.id == plan.week[dow] }
        // Rows can only be tapped when the plan has at least one routine.
        Row(Modifier.fillMaxWidth().clickable(enabled = plan.routines.isNotEmpty()) { pickDay.value = dow }
            .padding(horizontal = S.md, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val dayName = DayOfWeek.of(dow).getDisplayName(TextStyle.FULL, Locale.getDefault())
            // Values 6 and 7 are Saturday and Sunday, which are drawn in red.
            Text(dayName, Modifier.weight(1f), color = if (dow >= 6) C.redText else C.ink, style = Txt.body)
            if (routine != null) {
                // Falls back to blue when gymColor yields null for the routine's color.
                val dotColor = gymColor(routine.color) ?: C.blue
                Box(Modifier.size(10.dp).clip(CircleShape).background(dotColor))
            }
            Spacer(Modifier.width(6.dp))
            Text(routine?.name ?: stringResource(R.string.mobile_gymRest),
                color = if (routine != null) C.ink else C.muted,
                fontWeight = if (routine != null) FontWeight.SemiBold else FontWeight.Normal, style = Txt.sm)
        }
    }
}

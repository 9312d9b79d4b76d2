/*
 * The coach marks of the calendar's sliding day panel and the shared calendar: whether the drag
 * and the add hints are still to show, kept per device once seen, and the bubble that shows one.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object SharedCoach {
    /** True while the drag hint is still to show. */
    var drag by mutableStateOf(false)
        private set

    /** True while the add hint is still to show. */
    var add by mutableStateOf(false)
        private set

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("shared_coach", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        drag = !prefs(ctx).getBoolean("drag", false)
        add = !prefs(ctx).getBoolean("add", false)
    }

    fun dragged(ctx: Context) { drag = false; prefs(ctx).edit().putBoolean("drag", true).apply() }

    fun added(ctx: Context) { add = false; prefs(ctx).edit().putBoolean("add", true).apply() }
}

/** A hint: its picture and text; tapping it ([action]) says it was seen. [pointUp] draws it above what it points at. */
@Composable
fun CoachBubble(drawable: Int, text: String, modifier: Modifier = Modifier, pointUp: Boolean = false, action: () -> Unit) {
    Row(
        modifier.background(C.navy.copy(alpha = 0.9f), Radii.lg).clickable(onClick = action).padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = if (pointUp) Alignment.Top else Alignment.CenterVertically,
    ) {
        Image(painterResource(drawable), null, Modifier.size(56.dp))
        Text(text, color = C.onBlue, style = Txt.sm)
    }
}

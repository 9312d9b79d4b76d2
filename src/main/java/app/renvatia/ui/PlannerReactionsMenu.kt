/*
 * Shows a row of five fixed emoji chips that add or remove the user's own reaction. Each chip is
 * tinted when the reactions list holds one with that emoji flagged as mine. A tap closes the menu
 * through the shared open flag and then calls send with the emoji and the opposite of its current
 * state.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.net.SharedPlannerApi

@Composable
internal fun ColumnScope.PlannerReactionsMenu(
    reactions: List<SharedPlannerApi.Reaction>,
    send: (String, Boolean) -> Unit,
    open: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(horizontal = S.xs),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf("❤️", "👍", "😂", "😮", "🎉").forEach { emoji ->
            val mine = reactions.any { reaction -> reaction.emoji == emoji && reaction.mine }
            Text(
                emoji,
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(if (mine) C.press.copy(alpha = 0.18f) else C.surface)
                        .clickable {
                            // The menu flag is cleared before send runs, and a tinted chip sends
                            // false to remove its reaction.
                            open.value = false
                            send(emoji, !mine)
                        }.padding(8.dp),
                style = Txt.h3
            )
        }
    }
}

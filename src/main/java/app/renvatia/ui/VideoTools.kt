/*
 * The pieces the video player's controls and options are made of: what a control can do to the
 * player (VideoActions), the player's neutral light-on-dark tool tones, the controls' height, and
 * a chip that picks one of several choices.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** What the player's controls do; a null action has no button. */
class VideoActions(
    val toggle: () -> Unit,
    val stop: () -> Unit,
    val seek: (Long) -> Unit,
    val options: () -> Unit,
    val lock: () -> Unit,
    val reveal: () -> Unit,
    val close: (() -> Unit)?,
    val next: (() -> Unit)?,
    val previous: (() -> Unit)?,
    val pip: (() -> Unit)?,
)

/** [content] in the player's own tones (light on dark, whatever the app's theme), in a row. */
@Composable
fun NeutralTools(content: @Composable RowScope.() -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = ToolTone.accent, surface = ToolTone.surface,
        onSurface = ToolTone.ink, background = ToolTone.bg, onBackground = ToolTone.ink)) {
        CompositionLocalProvider(LocalContentColor provides ToolTone.ink) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically, content = content)
        }
    }
}

/** Sizes of the player's tools. */
object Sizes {
    /** The height of a control button. */
    val control = 48.dp
}

/** One of several choices, shown [selected] when it is the current one. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected, onClick, label = { Text(label) })

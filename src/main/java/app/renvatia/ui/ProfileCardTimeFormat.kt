/*
 * Renders a time-format picker that stores one of the keys "auto", "24h" or "12h" in a string
 * state that the caller owns. The segmented control works only with localized labels, and a
 * selection is turned back into its key before it is written.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.Segmented

@Composable
internal fun ColumnScope.ProfileCardTimeFormat(
    timeFormatDelegate: MutableState<String>,
) {
    var timeFormat by timeFormatDelegate
    Column(modifier = Modifier.padding(all = S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // Stored key -> displayed label, in display order.
            val options = linkedMapOf("auto" to stringResource(R.string.settings_timeFormatAuto), "24h" to stringResource(R.string.settings_timeFormat24), "12h" to stringResource(R.string.settings_timeFormat12))
            // linkedMapOf keeps insertion order, so the segments always appear as Auto, 24h, 12h.
            // Every selectable label is one of the map's values. If two translations were
            // identical, the reverse lookup would pick the earlier key.
            val labels = options.values.toList()
            // An unrecognized stored value, for example "ampm", shows the first label as selected.
            // The state still holds "ampm" until the user picks a segment.
            val current = options.get(timeFormat) ?: options.values.first()
            // The segment shows labels; map the chosen label back to its key.
            Segmented(options = labels, selected = current, onSelect = { label: String ->
                timeFormat = options.entries.first { it.value == label }.key
            })
            // A muted explanatory note is shown below the control.
            Text(text = stringResource(R.string.settings_timeFormatNote), color = C.muted, style = Txt.xs)
    }
}

/*
 * Shows a three-option segmented control that reads and writes a shared visibility key.
 * The control works on localized labels, so the current key is turned into a label for display,
 * and the picked label is turned back into a key before it is stored.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.Segmented

/** Segmented picker for the profile visibility inside the profile card section. */
internal class ProfileCardVisibilityContent(
    private val visibility: MutableState<String>,
) {
    @Composable
    fun Content(scope: ColumnScope) {
        Box(
            modifier = Modifier.padding(S.lg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Visibility keys mapped to their localized labels, in display order
            val options = linkedMapOf(
                "private" to stringResource(R.string.visibility_private),
                "unlisted" to stringResource(R.string.visibility_unlisted),
                "public" to stringResource(R.string.visibility_public),
            )
            val labels = options.values.toList()
            // An unrecognised key shows the first label as selected but writes nothing back
            // to the state.
            val selected = options[visibility.value] ?: labels.first()
            Segmented(
                options = labels,
                selected = selected,
                onSelect = { label -> onVisibilityPicked(visibility, options, label) },
            )
        }
    }

    private fun onVisibilityPicked(
        state: MutableState<String>,
        options: Map<String, String>,
        label: String,
    ) {
        // This is a reverse lookup by label. first throws if no entry matches, and if two
        // translations were equal, the earlier key would win.
        val key = options.entries.first { it.value == label }.key
        state.value = key
    }
}

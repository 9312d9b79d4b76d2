/*
 * Builds a bottom-sheet body for composing a text story, where the user types text, picks one of
 * StoriesApi.GRADIENTS and sees a live preview. All state lives in caller-owned MutableState
 * holders: the field and the swatches write into them, and recomposition redraws the preview and
 * the selection from them. Saving launches saveTextStory in the caller's scope and hands it those
 * same holders plus onSaved.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Text-story composer: a custom text shown on the chosen gradient. */
@Composable
internal fun ColumnScope.TextStorySheetContent(
    text: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context,
    gradient: MutableState<String>,
    onSaved: () -> Unit,
    error: MutableState<String?>,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.mobile_stTextStory), style = Txt.h3, color = C.ink)
        Text(stringResource(R.string.mobile_stTextHint), style = Txt.xs, color = C.muted)
        // The error line appears only while error holds a non-null value, and nothing in this
        // sheet clears it.
        error.value?.let { Text(it, style = Txt.sm, color = C.redText) }
        // Live preview of the text on the chosen gradient.
        Box(
            Modifier.fillMaxWidth().height(180.dp).clip(Radii.lg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Blank text, including whitespace-only input such as "   ", previews as an ellipsis
            // so the pane never renders empty.
            TextPane(
                text = if (text.value.isBlank()) "…" else text.value,
                gradient = gradient.value,
                style = Txt.h3,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            for (id in StoriesApi.GRADIENTS) {
                // Selection is plain string equality, so a gradient value not in the list leaves
                // every swatch unhighlighted.
                val selected = gradient.value == id
                // The selected swatch gets a 3dp blue ring and the others a 1dp border; a tap
                // stores the id, which recomposes both the preview and the rings.
                Box(
                    Modifier.size(36.dp).clip(CircleShape)
                        .border(
                            if (selected) 3.dp else 1.dp,
                            if (selected) C.blue else C.border,
                            CircleShape,
                        )
                        .clickable { gradient.value = id },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Passing empty text reuses TextPane to paint only the gradient as the swatch
                    // fill.
                    TextPane(text = "", gradient = id, style = Txt.xs)
                }
            }
        }
        // Every edit is cut to 600 characters, so pasting 650 keeps the first 600 and further
        // typing at the limit has no effect.
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it.take(600) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = Txt.body,
            minLines = 3,
            colors = fieldColors(),
        )
        // Enabled only for non-blank text, the same test that drives the preview placeholder.
        PrimaryButton(
            stringResource(R.string.common_save),
            onClick = {
                scope.launch { saveTextStory(ctx, text, gradient, onSaved, error) }
            },
            enabled = text.value.isNotBlank(),
        )
    }
}

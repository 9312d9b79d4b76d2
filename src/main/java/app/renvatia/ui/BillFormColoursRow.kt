/*
 * Shows one swatch per entry in COLOURS for the person at index in a horizontally scrolling row.
 * Tapping a swatch sends a copy of the draft with that person's colour changed through
 * billFormChange, along with the shared error and busy states. It then clears coloursFor. index
 * must lie within draft.people, because it is read both for the border and in the update.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/** Scrollable row of colour swatches for one person; the selected colour gets a border. */
internal class BillFormColoursRow(
    private val draft: BillDraft,
    private val index: Int,
    private val onChange: (BillDraft) -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val paymentsBusy: MutableState<Boolean>,
    private val coloursFor: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // The swatches follow the order of COLOURS; a colour that appears twice in the list
            // gives two swatches that are both framed when selected.
            for (s in COLOURS) {
                // The swatch is clipped to a circle before the background is drawn, so the
                // rectangular fill shows as a 48.dp disc. The border is 3.dp only where the
                // person's colour equals s and 0.dp elsewhere. For example, if the person already
                // has the third colour, only the third swatch is framed in C.ink.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(colourOf(s), RectangleShape)
                        .border(
                            if (draft.people[index].colour == s) 3.dp else 0.dp,
                            if (draft.people[index].colour == s) C.ink else Color.Transparent,
                            CircleShape,
                        )
                        .clickable {
                            // draft.person(index) gets a lambda that copies the person with only
                            // colour set to s, and the resulting draft goes through the same
                            // change path as other fields.
                            billFormChange(
                                onChange, error, busy, paymentsBusy,
                                draft.person(index) { it.copy(colour = s) },
                            )
                            // coloursFor is reset only after the change has been submitted, so the
                            // update always precedes the reset.
                            coloursFor.value = null
                        },
                )
            }
        }
    }
}

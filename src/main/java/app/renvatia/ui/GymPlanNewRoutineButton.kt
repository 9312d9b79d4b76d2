/*
 * Shows a tappable "+" label that sets a caller-owned Boolean state to true and never back to
 * false, so resetting it is the caller's job.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R

/** Header action: "+ " and the new-routine label; a tap sets [creating] to true. */
@Composable
fun GymPlanNewRoutineButton(creating: MutableState<Boolean>) {
    // Because clickable precedes padding, the end padding is part of the area that responds to
    // taps.
    Text(
        "+ ${stringResource(R.string.mobile_gymNewRoutine)}",
        style = Txt.sm, color = C.blueText,
        modifier = Modifier.clickable { creating.value = true }.padding(end = S.sm),
    )
}

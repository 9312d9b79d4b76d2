/*
 * Renders a tappable text action whose only effect is setting a caller-owned Boolean state to
 * true; nothing here ever sets it back to false, so the caller must reset it.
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

/** Header action: "+ " and the weigh-in label; a tap sets [weighing] to true. */
@Composable
fun GymHomeWeighInButton(weighing: MutableState<Boolean>) {
    // Padding follows clickable in the modifier chain, so the end padding falls inside the tap
    // target.
    Text(
        "+ ${stringResource(R.string.mobile_gymWeighIn)}",
        style = Txt.sm, color = C.blueText,
        modifier = Modifier.clickable { weighing.value = true }.padding(end = S.sm),
    )
}

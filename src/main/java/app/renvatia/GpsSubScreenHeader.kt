/*
 * Shows a back icon in a header row that runs the given callback, labelled with the location
 * navigation string for accessibility.
 */
package app.renvatia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ink

@Composable
fun RowScope.GpsSubScreenHeader(onBack: () -> Unit) {
    HeaderIconBtn(
        icon = Ink.back,
        onClick = onBack,
        contentDescription = stringResource(R.string.nav_location),
    )
}

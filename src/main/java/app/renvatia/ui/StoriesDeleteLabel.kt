/*
 * Shows the localized delete word followed by a question mark, styled as Txt.h3.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R

@Composable
private fun StoriesDeleteLabel() {
    Text(stringResource(R.string.common_delete) + "?", Modifier, style = Txt.h3)
}

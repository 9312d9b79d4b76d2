/*
 * Shows the gym-start label in bold, after a play glyph and two spaces.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.core.design.R

@Composable
private fun RowScope.GymStartLabel() {
    // The glyph is added in code, so every translation shows it.
    Text("▶  " + stringResource(R.string.mobile_gymStart), Modifier, C.blueText, fontWeight = FontWeight.Bold)
}

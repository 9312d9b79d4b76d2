/*
 * Stand-in for the Play screen's part that another area brings: VAULT's private pane. It shows its
 * name, as the tab shell does for a feature not in the build yet, until its area lands and replaces it.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

/** A part of another area, by its name. */
@Composable
private fun PartName(label: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(label), color = C.ink, style = Txt.h2)
    }
}

/** VAULT: the private tab. */
@Composable
fun AdultPane() = PartName(R.string.play_locked)

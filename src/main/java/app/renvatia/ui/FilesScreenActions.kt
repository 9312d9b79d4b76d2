/*
 * Adds two header actions to a row: a grid/list layout toggle and a transfers button. The toggle
 * flips the shared gridState and saves the new value. The transfers button sets transfersOpen and
 * carries a count badge read from active. Both states are owned by the caller, so these buttons
 * only write them and recomposition does the rest.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R

@Composable
private fun RowScope.FilesScreenActions(
    ctx: Context,
    gridState: MutableState<Boolean>,
    transfersOpen: MutableState<Boolean>,
    active: State<Int>,
) {
    // The icon shows the layout you would switch to, so grid mode shows the list icon.
    HeaderIconBtn(
        if (gridState.value) Ink.list else Ink.grid,
        {
            gridState.value = !gridState.value
            // The value is saved only after the flip, so it stores the new layout under "grid" in
            // the private "files" preferences. apply() writes it in the background without
            // blocking the click.
            ctx.getSharedPreferences("files", Context.MODE_PRIVATE).edit().putBoolean("grid", gridState.value).apply()
        },
    )
    Box {
        HeaderIconBtn(
            Ink.upload, { transfersOpen.value = true },
            contentDescription = stringResource(R.string.mobile_filesTransfers),
        )
        // Badge with the number of active transfers.
        val n = active.value
        // The badge appears only for a positive count. Zero or negative hides it, and a count of 3
        // draws "3" in a 16dp blue circle at the top-right corner.
        if (n > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(16.dp)
                    .background(C.blue, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    n.toString(),
                    style = Txt.xs,
                    color = C.onBlue,
                )
            }
        }
    }
}

/*
 * Renders the header's add icon and, on tap, sets the caller-owned addDelegate flag to true;
 * clearing it is left to whoever reads it.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import app.renvatia.core.design.R
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ink

@Composable
internal fun RowScope.TorrentHeaderAddButton(addDelegate: MutableState<Boolean>) {
    val description = stringResource(R.string.mobile_torrentAdd)
    // The Box carries the localized content description so the icon button inside it gets an
    // accessible label.
    Box(
        modifier =
            Modifier.semantics {
                contentDescription = description
            },
    ) {
        HeaderIconBtn(
            icon = Ink.add,
            onClick = { addDelegate.value = true },
        )
    }
}

/*
 * Shows a fixed-height footer band that asks for the next page once any part of it is inside the
 * window, with a small spinner while a load runs. Window positioning sets a visibility flag, and a
 * launched effect keyed on that flag and the caller's key calls onLoad.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import app.renvatia.ui.C

/**
 * A 48dp band that silently loads the next page when it scrolls into view — "keep
 * scrolling" with no button to learn. Shows a tiny spinner only while loading.
 *
 * [key] forces a re-check when the list grows without the band leaving/re-entering
 * the screen (a page can be short, leaving the band permanently on-screen).
 */
@Composable
fun AutoLoadMore(
    busy: Boolean,
    key: Any?,
    onLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // boundsInWindow clips to the window, so a band scrolled fully off-screen reports zero height
    // and seen turns false.
    var seen by remember { mutableStateOf(false) }
    Box(
        modifier.fillMaxWidth().height(48.dp)
            .onGloballyPositioned { seen = it.boundsInWindow().height > 0f },
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = C.blue)
    }
    // The effect restarts only when seen or key changes, since busy is not a key. A grown list
    // with the band still visible must therefore change key to load again, and a visible band does
    // nothing while busy is true.
    LaunchedEffect(seen, key) { if (seen && !busy) onLoad() }
}

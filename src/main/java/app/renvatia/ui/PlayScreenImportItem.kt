/*
 * Renders a card row for the play screen's import prompt: a count of importable entries and a
 * tappable "import all" label. The caller owns both MutableState holders, so tapping reaches back
 * into its state. Tapping sets importing, then a coroutine in the caller's scope adds each file as
 * a track, bumps reload and clears importing again.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.PlayScreenImportItem(importable: List<MusicApi.Importable>, scope: CoroutineScope, context: Context, importing: MutableState<Boolean>, reload: MutableState<Int>) {
    Row(
        Modifier.fillMaxWidth().clip(Radii.md).background(C.cardSoft).border(1.dp, C.border, Radii.md).padding(horizontal = S.sm, vertical = S.xs),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Only the list's size reaches the UI; e.g. three importables put "3" into the
        // mobile_playImport string.
        Text(stringResource(R.string.mobile_playImport, importable.size.toString()), Modifier.weight(1f), color = C.textMid, style = Txt.sm)
        // While importing is true the label shows the loading string and clickable is disabled, so
        // repeated taps cannot launch overlapping coroutines.
        Text(stringResource(if (importing.value) R.string.common_loading else R.string.mobile_playImportAll),
            Modifier.clickable(enabled = !importing.value) {
                // Set before launching so the row switches to the loading label on the next
                // recomposition.
                importing.value = true
                scope.launch {
                    // Each file becomes a track; the ones that fail stay importable.
                    runCatching { MusicApi.importAll(context, importable) }
                    // Counting up, rather than setting a value, guarantees a change on every tap.
                    reload.value++
                    importing.value = false
                }
            }.padding(S.xs), color = C.blueText, fontWeight = FontWeight.SemiBold, style = Txt.sm)
    }
}

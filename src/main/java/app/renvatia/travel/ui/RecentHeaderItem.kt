/*
 * Draws the recent places header: a muted label that fills the row and a clear action that empties
 * both the stored recent places and the in-memory list the screen reads.
 */
package app.renvatia.travel.ui

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.core.design.R
import app.renvatia.travel.data.PoiRepository
import app.renvatia.travel.data.RecentPlaces
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable

// Header of the recent places section with a "clear" action.
@Composable
internal fun LazyItemScope.RecentHeaderItem(
    ctx: Context,
    recent: MutableState<List<PoiRepository.Poi>>,
) {
    // Padding is S.md horizontally and S.sm vertically, and both texts are centred vertically so
    // the different styles line up.
    Row(Modifier.fillMaxWidth().padding(S.md, S.sm), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all width left over, pushing the clear text to the row's end.
        Text(stringResource(R.string.mobile_navRecent), style = Txt.label, color = C.muted, modifier = Modifier.weight(1f))
        // RecentPlaces.clear(ctx) handles the store, and writing recent.value recomposes readers
        // of the list now; padding follows pressable, so the pressed area wraps it.
        Text(stringResource(R.string.mobile_navClear), color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.pressable { RecentPlaces.clear(ctx); recent.value = emptyList() }.padding(S.xs))
    }
}

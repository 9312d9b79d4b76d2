/*
 * Draws the sheet entirely from caller-supplied state and reports taps back through onCategory and
 * onChoose, so the caller owns the search and must pass in the new busy flag, selection and
 * results. A chip is highlighted when its category equals selected. While busy, a spinner follows
 * the chips in the same row. The "nothing found" text appears only after a finished search that
 * returned no places. Results show in a height-capped list that scrolls on its own.
 */
package app.renvatia.travel.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.travel.data.PlaceSearch
import app.renvatia.travel.data.PoiRepository
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable

/** "Along the route" sheet: one-tap category chips, then the found places
 *  with Thai and Latin name and their distance. */
@Composable internal fun AlongSheetContent(
    busy: Boolean, selected: PlaceSearch.Category?, results: List<PoiRepository.Poi>,
    onCategory: (PlaceSearch.Category) -> Unit, onChoose: (PoiRepository.Poi) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm)) {
        Text(stringResource(R.string.mobile_navAlong), style = Txt.h3, color = C.ink)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            // The fixed order of these pairs sets the chip order, and each pair is destructured as
            // (category, string resource). Every tap calls onCategory, even for the chip that is
            // already selected.
            listOf(
                PlaceSearch.Category.FUEL to R.string.mobile_navCatFuel,
                PlaceSearch.Category.COFFEE to R.string.mobile_navCatCoffee,
                PlaceSearch.Category.FOOD to R.string.mobile_navCatFood,
                PlaceSearch.Category.SHOP to R.string.mobile_navCatShop,
                PlaceSearch.Category.PARKING to R.string.mobile_navCatParking,
                PlaceSearch.Category.EV to R.string.mobile_navCatEv,
            ).forEach { (c, l) ->
                SmallChip(stringResource(l), c == selected, onClick = { onCategory(c) })
            }
            // The spinner sits inside the horizontally scrolling row, after the last chip.
            if (busy) CircularProgressIndicator(Modifier.size(24.dp), color = C.blue)
        }

        // All three conditions must hold. Before any chip is tapped, selected is null, so nothing
        // shows. During a search, busy hides the message even while results is still empty.
        if (!busy && selected != null && results.isEmpty()) {
            Text(stringResource(R.string.mobile_navNothingFound), style = Txt.body, color = C.muted)
        }
        // The list grows with its content up to 420dp and then scrolls with its own scroll state.
        // Every row is composed at once rather than lazily.
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            results.forEach { poi ->
                Row(Modifier.fillMaxWidth()
                    .background(C.surface, RectangleShape)
                    .border(1.dp, C.border, RectangleShape)
                    .pressable { onChoose(poi) }
                    .padding(horizontal = S.md, vertical = S.sm),
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the names whatever width the distance leaves, so long names
                    // are cut with an ellipsis and the distance keeps its full width.
                    Column(Modifier.weight(1f)) {
                        Text(poi.nameTh, style = Txt.body, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(poi.name, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // A place with a null distanceM gets no distance text, and its names take the
                    // full row.
                    poi.distanceM?.let { Text(metres(it), style = Txt.sm, color = C.textMid) }
                }
            }
        }
    }
}

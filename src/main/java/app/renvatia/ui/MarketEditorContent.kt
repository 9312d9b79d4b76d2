/*
 * Renders a full-screen editor for a watch list whose state lives in MutableState holders owned by
 * the caller. Each edit replaces entries.value with a new list rather than changing the old one,
 * and Compose then redraws the screen from the new value. A null entries means the list is still
 * loading, busy blocks a second save, error holds a message to show, tab selects the add section,
 * and currencies feeds the pair picker. Reordering and removing happen inline here. Additions go
 * through add, and both saving and resetting go through save with the same states and callbacks.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.DayApi
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.chunky

import kotlinx.coroutines.CoroutineScope

/** Full-screen market editor. Top bar (X, "Edit market", save) → scroll list (reorder/remove) →
 *  add zone (category chips + symbol search, currency pairs or presets) → reset. */
class MarketEditorContent(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val entries: MutableState<List<DayApi.Watch>?>,
    private val tab: MutableState<String>,
    private val currencies: MutableState<List<DayApi.Watch>?>,
) {
    /**
     * Reads entries, tab, error and busy during composition, so assigning any of them from a click
     * recomposes this screen.
     */
    @Composable fun Content() {
        Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().navigationBarsPadding()) {
            // Top bar: (x) — "Edit market" — (save).
            Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
                // Calls onDismiss directly, without calling save, so any unsaved edits are left in
                // entries as they are.
                Box(Modifier.size(44.dp).chunky(22.dp, onClick = onDismiss), contentAlignment = Alignment.Center) {
                    Icon(Ink.close, stringResource(R.string.common_close), Modifier.size(20.dp), tint = C.iconTone)
                }
                Text(stringResource(R.string.mobile_mkEditTitle), Modifier.weight(1f), style = Txt.h3, color = C.ink, fontWeight = FontWeight.Bold)
                // Disabled while saving and until the list has loaded.
                PrimaryButton(stringResource(R.string.common_save), { save(scope, busy, error, ctx, entries, onSaved) },
                    enabled = !busy.value && entries.value != null)
            }
            // The message shows only while error is non-null, and nothing in this screen clears
            // it.
            error.value?.let { Text(it, Modifier.padding(horizontal = S.md), color = C.redText, style = Txt.sm) }
            // weight(1f) gives this scrolling column all the height left below the top bar, so the
            // bar stays fixed while the list and add zone scroll.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = S.md, vertical = S.sm),
                verticalArrangement = Arrangement.spacedBy(S.sm), horizontalAlignment = Alignment.Start) {
                // Taken once per composition, and the row lambdas capture this list, so every move
                // or delete starts from the list exactly as it is drawn.
                val cur = entries.value
                // There are three cases: null shows the loader, an empty list shows a hint, and
                // anything else draws one row per entry.
                if (cur == null) Box(Modifier.fillMaxWidth().padding(S.lg), contentAlignment = Alignment.Center) { GameLoading() }
                else if (cur.isEmpty()) Text(stringResource(R.string.mobile_mkEmpty), style = Txt.sm, color = C.muted)
                else {
                    cur.forEachIndexed { idx, it ->
                        Row(Modifier.fillMaxWidth().chunky(14.dp, lip = 2.dp)
                            .padding(horizontal = S.sm, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(flagOf(it), style = Txt.body); Column(Modifier.weight(1f)) {
                                Text(titleOf(it), style = Txt.sm, color = C.ink, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                subOf(it)?.let { s -> Text(s, style = Txt.xs, color = C.muted, maxLines = 1) }
                            }
                            // Moves the row up. removeAt returns the removed item, which is then
                            // inserted one slot earlier, so [A,B,C] with idx 2 becomes [A,B] and
                            // then [A,C,B]. The button is disabled on the first row, so idx - 1 is
                            // never negative.
                            SmallIcon(Ink.expandLess, enabled = idx > 0) { entries.value = cur.toMutableList().apply { add(idx - 1, removeAt(idx)) } }
                            // Moves the row down. For [A,B,C] with idx 0, the list becomes [B,C]
                            // and then [B,A,C]. The button is disabled on the last row, so idx + 1
                            // never passes the shortened list's size.
                            SmallIcon(Ink.expandMore, enabled = idx < cur.lastIndex) { entries.value = cur.toMutableList().apply { add(idx + 1, removeAt(idx)) } }
                            // Filters by position instead of by value, so if two entries are
                            // equal, only the tapped one is removed.
                            SmallIcon(Ink.delete) { entries.value = cur.filterIndexed { i, _ -> i != idx } }
                        }
                    }
                }
                Spacer(Modifier.height(S.xs))
                Text(stringResource(R.string.mobile_mkAdd), style = Txt.label, color = C.muted)
                // The first value of each pair is the string stored in tab and matched by the when
                // below.
                val tabDefs = listOf("stocks" to R.string.mobile_mkStocks, "crypto" to R.string.mobile_mkCrypto,
                    "commodity" to R.string.mobile_mkCommodities, "fx" to R.string.mobile_mkCurrency, "thai" to R.string.mobile_mkSpecial)
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                    // A chip is shown as selected when tab.value equals its key, and tapping it
                    // switches the add section.
                    tabDefs.forEach { (k, nameRes) -> Chip(stringResource(nameRes), tab.value == k) { tab.value = k } }
                }
                // Any tab other than the search categories and "fx" shows the preset rows.
                when (tab.value) {
                    "stocks", "crypto", "commodity" -> SymbolSearch(tab.value, cur ?: emptyList(), { w -> add(entries, w) })
                    "fx" -> PairPicker(currencies.value, cur ?: emptyList(), { w -> add(entries, w) })
                    else -> {
                        // The third argument is true when the list already holds a Ptt entry,
                        // checked by type with is rather than by equality.
                        PresetRow("⛽", stringResource(R.string.mobile_mkPtt), (cur ?: emptyList()).any { it is DayApi.Watch.Ptt }, onClick = { add(entries, DayApi.Watch.Ptt) })
                        PresetRow("\uD83C\uDDF9\uD83C\uDDED", stringResource(R.string.mobile_mkGoldBaht), (cur ?: emptyList()).any { it is DayApi.Watch.GoldThai }, onClick = { add(entries, DayApi.Watch.GoldThai) })
                    }
                }
                Spacer(Modifier.height(S.md))
                // Reset is disabled only while busy, unlike Save, so it can run before the list
                // has loaded. It calls save with resetToDefault = true.
                Text(stringResource(R.string.mobile_mkReset), style = Txt.sm, color = C.blueText, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(Radii.sm).clickable(enabled = !busy.value) { save(scope, busy, error, ctx, entries, onSaved, resetToDefault = true) }.padding(vertical = S.sm))
            }
        }
    }

}

/*
 * Emits one clickable month tile per entry into a lazy list and highlights the tile whose month
 * key equals selectedMonth's. A tap writes that key into selectedKey. Each tile's accessibility
 * node carries the formatted month label, the spent text and the selected flag.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.chunky
import java.util.Locale

internal fun LazyListScope.lifeMonthItems(
    months: List<LifeApi.Month>,
    selectedMonth: LifeApi.Month,
    locale: Locale,
    missing: String,
    amount: String,
    selectedKey: MutableState<String?>,
) {
    items(months) { month ->
        val isSelected = month.month == selectedMonth.month
        // The spent text appears only in the content description: null, NaN or infinity gives
        // missing, and a finite value gives the formatted number followed by amount.
        val label = lifeMonth(month.month, locale)
        // Non-finite amounts are shown as missing.
        val spent = month.spent
            ?.takeIf { it.isFinite() }
            ?.let { "${lifeNumber(it, locale)} $amount" }
            ?: missing
        // The 48dp minimum height keeps a usable touch target, and merging descendants makes the
        // tile a single accessibility node.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("life-month-${month.month}")
                .semantics(mergeDescendants = true) {
                    selected = isSelected
                    contentDescription = "$label, $spent"
                }
                .chunky(
                    radius = 16.dp,
                    surface = if (isSelected) C.raise else C.surface,
                    border = if (isSelected) C.blueText else C.border,
                    onClick = { selectedKey.value = month.month },
                )
                .padding(S.md),
            contentAlignment = Alignment.Center,
        ) {
            // The tile shows only the month label, muted unless selected; spent is announced, not
            // drawn.
            Text(label, style = Txt.sm, color = if (isSelected) C.blueText else C.muted)
        }
    }
}

/*
 * Renders a horizontally scrollable row of season chips, one for each number in have, and keeps
 * the selection in a state holder shared with the caller. Tapping a chip writes its number into
 * that state, which recomposes this row and anything else that reads it.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renvatia.core.design.R
import app.renvatia.net.MusicApi

internal data class SeasonChips(private val have: List<Int>, private val series: MusicApi.Series, private val seasonState: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = S.md, vertical = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the order of have, not the order of the series' season list. A
            // duplicate number yields two chips that are selected together.
            have.forEach { n ->
                val name = series.seasons.find { it.season == n }?.name
                    ?: androidx.compose.ui.res.stringResource(R.string.mobile_mdSeason, n.toString())
                // Selection is compared by value, so if the state holds a number missing from
                // have, no chip is highlighted.
                val isSelected = seasonState.value == n
                Chip(name, isSelected) { seasonState.value = n }
            }
        }
    }
}

/*
 * Shows a list of stats as a grid of clickable cards, taking the column count from the space the
 * enclosing BoxWithConstraints gives it. Each chunk of stats becomes one row of equal-weight
 * cards.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.ui.kit.chunky

import kotlin.collections.chunked

/**
 * Stats grid — chunky boxes. Column count adapts to the measured content
 * width: 3 columns when there's room and the font scale is below 1.4,
 * otherwise 2.
 */
@Composable
internal fun BoxWithConstraintsScope.LifeStatsGrid(stats: List<LifeStat>) {
    // At 600.dp with font scale 1.3 cols is 3; at 500.dp, or at 600.dp with scale 1.5, it is 2.
    val cols = if (maxWidth >= 540.dp && LocalDensity.current.fontScale < 1.4f) 3 else 2
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // Seven stats at three columns give rows of 3, 3 and 1; an empty list draws no rows.
        for (rowStats in stats.chunked(cols)) {
            // Every row has `cols` cells; missing cells are filled with empty spacers.
            Row(
                Modifier.height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                for (c in rowStats) {
                    // fillMaxHeight together with the row's IntrinsicSize.Max height stretches
                    // every card to the tallest card in its row.
                    val cardMod = Modifier.weight(1f)
                        .fillMaxHeight()
                        .chunky(16.dp, onClick = c.onClick)
                    Column(
                        cardMod.padding(S.md),
                        verticalArrangement = Arrangement.spacedBy(S.md),
                    ) {
                        Icon(c.icon, null, Modifier.size(18.dp), tint = C.iconTone)
                        // Values over eight characters use the smaller h3 style and are cut to one
                        // ellipsized line.
                        Text(
                            c.value,
                            style = if (c.value.length > 8) Txt.h3 else Txt.h2,
                            color = C.ink,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(c.label, style = Txt.xs, color = C.muted)
                    }
                }
                // A last row of one stat at three columns gets two spacers, keeping that card one
                // third wide.
                repeat(cols - rowStats.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

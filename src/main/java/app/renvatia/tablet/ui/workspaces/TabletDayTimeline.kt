/*
 * Lays out workspace cards as a vertical timeline in a lazy list, with a spine line and connector
 * dots drawn behind day cards (key "today" or starting "day:"). The width and font scale choose
 * between one column, where each card is its own row, and two columns, where timelineRows pairs
 * consecutive day cards into rows. The row's day index picks which side its first card takes. The
 * same leftCard, rightCard and first values drive both drawBehind and the Layout measure block,
 * which keeps each connector ending at its card's edge.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.WorkspaceCard
import app.renvatia.ui.kit.chunky

@Composable
fun TabletDayTimeline(
    cards: List<WorkspaceCard>,
    modifier: Modifier = Modifier,
) {
    val accent = C.accent
    val border = C.border
    // Font scale is clamped to 1..2, so the two-column threshold never drops below 560dp. At scale
    // 1.5 it becomes 840dp, and at 0.85 it stays 560dp.
    val scale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
            .background(C.bg)
            .padding(horizontal = S.lg),
    ) {
        // Two columns around a centred spine when there is enough room for the current font scale
        val columns = maxWidth >= 560.dp * scale
        // In one column, day cards get their list position as day index, but card placement and
        // drawing here ignore which side it selects.
        val rows = if (columns) timelineRows(cards) else cards.mapIndexed { index, card ->
            TimelineRow(listOf(card), index.takeIf { card.key == "today" || card.key.startsWith("day:") })
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("tablet-day-timeline"),
            contentPadding = PaddingValues(vertical = S.md),
        ) {
            // Rows are keyed by their first card's key, so card keys must be unique, since
            // LazyColumn rejects duplicate keys.
            itemsIndexed(rows, key = { _, row -> row.cards.first().key }) { _, row ->
                val first = row.cards.first()
                val day = row.firstDay
                // A row without a day index gets no spine, connector or dot, so the spine line
                // breaks at that row.
                if (day == null) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = S.sm)
                            .chunky()
                            .padding(S.md),
                        contentAlignment = Alignment.TopStart,
                    ) { first.content() }
                    return@itemsIndexed
                }
                // An even day index puts the first card on the left. Pairs advance the index by 2,
                // so sides stay fixed until a lone day card shifts the parity.
                val firstOnLeft = day % 2 == 0
                val leftCard = if (firstOnLeft) first else row.cards.getOrNull(1)
                val rightCard = if (firstOnLeft) row.cards.getOrNull(1) else first
                Layout(
                    modifier = Modifier.fillMaxWidth().drawBehind {
                        // The spine spans each row's full height, so adjacent day rows join into
                        // one continuous line.
                        val spineX = if (columns) size.width / 2 else 8.dp.toPx()
                        val firstLane = 24.dp.toPx()
                        drawLine(
                            color = border,
                            start = Offset(spineX, 0f),
                            end = Offset(spineX, size.height),
                            strokeWidth = 2.dp.toPx(),
                        )
                        // In one column, the connector runs from the spine to x = S.xxl, where the
                        // card begins.
                        if (!columns) {
                            drawLine(
                                color = border,
                                start = Offset(spineX, firstLane),
                                end = Offset(S.xxl.toPx(), firstLane),
                                strokeWidth = 2.dp.toPx(),
                            )
                            drawCircle(accent, 5.dp.toPx(), Offset(spineX, firstLane))
                        } else {
                            // The card placed second in the row is shifted down, so its connector is too
                            val leftY = firstLane + if (!firstOnLeft && rightCard != null) {
                                S.xxxl.toPx()
                            } else 0f
                            if (leftCard != null) {
                                drawLine(border, Offset(spineX, leftY), Offset(spineX - S.xl.toPx(), leftY), 2.dp.toPx())
                                drawCircle(accent, 5.dp.toPx(), Offset(spineX, leftY))
                            }
                            // This mirrors leftY: the right card's connector drops by S.xxxl only
                            // when that card is the pair's second card, matching the ys offset in
                            // the measure block.
                            val rightY = firstLane + if (firstOnLeft && leftCard != null) {
                                S.xxxl.toPx()
                            } else 0f
                            if (rightCard != null) {
                                drawLine(border, Offset(spineX, rightY), Offset(spineX + S.xl.toPx(), rightY), 2.dp.toPx())
                                drawCircle(accent, 5.dp.toPx(), Offset(spineX, rightY))
                            }
                        }
                    },
                    content = {
                        row.cards.forEach { card ->
                            key(card.key) {
                                Box(
                                    modifier = Modifier.testTag("tablet-day-card:${card.key}")
                                        .chunky()
                                        .padding(S.md),
                                    contentAlignment = Alignment.TopStart,
                                ) { card.content() }
                            }
                        }
                    },
                ) { measurables, constraints ->
                    val side = if (columns) S.xl.roundToPx() else S.xxl.roundToPx()
                    val columnWidth = if (columns) constraints.maxWidth / 2 else constraints.maxWidth
                    // The width is floored at 1 px, so a very narrow constraint never yields a
                    // zero or negative width.
                    val cardWidth = (columnWidth - side).coerceAtLeast(1)
                    val placeables = measurables.map {
                        it.measure(Constraints(cardWidth, cardWidth, 0, Int.MAX_VALUE))
                    }
                    // Left cards end S.xl short of the centre and right cards start S.xl past it,
                    // exactly where the connectors drawn behind them end.
                    val xs = row.cards.map { card ->
                        if (!columns) side else if (card == leftCard) 0 else constraints.maxWidth / 2 + side
                    }
                    val ys = row.cards.map { card ->
                        if (columns && card != first) S.xxxl.roundToPx() else 0
                    }
                    // Row height is the lowest card bottom, including its offset, plus S.md. Every
                    // row holds at least one card, so maxOf always has an element.
                    val bottom = (placeables.indices.maxOf { placeables[it].height + ys[it] } + S.md.roundToPx())
                    layout(constraints.maxWidth, bottom) {
                        placeables.forEachIndexed { index, placeable ->
                            placeable.placeRelative(xs[index], ys[index])
                        }
                    }
                }
            }
        }
    }
}

// Pairs consecutive day cards into one row; any other card gets a row of its own without a day index.
private fun timelineRows(cards: List<WorkspaceCard>): List<TimelineRow> = buildList {
    // rowIndex counts the day cards emitted so far, and its parity sets the side of the next row's
    // first card.
    var rowIndex = 0
    var pending: WorkspaceCard? = null
    cards.forEach { card ->
        val day = card.key == "today" || card.key.startsWith("day:")
        if (!day) {
            // A non-day card ends pairing, and any waiting day card is emitted alone first.
            // Example: keys today, note, day:1, day:2 give [today] at 0, [note] with null, then
            // [day:1, day:2] at 1, whose odd index puts day:1 on the right.
            pending?.let { add(TimelineRow(listOf(it), rowIndex)); rowIndex++; pending = null }
            add(TimelineRow(listOf(card), null))
        } else if (pending == null) {
            pending = card
        } else {
            add(TimelineRow(listOf(pending!!, card), rowIndex))
            rowIndex += 2
            pending = null
        }
    }
    // A day card still waiting at the end becomes a single-card row, drawn with only its own
    // connector.
    pending?.let { add(TimelineRow(listOf(it), rowIndex)) }
}

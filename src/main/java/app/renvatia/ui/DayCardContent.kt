/*
 * Lays out up to 18 day entries as a justified thumbnail grid that fits the parent's maximum
 * width. Entries are first packed greedily into rows by their clamped aspect ratios. Each row is
 * then sized so that its tiles and gaps fill that width. Every tile opens its entry when pressed.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi

/**
 * 日切片缩略图拼图：按比例（限制在 0.5625–1.8）铺陈、item 间留白、
 * 末格"+N"剩余角标。只渲染前 18 条。图片用 thumbUrl。
 */
@Composable
internal fun BoxWithConstraintsScope.DayCardContent(
    media: List<HomeApi.Entry>,
    thumb: Dp,
    onOpen: (HomeApi.Entry) -> Unit,
    onPlace: (HomeApi.Entry) -> Unit,
) {
    // media is still used below to count how many entries were left out.
    val entries = media.take(18)
    val gap = 2.dp
    // justify：各图等高、宽按比例 → 行宽恰好填满本行（两端对齐）。
    val maxW = maxWidth
    // A missing ratio counts as square, so at thumb height no tile is wider than 1.8 times thumb.
    val ratios = entries.map { (it.ratio ?: 1.0).coerceIn(0.5625, 1.8).toFloat() }
    val rows = ArrayList<List<Int>>()
    var cur = ArrayList<Int>()
    var sum = 0f
    ratios.forEachIndexed { i, a ->
        cur.add(i); sum += a
        // A row closes as soon as its width at thumb height reaches maxW, so closed rows are only
        // ever scaled down. For example, with maxW 300dp and thumb 100dp, three ratios of 1.0 give
        // 2*2+300 = 304 ≥ 300, and the row closes with three items.
        if (gap * (cur.size - 1) + thumb * sum >= maxW) {
            rows.add(cur.toList()); cur = ArrayList(); sum = 0f
        }
    }
    // Items that never reached the width form the last row, and an empty list yields no rows.
    if (cur.isNotEmpty()) rows.add(cur.toList())
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // For the example row, h = (300 − 4) / 3 ≈ 98.7dp. The three tiles plus two gaps then fill
        // exactly 300dp. A last row that was closed inside the loop is justified the same way.
        rows.forEachIndexed { rIdx, row ->
            val sumA = row.sumOf { ratios[it].toDouble() }.toFloat()
            // 末行装不满时保持 thumb 高度；其余行按行宽两端对齐
            val h = if (rIdx == rows.lastIndex &&
                gap * (row.size - 1) + thumb * sumA < maxW
            ) thumb
            else (maxW - gap * (row.size - 1)) / sumA
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { idx ->
                    val m = entries[idx]
                    // Width uses the same clamped ratio that went into sumA, which keeps the
                    // justified row exact.
                    Box(Modifier.height(h).width(h * ratios[idx]).pressable { onOpen(m) }) {
                        Thumb(m.thumbUrl, Modifier.fillMaxSize())
                        // The play badge shows when either kind or sharedKind is "short".
                        if (m.kind == "short" || m.sharedKind == "short") Text(
                            "▶", color = C.onBlue, style = Txt.xs,
                            modifier = Modifier.align(Alignment.TopEnd).padding(gap)
                                .background(C.navy.copy(0.55f), RectangleShape)
                                .padding(horizontal = 3.dp),
                        )
                        // 带位置条目的地点点击入口
                        if (m.lat != null && m.lng != null) MonoIcon(
                            Mono.place,
                            Modifier.align(Alignment.BottomStart)
                                .pressable { onPlace(m) }.padding(gap),
                            12.dp,
                            C.onBlue,
                        )
                        // Only the last rendered tile gets the overlay, and only when media held
                        // more than 18 entries; for example, 25 entries show "+7".
                        if (idx == entries.lastIndex && media.size > entries.size) {
                            Box(Modifier.fillMaxSize().background(
                                C.navy.copy(0.55f), RectangleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("+${media.size - entries.size}", color = C.onBlue,
                                    style = Txt.md, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}

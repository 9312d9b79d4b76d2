/*
 * Lays out one month as a grid of `weeks` rows by seven columns, turning each slot into a day
 * number shifted by `lead` and drawing slots outside 1..days as empty bordered cells. Every real
 * day cell combines selection, today, holiday and rest-day styling with an optional holiday image,
 * up to three activity-kind dots built from `byDay`, and a spending label checked against
 * `budget`. Each cell records its root position on layout and passes it, with the date and both
 * callbacks, to `longPressSelect`. The caller must supply `weeks`, `lead` and `days` that match
 * `month`.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.net.CalendarApi
import coil.compose.AsyncImage
import java.time.LocalDate
import java.time.YearMonth

/**
 * Map keys in `holidays`, `byDay` and `spent` are compared with `LocalDate.toString()`, which is
 * ISO yyyy-MM-dd, so callers must key their maps in that form.
 */
@Composable
internal fun MonthCompactBoxContent(
    cell: BoxWithConstraintsScope,
    phoneRatio: Float,
    weeks: Int,
    lead: Int,
    days: Int,
    month: YearMonth,
    selected: LocalDate,
    todayDate: LocalDate,
    holidays: Map<String, String>,
    byDay: Map<String, List<CalendarApi.Activity>>,
    onLongPress: (LocalDate, Offset) -> Unit,
    onSelect: (LocalDate) -> Unit,
    spent: Map<String, Double>,
    budget: Int,
    kinds: Map<String, CalendarApi.Kind>
) {
    // 宽格（单格 > 88dp）按 76dp 基准取宽高比，否则用手机比例
    val cellWidth = cell.maxWidth / 7
    // Example: a 700dp wide grid gives 100dp cells, a ratio of 100/76 ≈ 1.32, so every cell ends
    // up about 76dp tall.
    val cellRatio = if (cellWidth > 88.dp) {
        cellWidth / 76.dp
    } else {
        phoneRatio
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Days past slot weeks*7 are never drawn, so `weeks` must be at least ceil((lead + days) /
        // 7).
        for (w in 0 until weeks) {
            Row(
        modifier = Modifier
            .fillMaxWidth()
,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
                // Blank cells and day cells share this modifier, so every cell in a row gets the
                // same width and height.
                val cellModifier = Modifier
                    .weight(1f)
                    .aspectRatio(cellRatio)
                for (wd in 0 until 7) {
                    // Example: with lead 3, slots wd 0..2 in the first row give -2..0 and stay
                    // blank, and wd 3 gives day 1.
                    val num = w * 7 + wd - lead + 1
        if (num !in 1..days) {
                        Box(
        modifier = cellModifier
            .border(
                0.5.dp,
                C.border.copy(alpha = 0.5f),
                androidx.compose.ui.graphics.RectangleShape
            ),
    
)
                        continue
                    }
                    // `atDay` throws for a day past the month's end, so `days` must not exceed the
                    // month's length.
                    val date = month.atDay(num)
                    val key = date.toString()
                    val isSel = date == selected
                    val isToday = date == todayDate
                    val holiday = key in holidays
                    // The last two columns always count as rest days, and a holiday on any other
                    // column does too.
                    val restDay = wd >= 5 || holiday
                    val acts = byDay[key] ?: emptyList()
                    // 活动按 type 去重出种类标记；顺序固定，每日每类至多一枚
                    val kindList = acts.map { it.type }.distinct().sortedBy { it }
                    // 格子在根坐标中的位置，供长按回调使用
                    val cellOriginRef = remember {
                        androidx.compose.runtime.mutableStateOf(Offset.Zero)
                    }
                    // Selection outranks the rest-day tint, so a selected weekend cell gets only
                    // the blue background.
                    val bg = when {
        isSel -> C.blue.copy(alpha = 0.12f)
        restDay -> C.red.copy(alpha = 0.035f)
        else -> Color.Transparent
    }
                    // Today is shown only by a thicker blue border, so it still shows when today
                    // is also the selected date.
                    val borderC = if (isToday) C.blue else C.border
                    val borderW = if (isToday) 1.5.dp else 0.5.dp
                    Box(
        modifier = cellModifier
            .background(bg, androidx.compose.ui.graphics.RectangleShape)
            .border(borderW, borderC, androidx.compose.ui.graphics.RectangleShape)
            .onGloballyPositioned { cellOriginRef.value = it.localToRoot(Offset.Zero) }
            .pointerInput(date) {
                                // The ref is passed instead of its current value, so the position
                                // read at press time is the one from the latest layout.
                                longPressSelect(onLongPress, date, cellOriginRef, onSelect)
                            }
    
) {
                        // 底角节日图
                        holidays[key]?.let { hname ->
                            AsyncImage(
        model = holidayArt(hname),
        contentDescription = null,
        modifier = Modifier
            .align(androidx.compose.ui.Alignment.BottomEnd)
            .fillMaxWidth(0.78f)
            .fillMaxHeight(0.55f)
            .padding(1.dp),
        contentScale = ContentScale.Fit,
        alpha = if (C.isDark()) 0.45f else 0.60f
    
)
                        }
                        // The number, the dots and the spending label stack in this centred
                        // column, drawn on top of the holiday image.
                        Column(
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.Center)
,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
                            // A fixed 30dp box keeps the number in the same place whether or not
                            // the selection circle is drawn.
                            Box(
        modifier = Modifier
            .size(30.dp)
            .then(if (isSel) {
                                    Modifier.background(C.blue, CircleShape)
                                } else {
                                    Modifier
                                }
            ),
        contentAlignment = Alignment.Center
    ) {
                                Text(
        text = "$num",
        style = Txt.body,
        color = when {
        isSel -> C.onBlue
        restDay -> C.redText
        else -> C.ink
    },
        fontWeight = if (isSel || isToday) FontWeight.SemiBold else FontWeight.Normal
    
)
                            }
                            Row(
        modifier = Modifier
            .height(8.dp)
            .padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
                                // A type with no entry in `kinds` still gets a dot, using the
                                // fallback colour.
                                kindList.take(3).forEach { k ->
                                    Box(
        modifier = Modifier
            .size(5.dp)
            .clip(CircleShape)
            .background(
                kinds[k]?.let { hex(it.color) } ?: C.muted,
                androidx.compose.ui.graphics.RectangleShape
            )
    
)
                                    // 多于 3 类只画前 3 枚
                                }
                            }
                            // 每日开销小标：红+粗=超预算 / 常规=已记 / 空=无记录（预算 <=0 时不比较）
                            val spentToday = spent[key]
                            Text(
        text = when {
        // A day with no spending entry gets an empty label, while an entry of 0 still shows "0".
        spentToday == null -> ""
        // Example: 123456 becomes 123456/1000 = 123.456, which prints as "123k". Smaller values
        // print with grouping, so 4500 shows as "4,500".
        spentToday >= 100000 -> "%.0fk".format(spentToday / 1000)
        else -> "%,.0f".format(spentToday)
    },
        style = Txt.xs,
        color = when {
        spentToday == null -> C.muted
        // Example: with budget 300, spending of 300 keeps the normal colour and 300.5 turns red.
        // With budget 0 no value is ever marked.
        budget > 0 && spentToday > budget -> C.redText
        else -> C.textMid
    },
        fontWeight = if (spentToday != null && budget > 0 && spentToday > budget)
                                    FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = Modifier
            .testTag("calendar-expense-$key")
    
)
                        }
                    }
                }
            }
        }
    }
}

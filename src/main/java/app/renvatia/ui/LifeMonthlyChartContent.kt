/*
 * Renders the monthly spending section as a lambda with a ColumnScope receiver: a bar chart of
 * values placed on the scale, labels for the first and last month, a zero-line legend, a
 * scrollable row of month chips, a detail panel for selectedMonth, and the year's per-category
 * totals. Every input arrives through the constructor, and invoke reads them on each composition.
 * The month chips and canvas taps both write into the shared selectedKey state, and this class
 * never writes anything else. The bars and the detail panel highlight selectedMonth exactly as it
 * was passed in. The values list is indexed by position in months, so it needs at least as many
 * entries as months.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Contenuto della sezione di spesa mensile: grafico a barre con le etichette dell'asse Y
 * (massimo e minimo di [scale]) e dei mesi estremi, oppure [missing] se nessun mese ha un
 * valore; legenda dello zero, chip dei mesi, pannello di dettaglio del mese selezionato e,
 * in coda, il riepilogo per categoria dell'anno.
 */
internal class LifeMonthlyChartContent(
    private val values: List<Double?>,
    private val missing: String,
    private val monthList: LazyListState,
    private val months: List<LifeApi.Month>,
    private val selectedMonth: LifeApi.Month,
    private val scale: LifeBarScale,
    private val zeroColor: Color,
    private val borderColor: Color,
    private val negativeColor: Color,
    private val barColor: Color,
    private val otherColor: Color,
    private val locale: Locale,
    private val amount: String,
    private val shapeRadius: Dp,
    private val selectedKey: MutableState<String?>,
    private val year: LifeApi.Year,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(horizontal = S.md)
                .padding(bottom = S.md),
            verticalArrangement = Arrangement.spacedBy(S.md),
        ) {
            Text(
                text = stringResource(R.string.mobile_lifeMonthlySpending),
                style = Txt.sm,
                color = C.muted,
            )
            // The chart and its month labels appear only when at least one month has a value; if
            // every entry is null, the missing text takes their place.
            if (values.any { it != null }) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // SpaceBetween pins the high label to the top and the low label to the bottom,
                    // so they sit beside the lines the canvas draws for those values.
                    Column(
                        modifier = Modifier
                            .widthIn(min = 32.dp)
                            .fillMaxHeight(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = lifeNumber(scale.high, locale),
                            style = Txt.xs,
                            color = C.muted,
                        )
                        Text(
                            text = lifeNumber(scale.low, locale),
                            style = Txt.xs,
                            color = C.muted,
                        )
                    }
                    // The weight gives the canvas all the row width the label column leaves free,
                    // and every slot and line below is measured from that width.
                    Canvas(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("life-spending-chart")
                            .pointerInput(months) {
                                selectMonthOnTap(months, selectedKey)
                            },
                    ) {
                        // The 4 dp top inset and the 8 dp taken from the height leave a 4 dp
                        // margin at each edge, so lines and bars near the extremes are not
                        // clipped.
                        val top = 4.dp.toPx()
                        val height = size.height - 8.dp.toPx()
                        // This is a linear map where scale.high lands at top and larger values
                        // land higher up. With high 100, range 150, height 150 px and top 4, value
                        // 100 gives y 4 and value 0 gives 4 + (100 / 150) × 150 = 104.
                        fun yAt(value: Double) = top + (((scale.high - value) / scale.range) * height).toFloat()
                        val zeroY = yAt(0.0)
                        // distinct keeps a value that coincides with another from being drawn
                        // twice. When low is exactly 0.0, a single line results, and it takes
                        // zeroColor because the colour check tests for 0.0.
                        for (value in listOf(scale.high, scale.low, 0.0).distinct()) {
                            drawLine(
                                color = if (value == 0.0) zeroColor else borderColor,
                                start = Offset(0f, yAt(value)),
                                end = Offset(size.width, yAt(value)),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        // Each month gets an equal slot. A bar is 64% of its slot wide and is
                        // shifted by 18%, which leaves 18% of empty space on either side.
                        val slot = size.width / months.size
                        // A null value skips its month and leaves an empty slot. The index is
                        // shared with values, so the two lists have to stay aligned.
                        months.forEachIndexed { index, month ->
                            val value = values[index] ?: return@forEachIndexed
                            // A value of exactly zero draws nothing, because its bar would have no
                            // height.
                            if (value != 0.0) {
                                val y = yAt(value)
                                // The top edge is whichever of zeroY and y is higher, so positive
                                // bars grow up from the zero line and negative ones grow down.
                                // With zeroY 104 and y 4, the bar starts at 4 and is 100 px tall.
                                drawRoundRect(
                                    color = if (value < 0) negativeColor else {
                                        if (month.month == selectedMonth.month) barColor else otherColor
                                    },
                                    topLeft = Offset(slot * index + slot * 0.18f, min(zeroY, y)),
                                    size = Size(slot * 0.64f, abs(y - zeroY)),
                                    cornerRadius = CornerRadius(shapeRadius.toPx(), shapeRadius.toPx()),
                                )
                            }
                        }
                    }
                }
                // Etichette del primo e dell'ultimo mese sotto il grafico.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = lifeMonth(months.first().month, locale),
                        style = Txt.xs,
                        color = C.muted,
                    )
                    // With a single month the last label would repeat the first one, so only one
                    // is shown.
                    if (months.size > 1) {
                        Text(
                            text = lifeMonth(months.last().month, locale),
                            style = Txt.xs,
                            color = C.muted,
                        )
                    }
                }
            } else {
                Text(
                    text = missing,
                    style = Txt.sm,
                    color = C.muted,
                )
            }
            // The legend uses the same condition as the chart, so it never appears beside the
            // missing text.
            if (values.any { it != null }) {
                // Legenda della linea dello zero.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .height(1.dp)
                            .background(zeroColor),
                    )
                    Text(
                        text = lifeNumber(0.0, locale),
                        style = Txt.xs,
                        color = C.muted,
                    )
                }
            }
            Text(
                text = stringResource(R.string.mobile_lifeChooseMonth),
                style = Txt.xs,
                color = C.muted,
            )
            LazyRow(
                state = monthList,
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // Lazy list keys must be unique, so each month value may appear only once in
                // months. The key also keeps chip identity stable while the row scrolls or
                // recomposes.
                lifeMonthItems(months, selectedMonth, locale, missing, amount, selectedKey)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("life-month-detail")
                    .clip(Radii.md)
                    .background(C.raise)
                    .padding(S.md),
            ) {
                Text(
                    text = lifeMonth(selectedMonth.month, locale),
                    style = Txt.label,
                    color = C.ink,
                )
                // Spending that is NaN or infinite counts as absent and shows the missing text,
                // just like null.
                val spent = selectedMonth.spent?.takeIf { it.isFinite() }
                Text(
                    text = spent?.let { lifeNumber(it, locale) } ?: missing,
                    // il totale spesa del mese è la voce più grande del pannello, H2 blu primario
                    style = Txt.h2,
                    color = C.blueText,
                )
                // conteggi del mese (foto, clip, km, tick, note) in un'unica riga separata da "·"
                val parts = buildList {
                    // Photos and clips are always listed, even at zero. Km is listed only when
                    // present and finite, while ticks and notes are listed whenever they are not
                    // null.
                    add("${lifeNumber(selectedMonth.photos, locale)} ${stringResource(R.string.year_photosShort)}")
                    add("${lifeNumber(selectedMonth.clips, locale)} ${stringResource(R.string.year_clipsShort)}")
                    selectedMonth.km?.takeIf { it.isFinite() }?.let {
                        add("${lifeNumber(it, locale)} ${stringResource(R.string.year_km)}")
                    }
                    selectedMonth.ticks?.let { add("${lifeNumber(it, locale)} ${stringResource(R.string.year_ticksShort)}") }
                    selectedMonth.notes?.let { add("${lifeNumber(it, locale)} ${stringResource(R.string.year_notesShort)}") }
                }
                Text(
                    text = parts.joinToString(" · "),
                    style = Txt.sm,
                    color = C.muted,
                )
            }
            // riepilogo per categoria dell'anno: nome a sinistra, importo a destra
            year.money?.top?.forEach { entry ->
                val (category, _, value) = entry
                // Destructuring keeps the first and third components of each entry as name and
                // amount and ignores the second. When money or top is null, no rows are rendered.
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth(),
                ) {
                    // The weight lets the category take the remaining width, so a long name wraps
                    // instead of pushing the amount off screen. Top alignment keeps the amount
                    // level with the name's first line.
                    Text(
                        text = category,
                        modifier = Modifier.weight(1f),
                        style = Txt.sm,
                        color = C.muted,
                    )
                    Text(
                        text = lifeNumber(value, locale),
                        style = Txt.sm,
                        color = C.ink,
                    )
                }
            }
        }
    }
}

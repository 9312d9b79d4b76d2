/*
 * The expenses of a month (or of one day): the figures ExpensesSheetContent shows (totals, average
 * per day, biggest category, against the previous month, days over and under the daily budget),
 * the budget saved to the profile, and the category and store managers. Below: the small pieces
 * the money screens draw (category badges, charts, shared faces, photo marks, amounts) and the
 * money calculator of the calendar's toolbar.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * The expenses of [month], or of [day] alone when given. [budget] is the daily budget known so
 * far; a new one typed here is saved and handed to [onBudget].
 */
@Composable
fun ExpensesSheet(month: YearMonth, budget: Int, onBudget: (Int) -> Unit, onDismiss: () -> Unit, day: LocalDate? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val ym = remember(month) { mutableStateOf(month.atDay(1)) }
    val adding = remember { mutableStateOf(false) }
    val catManager = remember { mutableStateOf<CalendarApi.Category?>(null) }
    val catManagerOpen = remember { mutableStateOf(false) }
    val storeManager = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf(emptyList<CalendarApi.Expense>()) }
    val budgetText = remember { mutableStateOf(if (budget > 0) budget.toString() else "") }
    val prevTotal = remember { mutableStateOf(0.0) }
    val loading = remember { mutableStateOf(true) }
    val editing = remember { mutableStateOf<CalendarApi.Expense?>(null) }
    var dailyBudget by remember { mutableStateOf(budget) }
    var cats by remember { mutableStateOf(emptyList<CalendarApi.Category>()) }
    var reload by remember { mutableStateOf(0) }
    val version = dataVersion()
    LaunchedEffect(Unit) { CalendarApi.expenseWrites.collect { reload++ } }
    LaunchedEffect(ym.value, reload, version) {
        val m = YearMonth.from(ym.value)
        try {
            list.value = CalendarApi.expenses(ctx, m.toString())
            cats = CalendarApi.categories(ctx)
            prevTotal.value = CalendarApi.expenses(ctx, m.minusMonths(1).toString()).sumOf { it.amount }
            if (dailyBudget == 0) dailyBudget = CalendarApi.dailyBudget(ctx).also { if (it > 0 && budgetText.value.isEmpty()) budgetText.value = it.toString() }
            error.value = null
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            error.value = e.message
        }
        loading.value = false
    }
    val f = expenseFigures(list.value, day, YearMonth.from(ym.value), LocalDate.now(), dailyBudget, prevTotal.value)
    val byCat = cats.associateBy { it.id }
    val onBudgetTyped: (Double) -> Unit = { v ->
        val b = v.toInt()
        if (b != dailyBudget) scope.launch {
            runCatching { CalendarApi.setDailyBudget(ctx, b) }
                .onSuccess { dailyBudget = b; onBudget(b) }.onFailure { error.value = it.message }
        }
    }
    SheetFrame(day?.let(::prettyDay) ?: stringResource(R.string.tools_expenses), onDismiss) {
        ExpensesSheetContent(
            day, f.byCatSum, f.shown, error, ym, f.total, adding, catManager, catManagerOpen, storeManager, list,
            scope, ctx, onBudgetTyped, budgetText, f.avg, f.effDays, dailyBudget, f.biggest, f.diff, prevTotal,
            f.over, f.under, f.noSpend, f.perDay, byCat, loading, editing,
        )(this)
    }
    val done: () -> Unit = { reload++ }
    if (adding.value) ExpenseForm(day ?: pickIn(YearMonth.from(ym.value), LocalDate.now()), null, { adding.value = false }, { adding.value = false; done() })
    editing.value?.let { e -> ExpenseForm(LocalDate.parse(e.spentOn), e, { editing.value = null }, { editing.value = null; done() }) }
    if (catManagerOpen.value) CategoryManager(cats, catManager.value, { catManagerOpen.value = false; done() }, done)
    if (storeManager.value) StoreManager { storeManager.value = false }
}

/** The figures of a month's (or a day's) expenses. */
internal class ExpenseFigures(
    val shown: List<CalendarApi.Expense>,
    val total: Double,
    val byCatSum: List<Map.Entry<String, Double>>,
    val perDay: Map<String, Double>,
    val effDays: Int,
    val avg: Double,
    val biggest: Map.Entry<String, Double>?,
    val diff: Double?,
    val over: Int,
    val under: Int,
    val noSpend: Int,
)

/**
 * Figures of [list] for [month] as of [today]: the days that count are the month's days up to
 * today (all of a past month, none of a future one). A day over [budget] spent more than it; a
 * day under spent something but not more; a no-spend day spent nothing. [diff] is the change
 * against [prevTotal], the previous month's total, when it had any.
 */
internal fun expenseFigures(
    list: List<CalendarApi.Expense>, day: LocalDate?, month: YearMonth, today: LocalDate, budget: Int, prevTotal: Double,
): ExpenseFigures {
    val shown = if (day == null) list else list.filter { it.spentOn == day.toString() }
    val total = shown.sumOf { it.amount }
    val byCatSum = shown.groupBy { it.categoryId.orEmpty() }.mapValues { (_, e) -> e.sumOf { it.amount } }
        .entries.sortedByDescending { it.value }
    val perDay = shown.groupBy { it.spentOn }.mapValues { (_, e) -> e.sumOf { it.amount } }
    val effDays = when {
        month.isBefore(YearMonth.from(today)) -> month.lengthOfMonth()
        month == YearMonth.from(today) -> today.dayOfMonth
        else -> 0
    }
    val days = (1..effDays).map { perDay[month.atDay(it).toString()] ?: 0.0 }
    return ExpenseFigures(
        shown, total, byCatSum, perDay, effDays,
        if (effDays > 0) total / effDays else 0.0,
        byCatSum.firstOrNull(),
        if (prevTotal > 0) total - prevTotal else null,
        if (budget > 0) days.count { it > budget } else 0,
        if (budget > 0) days.count { it > 0 && it <= budget } else 0,
        days.count { it == 0.0 },
    )
}

/** The expense categories: rename, change the icon, remove with a confirm, add. */
@Composable
fun CategoryManager(cats: List<CalendarApi.Category>, focus: CalendarApi.Category?, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf(cats) }
    var error by remember { mutableStateOf<String?>(null) }
    var editingId by remember { mutableStateOf(focus?.id) }
    var name by remember { mutableStateOf(focus?.name.orEmpty()) }
    var icon by remember { mutableStateOf(focus?.icon.orEmpty()) }
    var removing by remember { mutableStateOf<CalendarApi.Category?>(null) }
    var adding by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) { if (reload > 0) runCatching { CalendarApi.categories(ctx) }.onSuccess { list = it }.onFailure { if (it !is kotlinx.coroutines.CancellationException) error = it.message } }
    val changed: () -> Unit = { reload++; onChanged() }
    SheetFrame(stringResource(R.string.mobile_moneyCategories), onDismiss) {
        CategoryManagerContent(
            changed, error, { error = it }, list, editingId, { editingId = it }, name, { name = it }, icon, { icon = it },
            { removing = it }, { adding = it }, scope, ctx,
        )
    }
    removing?.let { c ->
        ConfirmDialog(stringResource(R.string.mobile_remove) + "?", "${c.icon} ${c.name}", { removing = null }) {
            removing = null
            scope.launch { runCatching { CalendarApi.deleteCategory(ctx, c.id) }.onSuccess { changed() }.onFailure { error = it.message } }
        }
    }
    if (adding) {
        val newName = remember { mutableStateOf("") }
        val newIcon = remember { mutableStateOf("") }
        val newError = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.mobile_moneyNewCategory)) },
            text = { CategoryDialogFields(newError, newIcon, newName) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runCatching { CalendarApi.addCategory(ctx, newName.value.trim(), newIcon.value) }
                            .onSuccess { adding = false; changed() }.onFailure { newError.value = it.message }
                    }
                }, enabled = newName.value.isNotBlank()) { Text(stringResource(R.string.common_add)) }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = C.surface,
        )
    }
}

/** The stores I keep: add, search, remove with a confirm. */
@Composable
fun StoreManager(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val stores = remember { mutableStateOf<List<CalendarApi.Store>?>(null) }
    val q = remember { mutableStateOf("") }
    val removing = remember { mutableStateOf<CalendarApi.Store?>(null) }
    LaunchedEffect(Unit) {
        runCatching { CalendarApi.storeList(ctx) }.onSuccess { stores.value = it }.onFailure { error.value = it.message }
    }
    SheetFrame(stringResource(R.string.mobile_moneyStores), onDismiss) {
        StoreManagerContent(error, scope, ctx, name, stores, q, removing)
    }
    removing.value?.let { s ->
        ConfirmDialog(stringResource(R.string.mobile_remove) + "?", s.name, { removing.value = null }) {
            removing.value = null
            scope.launch {
                runCatching { CalendarApi.deleteStore(ctx, s.id) }
                    .onSuccess { stores.value = stores.value.orEmpty() - s }.onFailure { error.value = it.message }
            }
        }
    }
}

// ── Small money pieces ────────────────────────────────────────────────

/** Colours of chart slices, by position. */
val CHART_COLORS = listOf(
    Color(0xFF3B82F6), Color(0xFFF59E0B), Color(0xFF10B981), Color(0xFFEF4444), Color(0xFF8B5CF6),
    Color(0xFF14B8A6), Color(0xFFEC4899),
)

/** A category's own colour; muted for none. */
@Composable
fun catColor(cat: CalendarApi.Category?): Color = cat?.let { hex(it.color) } ?: C.muted

/** A category's icon on a disc of its colour. */
@Composable
fun CatBadge(cat: CalendarApi.Category?, size: Dp = 36.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(catColor(cat).copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
        if (cat != null) Text(cat.icon, style = Txt.sm) else MonoIcon(Mono.expense)
    }
}

/** The faces of the people an expense is shared with, overlapping. */
@Composable
fun SharedFaces(faces: List<CalendarApi.Face>, size: Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(-size / 3)) {
        faces.take(4).forEach { f ->
            Box(Modifier.size(size).clip(CircleShape).background(C.blue), contentAlignment = Alignment.Center) {
                if (f.avatarUrl != null) RemoteThumb(f.avatarUrl, Modifier.size(size))
                else Text(f.name.take(1).uppercase(), style = Txt.xs, color = C.onBlue)
            }
        }
    }
}

/** Who an expense is shared with, "Ann, Bo"; null when it is mine alone. */
fun sharedLabel(e: CalendarApi.Expense): String? = e.sharedWith.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.name }

/** A camera mark with the count when the expense has photos. */
@Composable
fun ExpensePhotoMark(e: CalendarApi.Expense, size: Dp = 20.dp) {
    if (e.photos.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Ink.camera, null, Modifier.size(size * 0.8f), tint = C.iconTone)
        if (e.photos.size > 1) Text("${e.photos.size}", style = Txt.xs, color = C.muted)
    }
}

/** A figure row: icon, label and value, the value in [accent]. */
@Composable
fun StatRow(icon: ImageVector, label: String, value: String, accent: Color = C.ink) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Icon(icon, null, Modifier.size(16.dp), tint = C.muted)
        Text(label, Modifier.weight(1f), style = Txt.sm, color = C.muted)
        Text(value, style = Txt.sm, color = accent, fontWeight = FontWeight.SemiBold)
    }
}

/** One bar per day of [ym]'s month, red above the daily [budget], with the budget as a line. */
@Composable
fun SpendByDayChart(perDay: Map<String, Double>, budget: Int, ym: LocalDate) {
    val month = YearMonth.from(ym)
    val values = (1..month.lengthOfMonth()).map { perDay[month.atDay(it).toString()] ?: 0.0 }
    val top = maxOf(values.maxOrNull() ?: 0.0, budget.toDouble(), 1.0)
    val ok = C.ok
    val red = C.redText
    val rule = C.border
    Canvas(Modifier.fillMaxWidth().height(96.dp).padding(S.sm)) {
        val w = size.width / values.size
        values.forEachIndexed { i, v ->
            val h = (v / top * size.height).toFloat()
            drawRect(if (budget > 0 && v > budget) red else ok, Offset(i * w + w * 0.15f, size.height - h), Size(w * 0.7f, h))
        }
        if (budget > 0) {
            val y = (size.height - budget / top * size.height).toFloat()
            drawLine(rule, Offset(0f, y), Offset(size.width, y), 2f)
        }
    }
}

/** A ring of coloured slices in proportion to their amounts. */
@Composable
fun Ring(slices: List<Pair<Color, Double>>, modifier: Modifier = Modifier) {
    val sum = slices.sumOf { it.second }.takeIf { it > 0 } ?: return
    Canvas(modifier) {
        val stroke = size.minDimension / 7
        var start = -90f
        slices.forEach { (c, v) ->
            val sweep = (v / sum * 360).toFloat()
            drawArc(c, start, sweep, false, Offset(stroke / 2, stroke / 2), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke))
            start += sweep
        }
    }
}

/** The categories' shares as a donut, [total] in its middle. */
@Composable
fun CategoryDonutChart(byCategory: List<Map.Entry<String, Double>>, total: Double, totalLabel: String) {
    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
        Ring(byCategory.mapIndexed { i, e -> CHART_COLORS[i % CHART_COLORS.size] to e.value }, Modifier.size(120.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(totalLabel, style = Txt.xs, color = C.muted)
            Text(baht(total), style = Txt.sm, color = C.ink, fontWeight = FontWeight.Bold)
        }
    }
}

/** A figure: its label, value and a line under it, the value in [color]. */
@Composable
fun Figure(label: String, value: String, sub: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.padding(S.sm)) {
        Text(label, style = Txt.xs, color = C.muted)
        Text(value, style = Txt.h3, color = color, fontWeight = FontWeight.Bold)
        Text(sub, style = Txt.xs, color = C.muted)
    }
}

/** An amount in baht, whole: "฿1,235". */
fun baht(d: Double): String = money(d)

/** An amount in satang (hundredths) as baht: 123450 gives "฿1,235". */
fun baht(minor: Long): String = money(minor / 100.0)

@JvmName("bahtOf")
fun Double.baht(): String = money(this)

/** The toolbar's money calculator. */
@Composable
fun MoneyCalculatorButton(onClick: () -> Unit) {
    HeaderIconBtn(Ph.calculator, onClick, contentDescription = stringResource(R.string.mobile_calCalculator))
}

/** Sums typed with + − × ÷ ("120+35*2"), the result in baht. */
@Composable
fun MoneyCalculator(onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val result = calculate(text)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.mobile_calCalculator)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                OutlinedTextField(text, { text = it.take(120) }, Modifier.fillMaxWidth(), singleLine = true, textStyle = Txt.mono, colors = fieldColors())
                Text(result?.let { expenseMoney(it) } ?: "—", Modifier.fillMaxWidth(), style = Txt.h2, color = C.ink, textAlign = TextAlign.End)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        containerColor = C.surface,
    )
}

/** The value of a sum with + - * / (× ÷ too), products first; null when it doesn't read. */
internal fun calculate(text: String): Double? {
    val s = text.replace('×', '*').replace('÷', '/').replace('−', '-').replace(",", "").filterNot { it.isWhitespace() }
    if (s.isEmpty()) return null
    val terms = Regex("([+-]?)([^+-]+)").findAll(s).toList()
    if (terms.joinToString("") { it.value } != s) return null
    return runCatching {
        terms.sumOf { t ->
            val factors = Regex("([*/]?)([0-9.]+)").findAll(t.groupValues[2]).toList()
            require(factors.joinToString("") { it.value } == t.groupValues[2])
            val v = factors.fold(1.0) { acc, f ->
                val x = f.groupValues[2].toDouble()
                if (f.groupValues[1] == "/") acc / x else acc * x
            }
            if (t.groupValues[1] == "-") -v else v
        }
    }.getOrNull()?.takeIf { it.isFinite() }
}

/** Figure cells in rows of two. */
@Composable
fun FigureGrid(cells: List<@Composable () -> Unit>) {
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        cells.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                row.forEach { cell -> Box(Modifier.weight(1f)) { cell() } }
                if (row.size == 1) Box(Modifier.weight(1f)) {}
            }
        }
    }
}

/** One figure cell: its label, value and an optional line under it. */
@Composable
fun FigureCell(label: String, value: String, sub: String? = null, color: Color = C.ink) {
    Column(Modifier.fillMaxWidth().background(C.surface, Radii.md).padding(S.sm)) {
        Text(label, style = Txt.xs, color = C.muted, maxLines = 1)
        Text(value, style = Txt.body, color = color, fontWeight = FontWeight.Bold, maxLines = 1)
        if (sub != null) Text(sub, style = Txt.xs, color = C.muted, maxLines = 1)
    }
}

/** The settings the money screens keep; [dayBudget] is the daily budget in baht. */
data class AppSettings(val dayBudget: Int)

/** Saves the money screens' settings to the account's profile. */
class SettingsRepository(private val context: android.content.Context) {
    suspend fun save(s: AppSettings) = CalendarApi.setDailyBudget(context, s.dayBudget)
}

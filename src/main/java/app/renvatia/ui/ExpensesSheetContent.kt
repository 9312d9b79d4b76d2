/*
 * Builds the body of the expenses sheet: a daily-budget input with a save button, then a grid of
 * summary figures for the selected period. Every figure is computed by the caller and passed in,
 * and the content only writes the budget text and the error flag. Saving parses the typed text,
 * stores it through SettingsRepository inside the given coroutine scope, then updates the error
 * flag and reports the new budget through onBudget. The result is a ColumnScope lambda, so the
 * caller places it inside its own column.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ─── Expenses section ───
   Daily budget setter plus the look-back figures for the selected period. */
internal fun expensesSheetContent(
    scope: CoroutineScope,
    context: Context,
    onBudget: (Int) -> Unit,
    budgetText: MutableState<String>,
    error: MutableState<Boolean>,
    total: Double,
    list: MutableState<List<Pair<String, Double>>>,
    avg: Double,
    effDays: Int,
    budget: Int,
    biggest: Map.Entry<String, Double>,
    diff: Double?,
    prevTotal: MutableState<Double>,
    over: Int,
    under: Int,
    noSpend: Int,
): @Composable ColumnScope.() -> Unit =
    {
        Column(
            Modifier
                .padding(horizontal = S.md)
                .padding(bottom = S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Budget setter
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the label all the row width left over after the fixed 120 dp
                // field.
                Text(
                    stringResource(R.string.calendar_budgetADay),
                    style = Txt.sm,
                    color = C.muted,
                    modifier = Modifier.weight(1f),
                )
                // Filtering before truncating means a paste like "12a345678" becomes "1234567".
                // Seven digits always fit in an Int, so the later parse can only fall back on
                // empty text.
                OutlinedTextField(
                    value = budgetText.value,
                    // Digits only, at most 7 of them
                    onValueChange = { new -> budgetText.value = new.filter { it.isDigit() }.take(7) },
                    singleLine = true,
                    textStyle = Txt.mono,
                    prefix = { Text("$", style = Txt.mono, color = C.muted) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors(),
                    modifier = Modifier.width(120.dp),
                )
                // The click lambda is remembered per scope, context and onBudget. It reads
                // budgetText when clicked, so typing does not recreate it.
                TextButton(onClick = remember(scope, context, onBudget) {{
                    // Empty text parses to null and is saved as a budget of 0.
                    val b = budgetText.value.toIntOrNull() ?: 0
                    // The save runs in the caller's scope, so the click handler returns
                    // immediately.
                    scope.launch {
                        // Any exception thrown while saving is caught here and sets the error
                        // flag.
                        runCatching {
                            SettingsRepository(context).save(AppSettings(dayBudget = b))
                            error.value = false  // wkatoa success tu ndipo banner inafutwa
                            // The callback runs only after the save has returned without throwing,
                            // so the caller never hears about a budget that failed to persist.
                            onBudget(b)
                        }.onFailure { error.value = true }
                    }
                }}) {
                    Text(stringResource(R.string.common_save), color = C.primary, style = Txt.xs)
                }
            }

            // Both colours are read once so every cell uses the same red and green. The total
            // cell's sub line shows how many entries are in the list.
            val red = C.redText
            val green = C.green
            // Cells are passed in display order, each as its own composable lambda. The average
            // turns red only when strictly above the budget, so an average of 50 against a budget
            // of 50 stays green.
            FigureGrid(
                listOf<@Composable () -> Unit>(
                    { FigureCell(stringResource(R.string.calendar_totalSpent), money(total),
                        sub = "${list.value.size}",
                        color = red) },
                    { FigureCell(stringResource(R.string.calendar_avgPerDay), "${money(avg)} / ${effDays}d",
                        sub = stringResource(R.string.calendar_budgetSlashDay, money(budget.toDouble())),
                        color = if (avg > budget) red else green) },
                    { FigureCell(stringResource(R.string.calendar_biggestCategory), biggest.key,
                        sub = money(biggest.value),
                        color = C.ink4) },
                    { FigureCell(stringResource(R.string.calendar_vsLastPeriod),
                        diff?.let { "${if (it >= 0) "+" else ""}${it.toInt()}%" } ?: "—",
                        sub = if (prevTotal.value == 0.0) null
                              else stringResource(R.string.calendar_prevTotal, money(prevTotal.value)),
                        color = when {
                            // A null diff shows "—" in the neutral colour. The shown percentage is
                            // truncated toward zero, so 12.7 reads "+12%".
                            diff == null -> C.ink4
                            // More spending than the previous period is red.
                            diff > 0 -> red
                            // Colour follows the raw value, not the truncated text. A diff of -0.4
                            // displays "0%" but is green, while exactly 0.0 shows "+0%" in the
                            // neutral colour.
                            diff < 0 -> green
                            else -> C.ink4
                        }) },
                    { FigureCell(stringResource(R.string.calendar_overBudget), "$over d",
                        color = red) },
                    { FigureCell(stringResource(R.string.calendar_underBudget), "$under d",
                        color = green) },
                    { FigureCell(
                        stringResource(
                            R.string.calendar_noSpendDays,
                            app.renvatia.core.format.PluralRules.calendarBudget(noSpend)),
                        "$noSpend d",
                        color = C.ink4) },
                    { FigureCell(
                        stringResource(R.string.calendar_expenses), "${list.value.size}", sub = stringResource(R.string.calendar_events), color = C.ink4,
                    ) },
                ),
            )
        }
    }

/*
 * Renders the expenses sheet body for either a whole month or a single day, using figures the
 * caller has already computed. The class stores those figures together with MutableState handles,
 * and invoke binds the handles as delegated locals, so taps and text edits write straight back
 * into state the caller owns: the month, the add and edit flags, the category and store managers,
 * the budget text and the error. Content runs top to bottom: an error banner, the header actions,
 * the month-only analysis cards and charts, and then the expense list grouped by day. Budget edits
 * reach the caller only through onBudget, and a failure there is written into the error state.
 */
/**
 * Plain values such as total, avg, over and perDay are fixed when this instance is built, so
 * changing ym only updates them once the caller rebuilds the instance; the delegate fields are the
 * only channel back to the caller.
 */
internal class ExpensesSheetContent(
    private val day: LocalDate?,
    private val byCatSum: List<Map.Entry<String, Double>>,
    private val shown: List<CalendarApi.Expense>,
    private val errorDelegate: MutableState<String?>,
    private val ymDelegate: MutableState<LocalDate>,
    private val total: Double,
    private val addingDelegate: MutableState<Boolean>,
    private val catManagerDelegate: MutableState<CalendarApi.Category?>,
    private val catManagerOpenDelegate: MutableState<Boolean>,
    private val storeManagerDelegate: MutableState<Boolean>,
    private val listDelegate: MutableState<List<CalendarApi.Expense>>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onBudget: (Double) -> Unit,
    private val budgetTextDelegate: MutableState<String>,
    private val avg: Double,
    private val effDays: Int,
    private val budget: Int,
    private val biggest: Map.Entry<String, Double>?,
    private val diff: Double?,
    private val prevTotalDelegate: MutableState<Double>,
    private val over: Int,
    private val under: Int,
    private val noSpend: Int,
    private val perDay: Map<String, Double>,
    private val byCat: Map<String, CalendarApi.Category>,
    private val loadingDelegate: MutableState<Boolean>,
    private val editingDelegate: MutableState<CalendarApi.Expense?>
) {
    // Body of the expenses sheet; columnScope is the receiver of the surrounding sheet frame.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
      // Each `by` local reads and writes the caller's MutableState, so an assignment in a click
      // handler is seen by every reader of that state and triggers recomposition.
      var addingExpense by addingDelegate
      var catManager by catManagerDelegate
      var catManagerOpen by catManagerOpenDelegate
      var editing by editingDelegate
      val expenses by listDelegate
      val loading by loadingDelegate
      var ym by ymDelegate
      var budgetText by budgetTextDelegate
      var error by errorDelegate
      var storeManager by storeManagerDelegate
      // ── Header ───────────────────────────────────────────────────────────
      error?.let { Banner(it, BannerTone.Danger) }
      // A null day means the month view with navigation and manager buttons; a set day shows only
      // the add button and skips the whole breakdown below.
      if (day == null) {
        // Month navigation with the month total, then add / categories / stores actions.
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(S.sm),
        ) {
          // Shifting ym by one month, for example from March to February, changes only the
          // caller's state; the totals shown here follow once the caller recomputes them.
          Chip("‹", false) { ym = ym.minusMonths(1) }
          Column(modifier = Modifier.weight(1f)) {
            Text(
              monthName(ym),
              style = Txt.body,
              fontWeight = FontWeight.SemiBold,
              color = C.ink,
            )
            Text(baht(total), style = Txt.h3, fontWeight = FontWeight.Bold, color = C.redText)
          }
          Chip("›", false) { ym = ym.plusMonths(1) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
          Box(modifier = Modifier.weight(1f)) {
            PrimaryButton(
              stringResource(R.string.calendar_addExpense),
              onClick = { addingExpense = true },
              modifier = Modifier.fillMaxWidth(),
            )
          }
          // catManager is cleared before opening, so the manager opens with no category set,
          // unlike the legend and chip taps, which pass a category.
          SecondaryButton(
            stringResource(R.string.mobile_moneyCategories),
            onClick = {
              catManager = null
              catManagerOpen = true
            },
          )
          SecondaryButton(
            stringResource(R.string.mobile_moneyStores),
            onClick = { storeManager = true },
          )
        }
      } else {
        PrimaryButton(
          stringResource(R.string.calendar_addExpense),
          onClick = { addingExpense = true },
          modifier = Modifier.fillMaxWidth(),
        )
      }

      // ── Spending breakdown: analysis, spend-by-day, category share, category chips ──
      if (day == null && expenses.isNotEmpty()) {
        SectionCard(
          title = stringResource(R.string.mobile_moneyAnalysis),
          collapsible = true,
        ) {
          Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.sm)) {
            StatRow(Icons.Default.CalendarMonth, stringResource(R.string.calendar_avgPerDay), baht(avg))
            // A null diff hides the row; a zero or negative diff is tinted C.ok and a positive one
            // C.flag.
            diff?.let {
              StatRow(
                Icons.Default.Equalizer, stringResource(R.string.calendar_lastMonth), baht(it),
                accent = if (it <= 0) C.ok else C.flag,
              )
            }
            // If biggest is null the value falls back to a dash.
            StatRow(
              Icons.Default.Analytics,
              stringResource(R.string.calendar_mostSpent),
              biggest?.let { baht(it.value) } ?: "—",
              accent = C.ink.copy(alpha = .75f),
            )
            // With budget 0 or below the budget row and bar are skipped, which also keeps the
            // division on the next line away from zero.
            if (budget > 0) {
              // For example, total 9000 against budget 10000 gives pct 0.9, which is above 0.8 and
              // so uses C.flag; total 12000 gives 1.2, so over is true and the row is red.
              val pct = total / budget
              // This local over shadows the over field only inside this if block; the tally and
              // bar further down read the field.
              val over = pct > 1
              Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
                StatRow(
                  Icons.Default.Flag, stringResource(R.string.calendar_budget),
                  "${baht(total)} / ${baht(budget.toDouble())}",
                  accent = when { over -> C.redText; pct > .8 -> C.flag; else -> C.ok },
                )
                // The progress is capped at 1.0, so any spending past the budget shows as a full
                // bar, with the overrun shown only by colour.
                LinearProgressIndicator(
                  progress = { minOf(pct, 1.0).toFloat() },
                  modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                  color = when { over -> C.redText; pct > .8 -> C.flag; else -> C.ok },
                  trackColor = C.surfaceHigh,
                )
              }
            }
            // Budget input; each parsable value is passed to onBudget.
            LaunchedEffect(budgetText) {
              // The effect re-runs on every change to budgetText, including the first composition.
              // Text that is not a number, such as an empty field or "12a", returns early and
              // leaves error untouched.
              val v = budgetText.toDoubleOrNull() ?: return@LaunchedEffect
              // A throw from onBudget puts its message into error; a normal return clears any
              // earlier error.
              val ok = runCatching { onBudget(v) }.onFailure { error = it.message }
              ok.onSuccess { error = null }
            }
            OutlinedTextField(
              value = budgetText,
              onValueChange = { budgetText = it.take(10) },
              label = { Text(stringResource(R.string.calendar_setBudget) + " (฿)") },
              singleLine = true,
              keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number),
              modifier = Modifier.fillMaxWidth().padding(horizontal = S.xs),
            )
            HorizontalDivider(color = C.border, modifier = Modifier.padding(vertical = S.xs))
            val tally = listOf(
              stringResource(R.string.calendar_overCount) to over,
              stringResource(R.string.calendar_underCount) to under,
              stringResource(R.string.calendar_noSpendDay) to noSpend,
            )
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.lg),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Icon(Icons.Default.Insights, null, modifier = Modifier.size(16.dp), tint = C.muted)
              tally.forEach { (label, count) ->
                Text("$label: $count", style = Txt.sm, color = C.ink.copy(alpha = .8f))
              }
            }
            if (over + under > 0) {
              // pct is the share of over days among days that are either over or under; for
              // example, over 3 and under 9 gives 0.25.
              val pct = if (over + under == 0) 0f else over.toFloat() / (over + under).toFloat()
              Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(6.dp).clip(
                  androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                ).background(C.surfaceHigh),
              ) {
                // Both weights are floored at 0.08, so a side stays visible even when its count is
                // zero; with over 1 and under 19, pct 0.05 becomes 0.08 against 0.95.
                Box(
                  modifier = Modifier.weight(pct.coerceAtLeast(.08f)).fillMaxHeight().background(C.redText),
                )
                Box(
                  modifier = Modifier.weight((1f - pct).coerceAtLeast(.08f)).fillMaxHeight().background(C.ok),
                )
              }
              Text(
                stringResource(R.string.calendar_overUnderHint),
                style = Txt.sm,
                color = C.muted,
                modifier = Modifier.padding(top = 2.dp),
              )
            }
          }
        }
        SectionCard(
          title = stringResource(R.string.calendar_spentEachDay),
          icon = { MonoIcon(Mono.expense) },
          collapsible = true,
        ) {
          // The chart receives ym to lay out the month and budget for its reference level.
          SpendByDayChart(perDay, budget, ym)
        }
        if (byCatSum.isNotEmpty()) {
          SectionCard(
            title = stringResource(R.string.mobile_moneyShare),
            collapsible = true,
          ) {
            // Donut chart with the category legend beside it; a legend row opens that category.
            Row(
              modifier = Modifier.fillMaxWidth().padding(S.sm),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.md),
            ) {
              CategoryDonutChart(
                byCategory = byCatSum,
                total = total,
                totalLabel = stringResource(R.string.mobile_moneyTotalAll),
              )
              Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.xs),
              ) {
                byCatSum.forEachIndexed { i, (catId, sum) ->
                  val cat = byCat[catId]
                  // When total is zero or below the share is 0, which avoids dividing by zero; sum
                  // 250 of total 1000 gives 0.25 and shows as "25%".
                  val pct = if (total <= 0) 0f else (sum / total).toFloat()
                  Row(
                    modifier = Modifier.clickable(enabled = cat != null) {
                      catManager = cat
                      catManagerOpen = true
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.xs),
                  ) {
                    // Colours are picked by position and cycle through CHART_COLORS, so with 5
                    // colours the sixth category reuses the first colour.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(CHART_COLORS[i % CHART_COLORS.size]))
                    Text(
                      cat?.name ?: catId, style = Txt.sm, fontWeight = FontWeight.Medium,
                    )
                    Text("${"%.0f".format(pct * 100)}%", style = Txt.xs, color = C.muted)
                    Text(
                      baht(sum),
                      modifier = Modifier.weight(1f),
                      textAlign = TextAlign.End,
                      style = Txt.sm,
                      fontWeight = FontWeight.SemiBold,
                    )
                  }
                }
              }
            }
          }
        }
        // Scrollable category chips; tapping a known category opens its manager.
        Row(
          modifier = Modifier.horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
          // The chips follow the same order as byCatSum, with a dash as the name and the default
          // icon when the category is unknown.
          byCatSum.forEach { (catId, sum) ->
            val cat = byCat[catId]
            Row(
              modifier = Modifier
                .background(C.surface)
                .border(1.dp, C.border)
                .clickable(enabled = cat != null) {
                  catManager = cat
                  catManagerOpen = true
                }
                .padding(horizontal = S.sm, vertical = 6.dp),
              horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // A category with its own icon text shows that text; otherwise, including when cat
              // is null, the generic expense icon is drawn.
              cat?.icon?.let { Text(it, style = Txt.sm) } ?: MonoIcon(Mono.expense)
              Text(cat?.name ?: "—", color = C.muted, style = Txt.xs)
              Text(baht(sum), color = catColor(cat), fontWeight = FontWeight.Bold, style = Txt.xs)
            }
          }
        }
      }

      // ── List ─────────────────────────────────────────────────────────────
      when {
        // loading is checked first, so the spinner replaces both the empty message and any stale
        // list while data is fetched.
        loading -> Box(
          modifier = Modifier.fillMaxWidth().padding(S.xl),
          contentAlignment = Alignment.Center,
        ) {
          GameLoading()
        }
        shown.isEmpty() -> Text(
          stringResource(R.string.mobile_moneyNoneMonth),
          modifier = Modifier.fillMaxWidth().padding(S.xl),
          color = C.muted,
          textAlign = TextAlign.Center,
          style = Txt.sm,
        )
        else -> {
          // Days newest first, each with its total and its expenses.
          shown.groupBy { it.spentOn }.toSortedMap(compareByDescending { it }).forEach { (d, items) ->
            val daySum = items.sumOf { it.amount }
            Row(
              modifier = Modifier.fillMaxWidth().padding(top = S.sm),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // A spentOn that LocalDate cannot parse is shown as the raw string instead of
              // failing the whole list.
              Text(
                runCatching { shortDay(LocalDate.parse(d)) }.getOrDefault(d),
                modifier = Modifier.weight(1f),
                color = C.textMid,
                fontWeight = FontWeight.SemiBold,
                style = Txt.sm,
              )
              Text(
                baht(daySum),
                color = if (budget > 0 && daySum > budget) C.redText else C.textMid,
                fontWeight = FontWeight.SemiBold,
                style = Txt.sm,
              )
            }
            items.forEach { e ->
              val cat = byCat[e.categoryId]
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .background(C.surface)
                  .border(1.dp, C.border)
                  .clickable { editing = e }
                  .padding(horizontal = S.sm, vertical = S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                CatBadge(cat)
                Column(modifier = Modifier.weight(1f)) {
                  // A non-blank note wins, then the category name, then a dash; a note of only
                  // spaces counts as blank.
                  Text(
                    e.note?.takeIf { !it.isBlank() } ?: cat?.name ?: "—",
                    color = C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.sm,
                  )
                  // The pending label is included only when CalendarApi.waitingToSend reports the
                  // expense as not yet sent; otherwise it is null and dropped by listOfNotNull.
                  val pending = stringResource(R.string.mobile_outboxPending)
                    .takeIf { CalendarApi.waitingToSend(e) }
                  val store = e.store?.takeIf { !it.isBlank() }
                  Text(
                    listOfNotNull(pending, cat?.name, store).joinToString(" · "),
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs,
                  )
                  if (e.sharedWith.isNotEmpty()) {
                    Row(
                      horizontalArrangement = Arrangement.spacedBy(4.dp),
                      verticalAlignment = Alignment.CenterVertically,
                    ) {
                      SharedFaces(e.sharedWith, 18.dp)
                      // A null label from sharedLabel shows as empty text, so the row keeps the
                      // faces alone.
                      Text(sharedLabel(e) ?: "", color = C.muted, maxLines = 1, style = Txt.xs)
                    }
                  }
                }
                ExpensePhotoMark(e)
                Text(baht(e.amount), color = C.redText, fontWeight = FontWeight.Bold, style = Txt.sm)
              }
            }
          }
        }
      }
    }
}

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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors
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
                listOf(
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

/*
 * Shows a column of yearly facts built from optional parts of LifeApi.Year: a checklist summary,
 * four counts from kept, and the longest GPS day. Each block appears only when its part is
 * non-null, so a year lacking all three renders an empty padded column. Every shown fact formats
 * numbers or dates with the locale, which must then be non-null.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import java.util.Locale

internal class LifeYearFactsSection(
    private val year: LifeApi.Year,
    private val locale: Locale?,
) {
    /** Formats a count in the given locale. */
    private fun number(locale: Locale?, i: Int): String = lifeNumber(i, checkNotNull(locale))

    @Composable
    operator fun ColumnScope.invoke() {
        // The two padding calls chain, insetting the sides and bottom while leaving the top flush.
        Column(
            modifier = Modifier
                .padding(horizontal = S.md, vertical = 0.dp)
                .padding(bottom = S.md),
            verticalArrangement = Arrangement.spacedBy(S.md),
        ) {
            // The headline is the perfect count; the detail line fills in days, ticks and streak.
            year.checklist?.let {
                LifeFact(
                    stringResource(R.string.year_checklistTitle),
                    number(locale, it.perfect),
                    stringResource(
                        R.string.year_checklistFact,
                        number(locale, it.days),
                        number(locale, it.ticks),
                        number(locale, it.streak),
                    ),
                )
            }
            // All four facts appear together whenever kept is present, including when their counts
            // are zero.
            year.kept?.let { kept ->
                LifeFact(
                    stringResource(R.string.year_billsTitle),
                    number(locale, kept.billsPaid),
                    stringResource(R.string.year_billsFact, number(locale, kept.billsPaid)),
                )
                LifeFact(
                    stringResource(R.string.year_tradesTitle),
                    number(locale, kept.trades),
                    stringResource(R.string.year_tradesFact, number(locale, kept.bought), number(locale, kept.sold)),
                )
                LifeFact(
                    stringResource(R.string.year_plansTitle),
                    number(locale, kept.plansDone),
                    stringResource(R.string.year_plansFact, number(locale, kept.plansDue)),
                )
                LifeFact(
                    stringResource(R.string.year_notesTitle),
                    number(locale, kept.notes),
                    stringResource(R.string.year_notesFact, number(locale, kept.notes)),
                )
            }
            year.gps?.longestDay?.let { (day, km) ->
                LifeFact(
                    stringResource(R.string.year_longestTitle),
                    "${lifeNumber(km.toDouble(), checkNotNull(locale))} ${stringResource(R.string.year_km)}",
                    lifeDate(day, checkNotNull(locale)),
                )
            }
        }
    }
}

/*
 * Two chips read and write one caller-owned MutableState, so exactly one chip is selected at a
 * time. A tap updates that state first, which recomposes both chips at once. The same value is
 * then written to the given SharedPreferences.
 */
package app.renvatia.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

// Male/Female selector of the gym stats page; the choice is also saved under "female" in prefs.
@Composable
internal fun GymStatsChips(
    prefs: SharedPreferences,
    female: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
    ) {
        val male = stringResource(R.string.mobile_gymMale)
        // The male chip's selection is the negation of the shared flag, so the two chips can never
        // be selected together.
        val maleSelected = !female.value
        // The click lambda is cached and keyed only on prefs, so recompositions reuse the same
        // instance while prefs stays the same.
        val maleOnClick = remember(prefs) {
            {
                female.value = false
                // apply() writes to storage asynchronously, so the UI does not wait on the save.
                prefs.edit().putBoolean("female", false).apply()
                Unit
            }
        }
        Chip(male, maleSelected, maleOnClick)

        val fem = stringResource(R.string.mobile_gymFemale)
        val femaleSelected = female.value
        val femaleOnClick = remember(prefs) {
            {
                female.value = true
                prefs.edit().putBoolean("female", true).apply()
                Unit
            }
        }
        Chip(fem, femaleSelected, femaleOnClick)
    }
}

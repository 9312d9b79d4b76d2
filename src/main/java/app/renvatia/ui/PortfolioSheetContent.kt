/*
 * Builds a portfolio-creation form whose fields all read from and write to caller-owned
 * MutableState holders, so the caller keeps the form's values. A name field, a symbol and currency
 * row, kind chips and a note field feed those states, and the save button hands the same holders
 * to savePortfolio in a coroutine on the caller's scope.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it must be called inside a Column, which stacks its children
 * vertically.
 */
@Composable
internal fun ColumnScope.PortfolioSheetContent(
    scope: CoroutineScope,
    context: Context,
    nameState: MutableState<String>,
    symbolState: MutableState<String>,
    currencyState: MutableState<String>,
    kindState: MutableState<String>,
    noteState: MutableState<String>,
    addingState: MutableState<Boolean>,
    reloadState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Field(nameState.value, { nameState.value = it }, stringResource(R.string.mobile_thName))
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // The symbol is upper-cased on each edit with no length cap, and weights 2f and 1f give it
        // two-thirds of the row.
        Field(symbolState.value, { symbolState.value = it.uppercase() }, stringResource(R.string.mobile_thSymbol), Modifier.weight(2f))
        // Currency codes are limited to three upper-case letters
        Field(currencyState.value, { currencyState.value = it.uppercase().take(3) }, "CCY", Modifier.weight(1f))
    }
    // The chosen kind is stored as the raw lowercase string, and the bar scrolls sideways when the
    // six chips are wider than the screen.
    ChipBar(listOf("stock", "fund", "crypto", "gold", "deposit", "other"), kindState.value, { kindState.value = it }, Modifier.horizontalScroll(rememberScrollState()))
    Field(noteState.value, { noteState.value = it }, stringResource(R.string.mobile_thNotes))
    val saveText = stringResource(R.string.common_save)
    // Because input is capped at three characters, length 3 means the field is full: "US" keeps
    // save disabled, while "USD" with a non-blank name enables it.
    val canSave = nameState.value.isNotBlank() && currencyState.value.length == 3
    // Each tap launches a new coroutine, and the state holders are passed in rather than their
    // values.
    PrimaryButton(saveText, { scope.launch { savePortfolio(context, nameState, kindState, symbolState, currencyState, noteState, addingState, reloadState, errorState) } }, enabled = canSave)
}

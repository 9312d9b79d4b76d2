/*
 * Builds a search panel from three caller-owned states. The query field writes its text back, cut
 * to 80 characters, and the error flag shows a danger banner. The result rows are passed to
 * PlannerSearchContent.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone

@Composable
internal fun ColumnScope.PlannerSearchForm(
    onDismiss: () -> Unit,
    open: (String, String, Boolean) -> Unit,
    queryState: MutableState<String>,
    errorState: MutableState<Boolean>,
    rowsState: MutableState<List<SharedPlannerApi.Entry>>
) {
    Row(verticalAlignment = Alignment.Top) { PlannerGuide("search") }
    val query by queryState
    SharedField(
        query,
        { queryState.value = it.take(80) },
        stringResource(R.string.mobile_phSearch)
    )
    val error by errorState
    if (error) Banner(stringResource(R.string.mobile_csError), BannerTone.Danger)
    val rows by rowsState
    PlannerSearchContent(rows) { entry ->
        onDismiss()
        open(entry.source, entry.id, entry.on)
    }
}

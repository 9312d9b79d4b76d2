/*
 * Searches planner entries in a shared space and shows them in a dialog. Each edit to the query
 * restarts a keyed effect that waits, calls the search API and replaces the rows. Picking a row
 * closes the dialog and opens that entry with the space id and trimmed query. Failures set an
 * error flag, and a 403 also calls onForbidden.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** An entry search box plus grouped results. Two or more characters, debounced. */
@Composable
fun PlannerSearch(
    space: SharedCalendarApi.Space,
    onDismiss: () -> Unit,
    open: (String, String?, String) -> Unit,
    onForbidden: () -> Unit,
) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf(emptyList<SharedPlannerApi.Entry>()) }
    var error by remember { mutableStateOf(false) }
    // A new query or space cancels the running effect, so the delay works as a debounce and only
    // the last pause sends a request.
    LaunchedEffect(query, space.id) {
        // Rows are cleared before the length check, so a short or new query never shows results
        // from the previous one.
        rows = emptyList()
        // Length is counted after trimming, so " a " counts as 1 and sends no request.
        if (query.trim().length < 2) return@LaunchedEffect
        delay(250)
        try {
            rows = SharedPlannerApi.search(ctx, space.id, query.trim())
            // The error flag is cleared only by a later successful search.
            error = false
        } catch (e: Exception) {
            // Cancellation is rethrown so that a restart for newer input is not reported as an
            // error.
            if (e is CancellationException) throw e
            error = true
            // The caller leaves the space when access was revoked.
            if (e is ApiClient.ApiException && e.status == 403) onForbidden()
        }
    }
    SharedCalendarForm(stringResource(R.string.mobile_phSearch), onDismiss) {
        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true)
        if (error) Text(stringResource(R.string.mobile_error), color = MutedText, fontSize = 13.sp)
        PlannerSearchContent(rows) { id ->
            onDismiss()
            open(space.id, id, query.trim())
        }
    }
}

/** Grouped result rows. A folder row opens the folder instead of the editor. */
@Composable
fun PlannerSearchContent(rows: List<SharedPlannerApi.Entry>, open: (String?) -> Unit) {
    for (row in rows)
        FormGroup {
            // A non-folder titled "Notes" with period "May" shows "Notes · May". An empty title
            // shows just the period.
            Text(
                if (row.type == SharedPlannerOps.Type.FOLDER) row.title.ifEmpty { row.period }
                else if (row.title.isEmpty()) row.period else "${row.title} · ${row.period}",
                modifier = Modifier.clickable { open(row.id) },
            )
            Text(row.subtype, color = MutedText, fontSize = 13.sp)
            val body = row.bodyPreview.trim()
            // Whitespace-only previews add no line.
            if (body.isNotEmpty())
                Text(
                    body,
                    color = SecondaryText,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
        }
}

/*
 * Renders a searchable exercise library that can be filtered by muscle and that pages results from
 * GymApi into local Compose state. The query and muscle filter key an effect that replaces the
 * list with the first page. AutoLoadMore then appends further pages, starting from the stored next
 * cursor. Each row either hands its exercise to the caller or opens its detail.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.GameLoading
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A null onPick means browse mode, where rows open ExerciseDetail and creating a custom exercise
 * is offered; a non-null onPick makes rows selectable and returns the tapped exercise.
 */
@Composable fun GymLibrary(onPick: ((GymApi.Exercise) -> Unit)?) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }; var muscle by remember { mutableStateOf<String?>(null) }
    var list by remember { mutableStateOf<List<GymApi.Exercise>>(emptyList()) }
    // next is the page to request after the last load, or null when no more pages exist; loading
    // starts true so the spinner shows before the first result arrives.
    var next by remember { mutableStateOf<Int?>(null) }; var loading by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<GymApi.Exercise?>(null) }
    var showCustom by remember { mutableStateOf(false) }

    // Debounced search: reloads the first page whenever the query or muscle filter changes.
    LaunchedEffect(q, muscle) { delay(250); loading = true
        // The result pair gives the items first and the next page second; cancellation is rethrown
        // so a restarted effect stops, while other errors keep the previous list.
        try { val e = GymApi.exercises(ctx, q, muscle); list = e.first; next = e.second } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        loading = false }

    SearchField(q, { q = it }, stringResource(R.string.mobile_gymSearch))
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
        Chip(stringResource(R.string.mobile_gymAll), muscle == null) { muscle = null }
        // Tapping the active muscle chip again clears the filter, the same as choosing All.
        MUSCLES.forEach { m -> Chip(muscleName(m), muscle == m) { muscle = if (muscle == m) null else m } }
    }
    if (onPick == null) Text("+ " + stringResource(R.string.mobile_gymCustomNew), color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { showCustom = true }.padding(vertical = S.xs))
    list.forEach { e -> ExerciseRow(e, selectable = onPick != null, onClick = { if (onPick != null) onPick(e) else selected = e }) }
    // The spinner shows only while the list is empty; once items exist, loading further pages is
    // left to AutoLoadMore.
    if (loading && list.isEmpty()) GameLoading() else if (list.isEmpty()) Text(stringResource(R.string.common_nothingYet), color = C.muted, style = Txt.sm, modifier = Modifier.padding(vertical = S.md))
    // Page p is fetched with the current query and muscle, and its items are appended to the list.
    next?.let { p -> AutoLoadMore(loading, p, { scope.launch { loading = true
        try { val e = GymApi.exercises(ctx, q, muscle, p); list = list + e.first; next = e.second } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        loading = false } }) }

    selected?.let { s -> ExerciseDetail(s, onBack = { selected = null }) }
    // A saved custom exercise is appended only to the visible list; the next filter reload
    // replaces it.
    if (showCustom) CustomExerciseDialog(onDismiss = { showCustom = false }, onSave = { showCustom = false; list = list + it })
}

/**
 * Each key is passed unchanged as the muscle filter and labelled through muscleName; chips appear
 * in this order.
 */
val MUSCLES = listOf("chest","lats","middle back","shoulders","biceps","triceps","quadriceps","hamstrings","glutes","calves","abdominals","lower back","forearms","traps")

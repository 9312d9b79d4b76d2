/*
 * Shows emoji reactions for one dated planner item in the planner space supplied by a composition
 * local. It fetches the space timeline for the item's date, keeps that entry's reactions in state,
 * and hands taps to a background submit that reports back through error and busy setters.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Defaults to null, so nothing renders unless an ancestor provides a space.
 */
private val LocalPlannerSpace = androidx.compose.runtime.compositionLocalOf<String?> { null }

/**
 * Emoji reactions for a dated planner item in the current planner space. Loads the reaction summary
 * for the item's date from the space timeline and lets the viewer toggle an emoji on it.
 */
@Composable
fun PlannerDatedReactions(source: String, id: String, on: String?, canReact: Boolean) {
    val space = LocalPlannerSpace.current ?: return
    if (on.isNullOrBlank()) return
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Re-fetch whenever the API change counter bumps.
    val changes by app.renvatia.net.ApiClient.changes.collectAsState()
    // Keyed on space, source and id, so switching items resets the list to empty until the new
    // fetch lands.
    var reactions by androidx.compose.runtime.remember(space, source, id) {
        androidx.compose.runtime.mutableStateOf<List<app.renvatia.net.SharedPlannerApi.Reaction>>(emptyList())
    }
    var busy by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var error by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Fetch (and re-fetch on a change bump) the reaction summary for this item; only this item's row is kept.
    androidx.compose.runtime.LaunchedEffect(space, source, id, on, changes) {
        try {
            // Passing on as both bounds limits the timeline to that one date.
            val entries = app.renvatia.net.SharedPlannerApi.timeline(context, space, on, on)
            // If the item is absent from the entries, the list is empty rather than an error.
            reactions = entries.firstOrNull { it.source == source && it.id == id }?.reactions ?: emptyList()
            error = false
        } catch (e: Exception) {
            // Cancellation propagates; any other failure shows the error banner.
            if (e is CancellationException) throw e
            error = true
        }
    }
    // Mark busy and submit the toggled emoji in the background.
    val onReact: (String, Boolean) -> Unit = { emoji, selected ->
        busy = true
        scope.launch { plannerDatedReactionSubmit(context, space, source, id, emoji, selected, { error = it }, { busy = it }) }
    }
    // Reacting is disabled while a submit is in flight, as well as when canReact is false.
    PlannerReactions(reactions, canReact && !busy, onReact)
    if (error) {
        Banner(androidx.compose.ui.res.stringResource(app.renvatia.core.design.R.string.mobile_csError), BannerTone.Danger)
    }
}

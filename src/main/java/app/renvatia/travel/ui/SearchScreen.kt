/*
 * Renders a place search page whose result list comes from one of three sources: a category
 * lookup, typed-query suggestions or a full search, or local repository matches. The query, the
 * selected category and the full-search flag drive a single keyed effect that fills the online
 * results and the busy spinner. Tapping any row goes through pick, which resolves the place with
 * the shared session token, records it as recent, hands its coordinates to the view model and
 * leaves the screen. When the query and category are both empty, saved Home and Work places and
 * recents are shown instead; with a workspace presentation and an active search, they move to a
 * side panel.
 */
package app.renvatia.travel.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PlaceSearch
import app.renvatia.travel.data.PoiRepository
import app.renvatia.travel.data.RecentPlaces
import app.renvatia.travel.data.SavedPlaces
import app.renvatia.travel.ui.nav.metres
import app.renvatia.ui.C
import app.renvatia.ui.LocalWorkspacePresentation
import app.renvatia.ui.Panels
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Place search screen: category chips, saved Home and Work places, recents,
 * and live suggestions that are debounced while typing.
 */
@Composable
fun SearchScreen(viewModel: MapViewModel, onBack: () -> Unit) {
    val presentation = LocalWorkspacePresentation.current
    val ctx = LocalContext.current
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val catState = remember { mutableStateOf<PlaceSearch.Category?>(null) }
    var cat by catState
    // Holds whatever the last effect run fetched: category results, suggestions or full-search
    // results. It is emptied only when the query is blank and no category is set.
    var online by remember { mutableStateOf<List<PoiRepository.Poi>>(emptyList()) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Local matches for the current query.
    val offline = remember(query) {
        // Recomputed only when the query text changes, so local matches are ready as soon as the
        // user types, before any debounced online call returns.
        if (query.isBlank()) emptyList() else PoiRepository.search(query)
    }
    // Read once when the screen enters composition. Afterwards it changes only through the
    // clear-all and per-row clear actions below.
    var recents by remember { mutableStateOf(RecentPlaces.all(ctx)) }
    // One session token shared by the suggestions and the final resolve.
    val session = remember { UUID.randomUUID().toString() }
    // Set by the keyboard's search action: run a full search instead of
    // suggestions. Cleared whenever the query is edited.
    var full by remember { mutableStateOf(false) }
    // Saved places are read once. Changes made elsewhere while this screen is showing are not
    // picked up.
    val home = remember { SavedPlaces.get(ctx, SavedPlaces.Slot.HOME) }
    val work = remember { SavedPlaces.get(ctx, SavedPlaces.Slot.WORK) }
    // Focus the field when the screen appears; guarded, since requesting
    // focus can throw.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val scope = rememberCoroutineScope()

    // A change to any key cancels the running block and starts a new one. That cancellation,
    // together with the delay below, makes the debounce: each keystroke abandons the pending wait.
    LaunchedEffect(query, cat, full) {
        // A selected category takes priority over the query and ends the run. The chip handler
        // clears the query and text edits clear the category, so the two are not both active
        // through the UI.
        cat?.let {
            busy = true
            online = PlaceSearch.category(ctx, it)
            busy = false
            return@LaunchedEffect
        }
        // Without a category, a blank query needs no network call. Clearing the online list here
        // makes the offline fallback show empty results too.
        if (query.isBlank()) {
            online = emptyList()
            busy = false
            return@LaunchedEffect
        }
        // Debounce typing; a full search runs at once.
        if (!full) delay(250)
        // For example, typing "ca" then "caf" within 250 ms cancels the first run during its
        // delay, so only the "caf" suggestion request is sent. Pressing the keyboard's search key
        // sets full and skips the wait.
        busy = true
        online = if (full) {
            PlaceSearch.search(ctx, query)
        } else {
            PlaceSearch.suggest(ctx, query, session)
        }
        busy = false
    }

    // Local matches are only a fallback while no category is selected and online results are
    // empty. With a category, an empty online list shows nothing rather than local matches.
    val places = if (cat == null && online.isEmpty()) offline else online

    // Resolves a tapped place with the same session token that the suggestions used. It is
    // launched in the screen's coroutine scope, so it is cancelled if the screen leaves
    // composition.
    fun pick(poi: PoiRepository.Poi) {
        scope.launch {
            busy = true
            val resolved = PlaceSearch.resolve(poi, session)
            busy = false
            // A null result, or one at exactly 0.0 latitude and 0.0 longitude, is ignored: busy is
            // cleared and the screen stays open, with no recent entry saved.
            if (resolved != null && (resolved.lat != 0.0 || resolved.lon != 0.0)) {
                RecentPlaces.remember(ctx, resolved)
                viewModel.selectPoi(resolved.lat, resolved.lon, resolved.nameTh)
                onBack()
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
    ) {
        // Search field
        Row(
            Modifier
                .fillMaxWidth()
                .padding(S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null, Modifier
                    .size(48.dp)
                    .pressable(onClick = onBack)
                    .padding(12.dp), tint = C.ink
            )
            Row(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(C.surface)
                    .border(1.dp, C.border)
                    .padding(horizontal = S.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the field only while the text is empty, so a
                    // query of spaces hides it even though it counts as blank.
                    if (query.isEmpty())
                        Text(
                            stringResource(R.string.mobile_navSearchHere),
                            style = Txt.body,
                            color = C.muted
                        )
                    BasicTextField(
                        query, { query = it; cat = null; full = false }, Modifier
                            .fillMaxWidth()
                            .focusRequester(focus),
                        textStyle = Txt.body.copy(color = C.ink),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            if (query.isNotBlank()) full = true
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(C.blue)
                    )
                }
                // The spinner takes the place of the clear icon while any lookup or resolve is
                // running. Clearing the query resets only the text; the edit-callback side effects
                // do not run from here.
                if (busy) CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = C.blue
                )
                else if (query.isNotEmpty()) Icon(
                    Icons.Filled.Close, null, Modifier
                        .size(22.dp)
                        .pressable { query = "" }, tint = C.muted
                )
            }
        }

        // Category chips
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.xs)
        ) {
            // The order of this list sets the left-to-right order of the scrollable chips.
            for ((category, label) in listOf(
                PlaceSearch.Category.FUEL to R.string.mobile_navCatFuel,
                PlaceSearch.Category.COFFEE to R.string.mobile_navCatCoffee,
                PlaceSearch.Category.FOOD to R.string.mobile_navCatFood,
                PlaceSearch.Category.SHOP to R.string.mobile_navCatShop,
                PlaceSearch.Category.PARKING to R.string.mobile_navCatParking,
                PlaceSearch.Category.EV to R.string.mobile_navCatEv
            )) {
                // A chip is on only when it equals the current category, so at most one chip is
                // highlighted.
                val on = cat == category
                Text(
                    stringResource(label),
                    Modifier
                        .background(if (on) C.blue else C.surface)
                        .border(1.dp, if (on) C.blue else C.border)
                        .pressable {
                            // Pressing the active chip turns the category off and keeps the query.
                            // Pressing another chip selects it and clears the query, which shows
                            // that category's results.
                            cat = if (on) null else category
                            if (!on) query = ""
                        }
                        .padding(horizontal = S.md, vertical = S.sm),
                    style = Txt.sm,
                    fontWeight = FontWeight.SemiBold,
                    color = if (on) C.onBlue else C.ink
                )
            }
        }

        // Home, Work and recent places.
        val saved: LazyListScope.() -> Unit = remember(ctx, scope, session, viewModel, onBack) {
            {
                // The Home and Work rows are always present; pick is called only when a place is
                // saved. SavedRow also disables the press when none is set.
                item {
                    SavedRow(Icons.Filled.Home, stringResource(R.string.mobile_navHome), home) {
                        home?.let { pick(it) }
                    }
                }
                item {
                    SavedRow(Icons.Filled.Work, stringResource(R.string.mobile_navWork), work) {
                        work?.let { pick(it) }
                    }
                }
                // The recent-places header with its clear-all action appears only when at least
                // one recent exists.
                if (recents.isNotEmpty()) {
                    item {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = S.md, vertical = S.sm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                stringResource(R.string.mobile_navRecent),
                                Modifier.weight(1f),
                                style = Txt.sm,
                                color = C.muted
                            )
                            Text(
                                stringResource(R.string.mobile_navClear),
                                Modifier.pressable {
                                    // The stored list and the in-memory state are both cleared, so
                                    // the rows disappear at once without a reload.
                                    RecentPlaces.clear(ctx)
                                    recents = emptyList()
                                },
                                style = Txt.sm,
                                color = C.blue
                            )
                        }
                    }
                }
                // Each recent row's clear action removes that one entry and reloads the full list
                // from storage.
                items(recents) { poi ->
                    PlaceRow(
                        poi = poi,
                        kind = Icons.Filled.History,
                        onClear = {
                            RecentPlaces.forget(ctx, poi)
                            recents = RecentPlaces.all(ctx)
                        }
                    ) { pick(poi) }
                }
            }
        }

        // Search results only.
        val results: @Composable () -> Unit = {
            // The results list only ever shows places, never the saved section, because that
            // section is placed separately in the panel layout.
            ResultsContent(places, scope, session, ctx, viewModel, onBack, busyState, queryState, catState)()
        }

        // Single column: saved places while idle, otherwise the results.
        val compact: @Composable () -> Unit = {
            // The idle state needs both a blank query and no category. Otherwise the same
            // places list as the main panel is shown.
            CompactContent(saved, places, scope, session, ctx, viewModel, onBack, queryState, catState, busyState)()
        }

        // The split layout is used only with a workspace presentation and an active search. The
        // compact lambda is also passed to Panels alongside the side and main content.
        if (presentation != null && (query.isNotBlank() || cat != null)) {
            presentation.Panels(
                "travel-search",
                side = {
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(top = S.sm),
                        content = saved
                    )
                },
                sideWidth = 320f,
                compact = compact,
                content = results
            )
        } else {
            // Without a presentation, or while idle, the single-column layout is used, and it
            // switches between saved places and results itself.
            compact()
        }
    }
}

/**
 * Resolves a tapped place (with the search's [session] token), keeps it among the recent places,
 * hands it to the view model as the destination and leaves the screen; a place that does not resolve
 * to a position leaves the screen open. [busy] shows the spinner meanwhile.
 */
internal fun pick(
    scope: CoroutineScope, session: String, ctx: Context, viewModel: MapViewModel, onBack: () -> Unit,
    busy: MutableState<Boolean>, poi: PoiRepository.Poi,
) {
    scope.launch {
        busy.value = true
        val resolved = PlaceSearch.resolve(poi, session)
        busy.value = false
        if (resolved != null && (resolved.lat != 0.0 || resolved.lon != 0.0)) {
            RecentPlaces.remember(ctx, resolved)
            viewModel.selectPoi(resolved.lat, resolved.lon, resolved.nameTh)
            onBack()
        }
    }
}

/**
 * Draws one place row: the icon, the Thai name falling back to the plain name, an optional
 * subtitle and distance, and an optional trailing clear icon. The whole row is pressable.
 */
@Composable
internal fun PlaceRow(poi: PoiRepository.Poi, kind: ImageVector, onClear: (() -> Unit)? = null, onTap: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = onTap)
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(kind, null, Modifier.size(22.dp), tint = C.muted)
        Column(Modifier.weight(1f)) {
            Text(
                poi.nameTh.ifBlank { poi.name },
                style = Txt.body,
                color = C.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The kind, and the other name where it differs.
            val subtitle = listOfNotNull(
                poi.kind ?: poi.category.takeIf { it != PoiRepository.PoiCategory.PLACE }?.displayName,
                poi.name.takeIf { it.isNotBlank() && it != poi.nameTh }
            ).joinToString(" · ")
            // The subtitle joins the explicit kind, or else the category's display name unless it
            // is PLACE, with the plain name when it differs from the Thai name. For example, kind
            // "Cafe" and a differing name give "Cafe · name". When neither part applies, the line
            // is left out.
            if (subtitle.isNotBlank()) Text(
                subtitle,
                style = Txt.sm,
                color = C.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Distance, when known.
        poi.distanceM?.let {
            // The distance is shown only when the place carries one. It is formatted from metres
            // by the metres helper.
            Text(metres(it.toDouble()), style = Txt.sm, color = C.textMid)
        }
        // Optional clear action at the end of the row.
        if (onClear != null) {
            // This icon has its own press target, apart from the row's tap, so clearing a row does
            // not also pick that place.
            Icon(
                Icons.Filled.Close, null, Modifier
                    .size(36.dp)
                    .pressable(onClick = onClear)
                    .padding(8.dp), tint = C.muted
            )
        }
    }
}

/**
 * Draws a saved-slot row with a label and the stored place's name. The row stays visible but
 * cannot be pressed when the slot is empty.
 */
@Composable
internal fun SavedRow(icon: ImageVector, label: String, place: PoiRepository.Poi?, onTap: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(enabled = place != null, onClick = onTap)
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = C.blue)
        Column(Modifier.weight(1f)) {
            Text(label, style = Txt.body, fontWeight = FontWeight.SemiBold, color = C.ink)
            // Uses the Thai name, then the plain name when that is blank, and falls back to a "not
            // set" string when no place is saved.
            Text(
                place?.let { it.nameTh.ifBlank { it.name } } ?: stringResource(R.string.mobile_navNotSet),
                style = Txt.sm,
                color = C.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

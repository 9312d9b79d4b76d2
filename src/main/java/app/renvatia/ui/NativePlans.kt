/*
 * Lists a user's trip plans, creates new ones and opens one in a full-screen workspace, all as
 * Compose UI over TripApi. NativePlans loads the list and chooses which sheet or layer is on
 * screen. NewNativeTrip posts a new plan and hands it back, and NativeTripWorkspace takes over a
 * single plan. The workspace keeps a NativeTripState per owner and plan and drives it through
 * keyed LaunchedEffects: periodic refresh, route calculation, schedule loading and run polling. It
 * also disposes that state when it leaves composition. NativeTripLayout only renders from that
 * state and reports user actions back through callbacks.
 */
package app.renvatia.ui

import android.content.Context
import android.graphics.PointF
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.MapStyles
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi
import app.renvatia.net.TripDrafts
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shows the plan sheet for the signed-in user, with loading, error, empty and list states, and
 * opens the create form or a plan's workspace above it.
 */
@Composable
fun NativePlans(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val userId = RenvaTiaAuth.userId(ctx)
    rememberCoroutineScope()
    // Keyed on userId, so switching accounts starts from an empty list instead of showing another
    // user's plans; openId below is keyed the same way and also survives configuration changes.
    val rowsState = remember(userId) { mutableStateOf<List<TripApi.Plan>>(emptyList()) }
    var rows by rowsState
    // Only ever set to false, in the finally block of the load, so later reloads keep showing the
    // current rows instead of the spinner.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    val openIdState = rememberSaveable(userId) { mutableStateOf<String?>(null) }
    var openId by openIdState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    // A counter whose only job is to be a key: incrementing it restarts the load effect, which is
    // how retry, create and close trigger a refetch.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val request by TabRequests.calendarPlan
    val version = DataVersionCalendar.dataVersion()

    // Any key change cancels a running load and starts a new one; the rethrow below lets that
    // cancellation end the old coroutine instead of marking the list as failed.
    LaunchedEffect(reload, version, userId) {
        try {
            rows = TripApi.list(ctx)
            failed = false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failed = true
        } finally {
            loading = false
        }
    }

    // A plan requested from the calendar opens once it shows up in the list.
    LaunchedEffect(request, rows) {
        // A null request means the calendar has asked for nothing.
        val planId = request ?: return@LaunchedEffect
        // Because rows is a key, this re-runs after every load, so a plan the list doesn't contain
        // yet opens as soon as a later load brings it in; clearing the request afterwards keeps it
        // from reopening after the user closes it.
        if (rows.any { it.id == planId }) {
            openId = planId
            TabRequests.calendarPlan.value = null
        }
    }

    // The subtitle is the count of loaded rows, so it reads zero while the first load runs.
    ToolSheet(
        stringResource(R.string.tools_plans),
        stringResource(R.string.plans_count, rows.size.toString()),
        onDismiss,
        true
    ) {
        // The error banner, the add and reload bar, a progress bar while loading, the rows and the
        // empty state, from the holders above: add sets creating, reload bumps reload, a row sets openId.
        NativePlansToolSheet(ctx, failedState, creatingState, reloadState, loadingState, rowsState, openIdState)
    }

    if (creating) {
        // The new plan is put at the front of rows before openId is set, because the workspace
        // below only opens for an id found in rows; the reload then replaces this local list with
        // the server's.
        NewNativeTrip(
            onDismiss = { creating = false },
            onCreated = { p ->
                creating = false
                rows = listOf(p) + rows
                openId = p.id
                reload++
            }
        )
    }

    // If the id is not in rows, for example after a reload no longer returns the plan, nothing is
    // drawn while openId stays set.
    openId?.let { planId ->
        val plan = rows.firstOrNull { it.id == planId }
        if (plan != null) {
            FullScreenLayer({ openId = null }) {
                // Closing the workspace also reloads the list so edits made inside show up in the
                // sheet.
                NativeTripWorkspace(plan) {
                    openId = null
                    reload++
                }
            }
        }
    }
}

/**
 * Form that creates a plan: title, start date, end date and time, with both dates defaulting to
 * today and the time to 09:00. On success it passes the plan TripApi.create returned to onCreated;
 * on failure it shows a save error and stays open.
 */
@Composable
private fun NewNativeTrip(onDismiss: () -> Unit, onCreated: (TripApi.Plan) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val titleState = remember { mutableStateOf("") }
    val title by titleState
    val startState = remember { mutableStateOf(today(ctx).toString()) }
    val startsOn by startState
    val endState = remember { mutableStateOf(today(ctx).toString()) }
    val endsOn by endState
    val timeState = remember { mutableStateOf<String?>("09:00") }
    val time by timeState
    // The stops picked by place search, in order; with two or more the first and last are the
    // start and finish.
    val resultsState = remember { mutableStateOf<List<TripApi.SearchResult>>(emptyList()) }
    val results by resultsState
    val datesState = remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Dismissal is ignored while saving, so the sheet cannot disappear under a request in flight.
    SheetFrame(
        stringResource(R.string.plans_add),
        onDismiss = { if (!saving) onDismiss() },
        footer = {
            PrimaryButton(stringResource(R.string.plans_add), {
                // A blank title does nothing unless two stops name the trip. Because saving is set
                // before the coroutine starts, a second tap in the same frame returns here instead
                // of creating a duplicate.
                if (title.isBlank() && results.size < 2 || saving) return@PrimaryButton
                saving = true
                error = null
                scope.launch {
                    try {
                        // onCreated runs only after the server answers; the values are sent as
                        // typed, except that the title is trimmed.
                        onCreated(TripApi.create(ctx, title.trim(), startsOn, endsOn, time, results))
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        error = ctx.getString(R.string.plans_saveError)
                    } finally {
                        saving = false
                    }
                }
            })
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // All fields are disabled while saving, so what is sent matches what the user sees.
            NewNativeTripContent(titleState, savingState, resultsState, datesState, ctx, startState, endState, timeState, errorState)
            error?.let { Text(it, color = C.redText, style = Txt.xs) }
        }
    }
}

/**
 * Hosts one plan's editing workspace. It owns the NativeTripState and the effects that keep it
 * fresh, the live-run view, the declined pin moves, the finance form and the leave, reload and
 * delete confirmations, and it passes all of these to NativeTripLayout.
 */
@Composable
fun NativeTripWorkspace(initial: TripApi.Plan, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Signed-out users get an empty owner string, which still serves as a key for the state.
    val owner = RenvaTiaAuth.userId(ctx) ?: ""
    // A new state is built only when the owner or the plan id changes; it holds the application
    // context rather than the Activity context.
    val state = remember(owner, initial.id) {
        NativeTripState(ctx.applicationContext, owner, initial, scope)
    }
    var leave by remember { mutableStateOf(false) }
    var confirmReload by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var finance by remember { mutableStateOf<TripFinanceRequest?>(null) }

    // Back steps out of the innermost mode first; unsaved changes ask before leaving.
    fun exit() {
        // Each back press clears one level. For example, on the Route page with unsaved changes,
        // the first press returns to Map and the second opens the discard dialog.
        when {
            state.editing != null -> state.editing = null
            state.moving != null -> state.moving = null
            state.pending != null -> state.pending = null
            state.page != TripPage.Map -> state.page = TripPage.Map
            state.dirty -> leave = true
            else -> onClose()
        }
    }

    // The layout's close button is wired to the same exit, so system back and the on-screen close
    // behave alike.
    BackHandler { exit() }

    // Refreshes right away and then every 20 seconds for as long as this plan is on screen; the
    // loop ends when the keys change or the composable leaves.
    LaunchedEffect(owner, initial.id) {
        while (true) {
            state.refresh()
            delay(20_000L)
        }
    }

    val version = DataVersionCalendar.dataVersion()
    LaunchedEffect(version) { state.refresh() }

    // The route is recalculated when the revision, selected day, profile, dirty flag, busy flag or
    // availability changes.
    LaunchedEffect(
        state.workspace?.plan?.revision,
        state.day,
        state.profile,
        state.dirty,
        state.busy,
        state.unavailable
    ) {
        state.calculate(true)
    }

    LaunchedEffect(state.unavailable) {
        // Losing access closes any open finance form along with the rest of the workspace.
        if (state.unavailable) finance = null
    }

    // Suggestions are refetched whenever editability flips.
    LaunchedEffect(state.editable, initial.id) { state.loadSuggestions() }

    // Keyed on a key derived from the places rather than on the places themselves, so only changes
    // to that key refetch the schedule; the state can also force a retry by changing
    // scheduleRetry.
    LaunchedEffect(
        state.workspace?.plan?.let { state.geometryKey(it.places) },
        state.profile,
        state.scheduleRetry,
        state.unavailable
    ) {
        state.loadSchedule()
    }

    DisposableEffect(state) {
        // Keyed on state, so a state replaced by a new owner or plan id is disposed as well, not
        // only on leaving the screen.
        onDispose { state.close() }
    }

    var run by remember(initial.id) { mutableStateOf<TripApi.RunView?>(null) }
    var runBusy by remember { mutableStateOf(false) }

    // Mirrors the latest run into the state so its own logic can see it.
    LaunchedEffect(run) { state.run = run?.run }

    // Live runs poll faster than idle ones.
    LaunchedEffect(owner, initial.id) {
        while (true) {
            // A failed poll keeps the last run view.
            runCatching { TripApi.run(ctx, initial.id) }.onSuccess { run = it }
            // The delay is read after the update, so a run that just became live switches to the
            // 15-second interval at once.
            delay(if (run?.run?.live == true) 15_000L else 60_000L)
        }
    }

    // A private preferences file that maps each plan id to the set of pin moves the user declined.
    val pinNo = remember { ctx.getSharedPreferences("trip_pin_no", Context.MODE_PRIVATE) }
    var declined by remember(initial.id) {
        // The fallback covers a missing entry.
        mutableStateOf<Set<String>>(pinNo.getStringSet(initial.id, emptySet()) ?: emptySet())
    }

    // Opens the finance form for the whole plan or for one stop, but only against saved data:
    // unsaved edits, or a stop not yet in the saved plan, show the details-saved message instead.
    fun money(kind: String, stop: TripApi.Stop?) {
        if (state.dirty) {
            state.error = R.string.trip_detailsSaved
            return
        }
        // A null workspace also counts as not found, because the comparison is against true.
        if (stop != null && state.workspace?.plan?.places?.any { it.id == stop.id } != true) {
            state.error = R.string.trip_detailsSaved
            return
        }
        // Closes the stop editor so it doesn't stay under the finance form.
        state.editing = null
        val context = TripApi.MoneyContext(initial.id, stop?.id)
        val name = stop?.name ?: state.draft.title
        // The date falls back from the stop's own date, to the selected day, to the plan's start.
        // For example, with no stop and the day set to "unassigned", the draft's start date is
        // used.
        val on = stop?.on
            ?: state.day.takeIf { it.isNotBlank() && it != "unassigned" }
            ?: state.draft.startsOn
        finance = TripFinanceRequest(kind, context, name, on)
    }

    // Sends a run command and keeps the server's returned run view, then refreshes the plan;
    // runBusy allows only one run or pin request at a time.
    fun runAction(action: String) {
        if (runBusy) return
        runBusy = true
        scope.launch {
            try {
                // An action such as "end:x" is sent as the command "end" with the argument "x";
                // any other action is sent as it is.
                run = if (action.startsWith("end:")) {
                    TripApi.runAction(ctx, initial.id, "end", action.removePrefix("end:"))
                } else {
                    TripApi.runAction(ctx, initial.id, action)
                }
                state.refresh()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                state.error = R.string.plans_saveError
            } finally {
                runBusy = false
            }
        }
    }

    // A declined move is remembered per plan so it is not offered again.
    fun movePin(m: TripApi.Move, accept: Boolean) {
        // Each declined move is stored as its place id and origin joined by "@".
        if (!accept) {
            // The + builds a new set, so the set last written to preferences is never modified
            // afterwards.
            declined = declined + "${m.placeId}@${m.from}"
            pinNo.edit().putStringSet(initial.id, declined).apply()
            return
        }
        // Accepting shares the runBusy guard with run actions, so at most one of them is in
        // flight.
        if (runBusy) return
        runBusy = true
        scope.launch {
            try {
                run = TripApi.movePin(ctx, initial.id, m)
                state.refresh()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                state.error = R.string.plans_saveError
            } finally {
                runBusy = false
            }
        }
    }

    // Reload and delete only raise confirmation flags here; the dialogs below perform the actual
    // action.
    NativeTripLayout(
        state,
        ::exit,
        { confirmReload = true },
        { confirmDelete = true },
        ::money,
        run = run,
        runBusy = runBusy,
        onRunAction = ::runAction,
        onMovePin = ::movePin,
        declined = declined
    )

    // The stop editor is shown whenever the state names a place to edit, and its money actions are
    // tied to that stop.
    state.editPlace?.let { stop ->
        NativeTripStopEditor(state, stop, { kind -> money(kind, stop) }, { state.editing = null })
    }

    finance?.let { request ->
        TripFinanceForm(request, { finance = null }, {
            finance = null
            state.refresh()
        })
    }

    // Raised by exit only when there are unsaved changes; confirming closes without saving.
    if (leave) {
        AlertDialog(
            onDismissRequest = { leave = false },
            confirmButton = {
                SmallButton(stringResource(R.string.trip_discard), {
                    leave = false
                    onClose()
                })
            },
            dismissButton = {
                SmallButton(stringResource(R.string.common_cancel), { leave = false })
            },
            text = { Text(stringResource(R.string.trip_unsaved), color = C.ink, style = Txt.body) },
            containerColor = C.surface
        )
    }

    // A refresh from the conflict row happens only after this confirmation.
    if (confirmReload) {
        AlertDialog(
            onDismissRequest = { confirmReload = false },
            confirmButton = {
                SmallButton(stringResource(R.string.trip_reload), {
                    confirmReload = false
                    state.refresh()
                })
            },
            dismissButton = {
                SmallButton(stringResource(R.string.common_cancel), { confirmReload = false })
            },
            text = { Text(stringResource(R.string.trip_reloadConfirm), color = C.ink, style = Txt.body) },
            containerColor = C.surface
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                SmallButton(stringResource(R.string.common_delete), {
                    confirmDelete = false
                    // The local draft is removed before the server delete, and onClose is handed
                    // to delete.
                    TripDrafts.remove(ctx, state.owner, initial.id)
                    state.delete(onClose)
                })
            },
            dismissButton = {
                SmallButton(stringResource(R.string.common_cancel), { confirmDelete = false })
            },
            text = { Text(stringResource(R.string.trip_deleteConfirm), color = C.ink, style = Txt.body) },
            containerColor = C.surface
        )
    }
}

/**
 * Draws the workspace from a NativeTripState: an access-lost screen, or the header, error banner,
 * conflict and draft-recovery rows, then a loader or the map and list pages, plus a dialog for one
 * route leg. Run and pin parameters have defaults, so callers that don't need them can leave them
 * out.
 */
@Composable
fun NativeTripLayout(
    state: NativeTripState,
    onClose: () -> Unit,
    onReload: () -> Unit,
    onDelete: () -> Unit,
    onMoney: (String, TripApi.Stop?) -> Unit,
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    run: TripApi.RunView? = null,
    runBusy: Boolean = false,
    onRunAction: (String) -> Unit = {},
    onMovePin: (TripApi.Move, Boolean) -> Unit = { _, _ -> },
    declined: Set<String> = emptySet()
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Seeded once from the current theme; later map kind changes come from the pages' callback.
    var mapKind by remember { mutableStateOf(MapStyles.kindFor(C.isDark())) }
    var picked by remember { mutableStateOf<TripApi.Coordinate?>(null) }
    var pickedAt by remember { mutableStateOf<PointF?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // Sheet height, map size, picked point and menu state are held here and fed back into
    // TripWorkspacePages through paired value and callback parameters.
    var sheetHeight by remember { mutableIntStateOf(170) }
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    // The index of the route leg shown in the dialog, or null when no dialog is open.
    var routeLeg by remember { mutableStateOf<Int?>(null) }

    // A new route invalidates the leg shown in the dialog.
    LaunchedEffect(state.route) { routeLeg = null }

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .testTag("trip-workspace")
    ) {
        // When access is lost, the workspace is replaced by a message and a close button.
        if (state.unavailable) {
            Column(Modifier.fillMaxSize().padding(S.lg), verticalArrangement = Arrangement.Center) {
                Text(stringResource(R.string.trip_accessChanged), color = C.ink, style = Txt.body)
                PrimaryButton(stringResource(R.string.common_close), onClose)
            }
        } else {
            TripWorkspaceHeader(state, onClose)

            state.error?.let { error ->
                Banner(
                    stringResource(error),
                    BannerTone.Danger,
                    modifier = Modifier.padding(horizontal = S.sm)
                )
            }

            if (state.conflict) {
                Row(
                    Modifier.fillMaxWidth().padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm)
                ) {
                    Text(
                        stringResource(R.string.trip_conflict),
                        Modifier.weight(1f),
                        color = C.redText,
                        style = Txt.xs
                    )
                    // In the workspace this goes through the reload confirmation rather than
                    // refreshing directly.
                    SmallButton(stringResource(R.string.trip_reload), onReload)
                }
            }

            if (state.recovery != null) {
                Row(
                    Modifier.fillMaxWidth().padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm)
                ) {
                    Text(
                        stringResource(R.string.trip_draftFound),
                        Modifier.weight(1f),
                        color = C.muted,
                        style = Txt.xs
                    )
                    SmallButton(stringResource(R.string.trip_restore), { state.restore() }, selected = true)
                    // Discarding deletes the stored draft and hides this row; restoring is left to
                    // the state.
                    TripIcon(Ink.close, stringResource(R.string.trip_discard), action = {
                        TripDrafts.remove(ctx, state.owner, state.initial.id)
                        state.recovery = null
                    })
                }
            }

            // With no workspace loaded, a spinner shows while loading and a reload button
            // otherwise; that button refreshes directly without asking first.
            if (state.workspace == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (state.loading) {
                        CircularProgressIndicator(color = C.blue)
                    } else {
                        PrimaryButton(stringResource(R.string.trip_reload), { state.refresh() })
                    }
                }
            } else {
                // Takes the height left after the header rows, and maxHeight from this scope is
                // passed down to the pages.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    TripWorkspacePages(
                        state = state,
                        density = density,
                        maxHeight = maxHeight,
                        mapSize = mapSize,
                        onMapSize = { mapSize = it },
                        mapKind = mapKind,
                        onMapKind = { mapKind = it },
                        sheetHeight = sheetHeight,
                        onSheetHeight = { sheetHeight = it },
                        picked = picked,
                        onPicked = { picked = it },
                        pickedAt = pickedAt,
                        onPickedAt = { pickedAt = it },
                        menuOpen = menuOpen,
                        onMenuOpen = { menuOpen = it },
                        onRouteLeg = { routeLeg = it },
                        onReload = onReload,
                        onDelete = onDelete,
                        onMoney = onMoney,
                        overlay = overlay,
                        run = run,
                        runBusy = runBusy,
                        onRunAction = onRunAction,
                        onMovePin = onMovePin,
                        declined = declined,
                        summary = { TripMapSummary(state) },
                        legend = { TripMapLegend(state, it) }
                    )
                }
            }
        }
    }

    // The dialog appears only while a route exists; routeLeg is also reset to null whenever the
    // route changes.
    routeLeg?.let { legIndex ->
        val r = state.route
        if (r != null) {
            // getOrNull makes an index outside the legs fall back to the route totals; for
            // example, index 5 on a three-leg route shows total distance and duration.
            val leg = r.legs.getOrNull(legIndex)
            AlertDialog(
                onDismissRequest = { routeLeg = null },
                confirmButton = {
                    SmallButton(stringResource(R.string.common_close), { routeLeg = null })
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                        if (leg != null) {
                            TripLegDetails(state, leg)
                        } else {
                            Text(
                                tripDistance(ctx, r.distance) + " \u00b7 " + tripDuration(ctx, r.duration),
                                color = C.ink,
                                style = Txt.label
                            )
                        }
                        Text(stringResource(R.string.trip_routeHint), color = C.muted, style = Txt.xs)
                    }
                },
                containerColor = C.surface
            )
        }
    }
}

@Composable
fun TripIcon(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    chunky: Boolean = false,
    action: () -> Unit
) {
    // Both variants give the same 44 dp touch target and 20 dp icon; chunky uses the kit's
    // pressable box in place of an icon button.
    if (chunky) {
        Box(
            Modifier.size(44.dp).chunky(12.dp, enabled = enabled, onClick = action),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, label, Modifier.size(20.dp), tint = C.iconTone)
        }
    } else {
        IconButton(action, Modifier.size(44.dp), enabled) {
            Icon(icon, label, Modifier.size(20.dp), tint = C.iconTone)
        }
    }
}

/**
 * A legend listing each distinct date among the visible stops.
 */
@Composable
internal fun TripMapLegend(state: NativeTripState, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Dates without a day sort after the others, and the rest sort by string. For example, "b",
    // "", "a" becomes a, b, then the no-date entry.
    val days = state.visible
        .map { it.on.orEmpty() }
        .distinct()
        .sortedWith(compareBy<String> { it.isBlank() }.thenBy { it })
    // Draws nothing when no stops are visible.
    if (days.isEmpty()) return
    Surface(modifier.padding(top = S.sm), shape = Radii.md, color = C.surface) {
        Column(Modifier.padding(S.sm), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            days.forEach { day ->
                Text(listDate(ctx, day), color = C.ink, style = Txt.xs)
            }
        }
    }
}

@Composable
private fun TripMapSummary(state: NativeTripState) {
    val ctx = LocalContext.current
    // Hidden unless a route is being calculated or exists; tapping it opens the Route page.
    if (!state.routing && state.route == null) return
    Row(
        Modifier
            .widthIn(max = 136.dp)
            .heightIn(min = 44.dp)
            .clickable { state.page = TripPage.Route }
            .padding(horizontal = S.sm)
            .testTag("trip-route-summary"),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While routing, the spinner takes the place of the avoidance warning icon.
        if (state.routing) {
            CircularProgressIndicator(Modifier.size(16.dp), color = C.blue, strokeWidth = 2.dp)
        } else if (state.route?.avoidanceViolation == true) {
            Icon(
                Ink.info,
                stringResource(R.string.trip_avoidanceViolation),
                Modifier.size(16.dp),
                tint = C.redText
            )
        }
        state.route?.let { route ->
            Column {
                Text(
                    tripDistance(ctx, route.distance),
                    color = C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs
                )
                Text(
                    tripDuration(ctx, route.duration),
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs
                )
            }
        }
    }
}

/**
 * A blank date is shown as the no-date label rather than being formatted.
 */
internal fun listDate(ctx: Context, date: String): String =
    if (date.isBlank()) ctx.getString(R.string.plans_noDate) else tripDate(ctx, date)

/**
 * Sorts a plan into the list's Past, OnTrip or Upcoming group from its due date and its places'
 * states.
 */
fun tripListStatus(p: TripApi.Plan, today: String): TripListStatus {
    val places = p.places
    // A plan with no places is never done. Otherwise every place must be visited or skipped:
    // visited, skipped and pending is not done.
    val done = places.isNotEmpty() && places.all { it.state == "visited" || it.state == "skipped" }
    return when {
        (p.dueOn.isNotBlank() && p.dueOn < today) || done -> TripListStatus.Past
        places.any { it.state == "visited" } -> TripListStatus.OnTrip
        else -> TripListStatus.Upcoming
    }
}

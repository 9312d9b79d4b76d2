package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Settings dialog for the gym effort scale. */
@Composable
private fun GymSettingsDialog(onDismiss: () -> Unit) {
    // The context is captured once here and passed to every GymApi call in this dialog, both the
    // load and each save.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null stands for both "not loaded yet" and "load failed", so a failed load keeps showing the
    // loading text and never offers a field to edit.
    var scale by remember { mutableStateOf<String?>(null) }
    // Load the current scale; a failed load leaves it empty, cancellation is passed on.
    LaunchedEffect(Unit) {
        scale = try {
            GymApi.effortScale(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    // Each edit updates local state first, so the field echoes the keystroke at once, then
    // launches its own request; runCatching swallows any error from that request, and the typed
    // value stays on screen.
    fun save(next: String) {
        scale = next
        scope.launch { runCatching { GymApi.putEffortScale(ctx, next) } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_done)) } },
        title = { Text(stringResource(R.string.mobile_gymSettingsTitle)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.mobile_gymSettingsHint), color = C.muted)
                // The value is copied into a local so the null check can smart-cast it; a
                // delegated var cannot be smart-cast.
                val v = scale
                if (v == null) {
                    Text(stringResource(R.string.mobile_loading), color = C.muted)
                } else {
                    OutlinedTextField(value = v, onValueChange = { save(it) }, singleLine = true)
                }
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}

/** Gym tab: Start · Plan · Library · History · Stats. */
@Composable
fun GymSheet(todayDate: LocalDate, onDismiss: () -> Unit) {
    val tr = stringResource(R.string.mobile_gymTab)
    val strTabs = listOf(
        stringResource(R.string.mobile_gymStart),
        stringResource(R.string.mobile_gymPlan),
        stringResource(R.string.mobile_gymLibrary),
        stringResource(R.string.mobile_gymHistory),
        stringResource(R.string.mobile_gymStats),
    )
    // Only the selected page uses rememberSaveable, so it survives activity recreation; the start,
    // session and settings state below uses remember and resets then.
    var page by rememberSaveable { mutableStateOf(GymPage.Home) }
    // The counter is passed into the sheet content and only goes up when a live session closes,
    // giving the content a changed value to react to.
    var refresh by remember { mutableIntStateOf(0) }
    // Start choices: pending routine to start, then the live session.
    var pendingStart by remember { mutableStateOf<GymApi.Routine?>(null) }
    var startSheetOpen by remember { mutableStateOf(false) }
    // Holds the session id together with the routine it was started from, or null routine for a
    // start without one; null overall means no workout is running.
    var liveSession by remember { mutableStateOf<Pair<String, GymApi.Routine?>?>(null) }
    var gymSettingsOpen by remember { mutableStateOf(false) }

    SheetFrame(tr, null, onDone = onDismiss, scroll = true) {
        gymSheetContent(
            strTabs,
            page,
            todayDate,
            refresh,
            pendingStart,
            startSheetOpen,
            liveSession,
            gymSettingsOpen,
        )
    }
    // The dialog only clears the flag on dismiss; its edits are saved as they happen.
    if (gymSettingsOpen) GymSettingsDialog(onDismiss = { gymSettingsOpen = false })

    // Start options for the pending routine, or for a start without one.
    if (pendingStart != null || startSheetOpen) {
        // In onPick, pendingStart is read into liveSession before being cleared; with routine R
        // pending and id "x" picked, liveSession becomes ("x", R), while clearing first would give
        // ("x", null).
        StartDialog(
            todayDate,
            pendingStart,
            onDismiss = {
                pendingStart = null
                startSheetOpen = false
            },
            onPick = { id ->
                liveSession = id to pendingStart
                pendingStart = null
                startSheetOpen = false
            },
        )
    }
    // Live workout session; closing it bumps the refresh counter.
    liveSession?.let { (id, routine) ->
        WorkoutScreen(
            id,
            routine,
            onDismiss = {
                liveSession = null
                refresh++
            },
        )
    }
}

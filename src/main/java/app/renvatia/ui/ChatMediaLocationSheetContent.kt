/*
 * Renders a bottom-sheet body that either sends the current location once or starts a live
 * location share for a chosen duration. Both actions follow the same path: set the caller-owned
 * working flag and note to the locating text, get a fix on the IO dispatcher, pass it to
 * AppContainer.I, then dismiss on success or show an error in the note. The working and note
 * states are shared with the caller and drive the UI, because presses are disabled while busy and
 * the note text changes colour. The one-shot send first checks the fine-location permission and
 * otherwise asks the caller's launcher for it.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.renvatia.core.design.R
import app.renvatia.net.LiveFix
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reports progress and failure only through note. If no fix can be obtained, the unavailable text
 * is shown and nothing is sent.
 */
private fun sendNow(locating: String, scope: CoroutineScope, working: MutableState<Boolean>, note: MutableState<String?>, ctx: Context, unavailable: String, convId: String, onDismiss: () -> Unit) {
    working.value = true; note.value = locating
    scope.launch {
        // The location lookup runs on the IO dispatcher so the launched coroutine does not block
        // the main thread while it waits for a fix.
        val loc = withContext(Dispatchers.IO) { AndroidLocationProvider(ctx).current() }
        if (loc == null) { working.value = false; note.value = unavailable }
        else {
            val r = AppContainer.I.sendLocationNow(convId, loc.latitude, loc.longitude, loc.accuracy)
            working.value = false
            // If the failed result carries no exception message, the generic unavailable text is
            // shown instead.
            if (r.isSuccess) onDismiss() else note.value = r.exceptionOrNull()?.message ?: unavailable
        }
    }
}

/**
 * Turns durationKey into a length in seconds, gets a first fix and asks the container to start
 * sharing with that fix as the initial position.
 */
private fun shareLive(locating: String, scope: CoroutineScope, working: MutableState<Boolean>, note: MutableState<String?>, onDismiss: () -> Unit, ctx: Context, noDevice: String, unavailable: String, convId: String, durationKey: String) {
    working.value = true; note.value = locating
    // Any key outside the four known ones falls back to two hours. For "eod", the length runs to
    // the next local midnight, so a press at 23:30 gives 1800 s, while one at 23:59:30 would give
    // 30 s and is raised to the 60 s floor.
    val secs: Long = when (durationKey) {
        "2h" -> 2L * 3600; "12h" -> 12L * 3600; "24h" -> 24L * 3600
        "eod" -> { val now = Instant.now().atZone(ZoneId.systemDefault()); Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault())).seconds.coerceAtLeast(60) }
        else -> 2L * 3600
    }
    scope.launch {
        // Tracking is requested before the first fix, so LiveFix is asked to track even when no
        // fix is found and the share is abandoned.
        LiveFix.ensureTracking(ctx)
        val first = withContext(Dispatchers.IO) { AndroidLocationProvider(ctx).current() }
        if (first == null) {
            working.value = false
            note.value = unavailable
            return@launch
        }
        // The duration is converted to milliseconds here, so the "2h" key becomes 7,200,000.
        val r = AppContainer.I.shareLiveLocationNow(convId, durationMs = secs * 1000, lat = first.latitude, lon = first.longitude, accuracy = first.accuracy)
        working.value = false
        // On failure with no exception message, the noDevice text is shown rather than the
        // unavailable text used in sendNow.
        if (r.isSuccess) onDismiss() else note.value = r.exceptionOrNull()?.message ?: noDevice
    }
}

/** Location sheet body, shown inside the ModalBottomSheet. The launcher, the working / note
 *  states and the resolved strings live in the caller. */
@Composable
internal fun ColumnScope.ChatMediaLocationSheetContent(
    convId: String,
    working: MutableState<Boolean>,
    note: MutableState<String?>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context,
    scope: CoroutineScope,
    locating: String,
    unavailable: String,
    noDevice: String,
    onDismiss: () -> Unit,
) = Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg).padding(bottom = S.xl),
    verticalArrangement = Arrangement.spacedBy(S.sm),
) {
        Text(stringResource(R.string.chat_location), color = C.ink, style = Txt.h3, fontWeight = FontWeight.SemiBold)
        // Read once per composition. The same value disables both action areas and sets the note
        // colour below.
        val busy = working.value
        Row(
            modifier = Modifier.fillMaxWidth().background(C.surface, RectangleShape).pressable(!busy) {
                // The location is sent only when fine-location permission is already granted.
                // Otherwise this press only launches the permission request, and nothing is sent
                // from here.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) sendNow(locating, scope, working, note, ctx, unavailable, convId, onDismiss)
                else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }.padding(S.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ink.myLocation, null, Modifier.size(24.dp), tint = C.blueText)
            Spacer(Modifier.width(S.sm))
            Text(stringResource(R.string.chat_sendLocation), color = C.ink, style = Txt.body, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(S.xs))
        Text(stringResource(R.string.chat_shareLive), color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.chat_shareLiveHint), color = C.muted, style = Txt.sm)
        // Live location needs location tracking; while it is off, offer a way to the GPS screen.
        if (!LiveFix.tracking) {
            Row(
                Modifier.fillMaxWidth().clip(Radii.md).background(C.yellow.copy(alpha = 0.14f), RectangleShape).padding(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.chat_trackingOff),
                    color = C.ink,
                    style = Txt.xs,
                    modifier = Modifier.weight(1f),
                )
                // The button appears only when chatNav is non-null. It dismisses the sheet before
                // opening the GPS screen.
                chatNav?.let { nav -> TextButton(onClick = { onDismiss(); nav.openGps(null) }) { Text(stringResource(R.string.chat_enableInPerms), style = Txt.xs) } }
            }
        }
        // chunked(2) splits the four duration options into two rows of two equal-width buttons,
        // and each button passes its key (v) to shareLive.
        listOf("2h" to R.string.chat_live2h, "12h" to R.string.chat_live12h, "24h" to R.string.chat_live24h, "eod" to R.string.chat_liveEod).chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                row.forEach { (v, labelRes) ->
                    Box(
                        Modifier.weight(1f).then(
                            if (C.style.terminal) Modifier.termPress(enabled = !busy)
                            else Modifier.background(C.blue.copy(alpha = 0.12f), RectangleShape)
                        ).pressable(!busy) { shareLive(locating, scope, working, note, onDismiss, ctx, noDevice, unavailable, convId, v) }.padding(vertical = S.md),
                        contentAlignment = Alignment.Center,
                    ) { Text(stringResource(labelRes), color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        // While busy the note holds the progress text and is shown muted. Once working is cleared,
        // any remaining note is an error and is shown in red.
        note.value?.let { Text(it, color = if (busy) C.muted else C.redText, style = Txt.sm) }
    }

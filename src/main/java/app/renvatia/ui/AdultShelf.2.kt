/*
 * Composes the private vault screen and shows the gate until the adult session is unlocked. Two
 * effects drive it. One is keyed on the session state: it syncs `unlocked`, polls idle time every
 * second, locks on timeout, then leaves the surface and drops private images. The other stages a
 * pending picker selection once the session is open, and bumps `reload`. The vault UI reads
 * `reload` to reset the open page, and both the copy request and staging write errors into the
 * shared `pickError`.
 */
package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.AdultApi
import app.renvatia.net.AdultIdle
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.work.AdultSelection
import app.renvatia.work.Uploads
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * The adult surface. It shows [AdultGate] until the adult session is unlocked, then the vault.
 * It also stages a pending picker selection into the **encrypted adult shelf**, but only for the
 * current owner and only while the session is unlocked.
 */
@Composable
fun AdultPane() {
    val context = LocalContext.current
    // Protect the whole adult surface, the gate included.
    PrivateSurface.Protect()
    // The session state; every change re-runs the inactivity watch below.
    val expiresAt by AdultApi.state.collectAsState()
    // `remember` seeds the flag from the live session, so no frame of adult content paints
    // before the gate.
    var unlocked by remember { mutableStateOf(AdultApi.unlocked) }
    // A null value means nothing is pending. Each new selection re-keys the staging effect below.
    val pendingState by AdultSelection.state.collectAsState()
    var pickError by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the effect that closes the open page. Staging and the grid's
    // report callback both bump it.
    var reload by remember { mutableIntStateOf(0) }
    var staging by remember { mutableStateOf(false) }
    val stateHolder = rememberSaveableStateHolder()
    DisposableEffect(Unit) {
        // Leaving composition drops the private images this pane showed.
        onDispose { forgetPrivateImages(context) }
    }
    // A renewed or ended session cancels this run at `delay`, so that run's lock and leave steps
    // are skipped. Only the newest run acts.
    LaunchedEffect(expiresAt) {
        // Captured before the loop, so `leaveSurface` fires only when this run began with an open
        // session, not when it started locked.
        val opened = AdultApi.unlocked
        unlocked = opened
        // Opening prompts upload work immediately.
        if (unlocked) Uploads.kick(context)
        // Enforce inactivity: poll once a second and lock the session when its idle window
        // has expired.
        var timedOut = false
        // The loop ends either because the session was locked elsewhere or because the idle window
        // expired. Only the idle case sets `timedOut`.
        while (AdultApi.unlocked) {
            delay(1_000)
            if (AdultIdle.expired) {
                timedOut = true
                break
            }
        }
        // Only a timeout locks with `true`. A session that is already locked is not locked again.
        if (timedOut) AdultApi.lock(context, true)
        // The session ending means leaving the adult surface.
        if (opened) AdultApi.leaveSurface(context)
        forgetPrivateImages(context)
        // Setting this to false recomposes the pane onto the gate.
        unlocked = false
    }

    // Keyed on `unlocked` as well, so a selection that arrived while locked is retried as soon as
    // the session opens.
    LaunchedEffect(unlocked, pendingState) {
        val s = pendingState ?: return@LaunchedEffect
        // A selection for another owner, or one with no URIs, is left in place rather than
        // consumed.
        if (s.owner != RenvaTiaAuth.userId(context) || s.uris.isEmpty()) return@LaunchedEffect
        // A picker result must never open the vault: wait until the session is unlocked, then
        // consume the selection once.
        if (!unlocked) return@LaunchedEffect
        staging = true
        try {
            // If enqueueing throws, the catch below still consumes the selection, so a failing
            // selection is dropped and not retried on every run.
            Uploads.enqueueAdult(context, s.uris, s.folderId)
            // Clear the selection only after it has been staged.
            AdultSelection.consumed(s)
            reload++
            pickError = null
        } catch (e: CancellationException) {
            // Cancellation is not a picker failure; the selection stays for the next run.
            throw e
        } catch (e: Exception) {
            // A null message leaves `pickError` null, so no error text is shown.
            pickError = e.message
            AdultSelection.consumed(s)
        } finally {
            // Runs on cancellation too, so the button label never stays on copying.
            staging = false
        }
    }
    if (!unlocked) {
        // The callback re-reads the live session, so a failed unlock leaves the gate in place.
        AdultGate { unlocked = AdultApi.unlocked }
        return
    }
    // Everything below composes ONLY while the session is unlocked. The "vault" key keeps the
    // vault's saved UI state apart from other surfaces.
    stateHolder.SaveableStateProvider("vault") {
    // One pager shared by the listing and the viewer.
    val gallery = rememberPagerState(pageCount = { 0 })
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Private vault", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            // Locking is always one tap away on the adult surface.
            OutlinedButton(onClick = { AdultApi.lock(context) }) { Text("Lock") }
        }
        // Errors reported by the copy request land in the same `pickError` slot as staging errors.
        OutlinedButton(
            onClick = {
                AdultApi.copyRequest(context) { err -> pickError = err }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (staging) "Copying photos…" else "Add photos") }
        // Shows the latest error from either path until a successful staging clears it.
        pickError?.let { message(it) }
        // An open page position can be stale on a fresh result set; clear it whenever the
        // listing reloads.
        LaunchedEffect(reload) { gallery.settled = -1 }
        // Back closes an open viewer first and returns to the adult grid.
        BackHandler(enabled = gallery.settled >= 0, onBack = { gallery.settled = -1 })
        // Only the current page's bytes are decrypted.
        LazyGrid(
            report = { reload++ },
            listing = { FolderListing { it.hidden } },
            tooltip = pageTooltip(gallery),
        ) { item ->
            AdultFolderGridCell(
                item = item,
                rowAlpha = pageRowAlpha(item, gallery),
            ) { gallery.settled = it }
        }
        // A `settled` value of -1 means no page is open, so the viewer is composed only after a
        // cell sets an index.
        if (gallery.settled >= 0) LazyViewer(gallery)
        GatedNotesArea(hidden = true)
    }
    }
}

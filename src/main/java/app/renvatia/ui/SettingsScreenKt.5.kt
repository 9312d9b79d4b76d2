/*
 * Builds the update row of the settings screen, which compares a published release with the
 * installed version and drives an install from it. Four remembered state holders (release,
 * progress, failed, canInstall) are written by effects, a lifecycle observer and the install
 * coroutine. The UI is re-derived from them on each recomposition. A non-null progress means an
 * install is running, which disables the install button.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.renvatia.core.design.R
import app.renvatia.net.AppUpdate
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.launch

// Update row of the settings screen: reads the published release, runs the install flow
// and shows its state.
@Composable
private fun UpdateRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered, so the installed version stays fixed while this row remains in
    // composition.
    val installed = remember { AppUpdate.installed(ctx) }
    val release = remember { mutableStateOf<AppUpdate.Release?>(null) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Re-read after returning from the settings screen: the user may have just allowed it.
    val canInstall = remember { mutableStateOf(AppUpdate.canInstall(ctx)) }

    // Runs once when the row enters composition; until it returns, release stays null and the
    // status falls through to the check note.
    LaunchedEffect(Unit) { release.value = AppUpdate.published(ctx) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes, and removed on
    // dispose so it never outlives the row.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) canInstall.value = AppUpdate.canInstall(ctx)
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    val found = release.value
    // False while no release has been read; otherwise AppUpdate.isNewer decides, given the
    // published and installed versions.
    val newer = found != null && AppUpdate.isNewer(found.version, installed)

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.mobile_setCheckUpdate), color = C.ink, style = Txt.body)
                // Branch order sets priority: a running install beats a failure, which beats a
                // found release. For example, progress 0.42 gives "42", and 0.999 truncates to
                // "99".
                val status = when {
                    progress.value != null -> stringResource(
                        R.string.mobile_setUpdateWorking, ((progress.value ?: 0f) * 100).toInt().toString(),
                    )
                    failed.value -> stringResource(R.string.mobile_setUpdateFailed)
                    // The found null check restates what newer already implies, so Kotlin can
                    // smart-cast found here.
                    newer && found != null ->
                        stringResource(R.string.mobile_setUpdateReady, found.version) + " · " + found.size
                    found != null -> stringResource(R.string.mobile_setUpToDate)
                    else -> stringResource(R.string.mobile_setCheckUpdateNote)
                }
                Text(
                    text = status,
                    color = if (failed.value) C.redText else C.muted, style = Txt.xs,
                )
            }
            // The installed version.
            Text(text = "v$installed", color = C.blueText, style = Txt.mono)
        }

        // Progress and install controls appear only when a newer release was found.
        if (newer && found != null) {
            // Download progress while an install runs.
            if (progress.value != null) {
                LinearProgressIndicator(
                    progress = { progress.value ?: 0f }, modifier = Modifier.fillMaxWidth(),
                    color = C.blue, trackColor = C.hover,
                )
            }
            if (!canInstall.value) {
                // Without install permission, offer to open its setting.
                Text(stringResource(R.string.mobile_setUpdateAllowNote), color = C.muted, style = Txt.xs)
                SecondaryButton(
                    stringResource(R.string.mobile_setUpdateAllow),
                    { AppUpdate.openInstallSetting(ctx) },
                )
            } else {
                PrimaryButton(
                    stringResource(R.string.mobile_setUpdateInstall),
                    {
                        // Clearing failed and setting progress to 0 before launching makes the
                        // status switch to the working text right away. It also disables the
                        // button at once, so a second tap cannot start another download.
                        failed.value = false
                        progress.value = 0f
                        // The scope comes from rememberCoroutineScope, so the download is
                        // cancelled if the row leaves composition.
                        scope.launch {
                            downloadUpdate(ctx, found, progress, failed)
                        }
                    },
                    enabled = progress.value == null,
                )
            }
        }
    }
}

/*
 * What the live-share sheet and the point sheet do on the server: make a share link, pause or
 * resume a device's sharing, end a link, offer a device's live location to friends and take such an
 * offer back, and delete one recorded fix. Each reports a failure's message to the sheet, and a
 * success by bumping the sheet's reload counter.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs [work]; its failure's message, or null on success. */
private suspend fun attempt(work: suspend () -> Unit): String? = try {
    work(); null
} catch (c: CancellationException) {
    throw c
} catch (e: Throwable) {
    e.message ?: e.javaClass.simpleName
}

/** A share link of [deviceId] for [duration] (GpsWebApi.DURATIONS); [onResult] gets the error or null. */
suspend fun createLink(ctx: Context, deviceId: String, duration: String, label: String?, onResult: (String?) -> Unit) =
    onResult(attempt { GpsWebApi.createShare(ctx, deviceId, duration, label) })

/** Pauses or resumes every share of [deviceId]. */
suspend fun setPaused(ctx: Context, deviceId: String, paused: Boolean, onResult: (String?) -> Unit) =
    onResult(attempt { GpsWebApi.setShareState(ctx, deviceId, if (paused) "pause" else "resume") })

/** Ends one share link. */
suspend fun endShare(ctx: Context, share: GpsWebApi.Share, reload: MutableState<Int>, error: MutableState<String?>) {
    error.value = attempt { GpsWebApi.deleteShare(ctx, share.id) }
    reload.value++
}

/** Offers [deviceId]'s live location to each friend picked; the ones offered leave the selection. */
suspend fun sendLiveShare(
    error: MutableState<String?>, selected: MutableState<Set<String>>, ctx: Context, deviceId: String,
    reload: MutableState<Int>, busy: MutableState<Boolean>,
) {
    for (handle in selected.value) {
        error.value = attempt { HomeApi.offer(ctx, "gps", deviceId, handle) }
        if (error.value != null) break
        selected.value = selected.value - handle
    }
    busy.value = false
    reload.value++
}

/** Takes back the live-location offer [given]. */
@Composable
fun GivenRowActions(scope: CoroutineScope, ctx: Context, given: HomeApi.Given, reload: MutableState<Int>, error: MutableState<String?>) {
    IconButton(onClick = {
        scope.launch { error.value = attempt { HomeApi.revoke(ctx, given.id) }; reload.value++ }
    }) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.gps_shareTakeBack)) }
}

/** Deletes the recorded fix [p] on the server, then tells [onDeleted]; a failure shows in [error]. */
suspend fun deletePointFix(ctx: Context, p: GpsApi.Point, onDeleted: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>) {
    error.value = attempt { GpsWebApi.deletePoint(ctx, p.id) }
    busy.value = false
    if (error.value == null) onDeleted()
}

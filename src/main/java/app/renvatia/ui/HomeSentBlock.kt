/*
 * Renders the list of items the user has sent, backed by Compose state holders that the caller
 * owns and passes into the constructor. The composable reads the sent list, the expand flag and
 * the paused-device set, so a change to any of them recomposes the block. Each row receives
 * optional actions, and a null action is passed when its status or field conditions fail. The
 * actions either open a preview through openEntry or start a coroutine on the given scope. When a
 * coroutine finishes its callback, it increments the shared reload counter.
 */
package app.renvatia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.AutoLoadMore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sent shares list with preview, resend and gps actions. */
class HomeSentBlock(
    private val givenDelegate: MutableState<List<HomeApi.Given>>,
    private val showAllGivenDelegate: MutableState<Boolean>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val pausedDevices: MutableState<Set<String>>,
    private val homeDelegate: MutableState<HomeApi.Home?>,
    private val viewingDelegate: MutableState<HomeViewerSelection?>,
    private val reload: MutableIntState,
) {
    /**
     * Delegates read and write through to the caller's MutableState, so setting showAllGiven here
     * changes the caller's state as well.
     */
    private var givenItems by givenDelegate
    private var showAllGiven by showAllGivenDelegate
    private val pausedIds by pausedDevices

    @Composable
    operator fun ColumnScope.invoke() {
            // An empty list shows only the placeholder card, and the load-more check further down
            // is also false in that case.
            if (givenItems.isEmpty()) {
                EmptyCard(stringResource(R.string.mobile_shNothingSent))
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(Radii.lg).background(C.surface).border(1.dp, C.border, Radii.lg),
                ) {
                    // The list stays capped at 12 rows until it is expanded. For example, 20 items
                    // show rows 0 to 11, and the remaining 8 appear once showAllGiven becomes
                    // true.
                    val shown = if (showAllGiven) givenItems else givenItems.take(12)
                    shown.forEachIndexed { i, g ->
                        if (i > 0) HorizontalDivider(color = C.border)
                        // Copying targetId into a local lets the null check and the uses below all
                        // refer to the same value.
                        val tid = g.targetId
                        ShareSentRow(
                            g = g,
                            playing = tid != null && tid in pausedIds,
                            onPlay = if (g.previewUrl != null) {{ openGiven(g, ctx) }} else null,
                            onWithdraw = if (g.status == "pending" || g.status == "accepted") {{ launchAccept(scope, ctx, g) }} else null,
                            onStop = if (g.targetType == "gps" && g.status == "accepted" && tid != null) {{ launchGps(scope, ctx, tid, tid in pausedIds) { reload.intValue++ } }} else null,
                            onResend = if (g.status == "declined" && tid != null) {{ scope.launch { runCatching { HomeApi.offer(ctx, g.targetType, tid, g.toHandle) }.onFailure { Toast.makeText(ctx, it.message ?: it.toString(), Toast.LENGTH_SHORT).show() }; reload.intValue++ } }} else null,
                        )
                    }
                }
            }
            // Only appears while rows are hidden. Loading more flips showAllGiven, which
            // recomposes the block with the full list.
            if (givenItems.size > 12 && !showAllGiven) AutoLoadMore(busy = false, key = givenItems.size, onLoad = { showAllGiven = true })
    }

    private fun openGiven(
        g: HomeApi.Given,
        ctx: Context,
    ) {
        // Builds an Entry from the sent item. The id falls back to g.id when targetId is null, and
        // a missing createdAt becomes an empty string.
        val entry = HomeApi.Entry(
            g.targetType,
            g.targetId ?: g.id,
            g.createdAt ?: "",
            g.title,
            null,
            g.previewUrl,
            null,
            null,
            false,
            null,
            null,
            null,
        )
        openEntry(ctx, homeDelegate, viewingDelegate, entry)
    }

    private fun launchAccept(scope: CoroutineScope, ctx: Context, g: HomeApi.Given) {
        // Runs acceptTask on the caller's scope rather than in composition, then increments reload
        // through its callback.
        scope.launch {
            acceptTask(ctx, g) { reload.intValue++ }
        }
    }

    private fun launchGps(
        scope: CoroutineScope,
        ctx: Context,
        tid: String,
        paused: Boolean,
        bump: () -> Unit,
    ) {
        // Hands the bump callback to gpsShareTask, so the reload counter changes only when that
        // task invokes it.
        scope.launch {
            gpsShareTask(ctx, tid, paused, bump)
        }
    }
}

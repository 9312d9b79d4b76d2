/*
 * Draws a compact tray for the signed-in user's upload jobs and recomputes all counts and progress
 * each time the job table's Flow emits. TransferTray narrows the jobs to the requested context and
 * shows a header with the overall percentage and the queued count. Below that it shows a live row
 * for the running job, using speed and ETA from rememberSpeed, then at most three paused rows and
 * three failed rows. Row actions launch UploadScheduler calls on the composition's coroutine
 * scope, and cancelling goes through a confirm dialog driven by confirmCancelJobId.
 * TransfersSheet holds the tray in a bottom sheet, and UploadScheduler changes a job's state.
 * UploadsDoneEffect watches the same table on its own and calls back when the completed count
 * rises.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.work.UploadEngine
import app.renvatia.work.Uploads
import app.renvatia.net.AdultApi
import app.renvatia.net.RenvaTiaAuth
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Transfer tray: upload progress, queued count, paused and failed jobs.
 * [adultOnly] renders only jobs uploaded in the adult context (category
 * `play/xxx/...`), and only while the adult area is unlocked.
 */
@Composable
fun TransferTray(adultOnly: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on adultOnly, so the query Flow is built once per mode and recompositions reuse the
    // same subscription. A missing user id is passed as an empty string.
    val jobs by remember(adultOnly) {
        UploadDatabase.get(context).jobs().all(RenvaTiaAuth.userId(context) ?: "", adultOnly)
    }.collectAsState(initial = emptyList())
    // A job is kept only when its category prefix matches the mode. For example, with adultOnly
    // false, category "play/xxx/a" gives true != false and is dropped. In adult mode
    // AdultApi.unlocked must also be true, and it is read on every recomposition.
    val scoped = jobs.filter { it.category.startsWith("play/xxx/") == adultOnly && (!adultOnly || AdultApi.unlocked) }
    // Only the first running job gets the live row, even if several are running.
    val running = scoped.firstOrNull { it.state == "running" }
    // Queued and waiting jobs both count as deferred; paused jobs are listed separately and are
    // not included here.
    val deferred = scoped.count {
        (it.state == "queued" || it.state == "waiting")
    }
    val failedJobs = scoped.filter { it.state == "failed" }
    val pausedJobs = scoped.filter { it.state == "paused" }
    var confirmCancelJobId by remember { mutableStateOf<Long?>(null) }
    // The dialog is composed before the early return, so it stays open even when no rows remain.
    // If the job has left the list, the body text is empty. Confirming launches the cancel and
    // clears the id at once, without waiting for the call to finish.
    confirmCancelJobId?.let { jid ->
        val destination = scoped.firstOrNull { it.id == jid }?.name ?: ""
        AlertDialog(
            onDismissRequest = { confirmCancelJobId = null },
            title = { Text(stringResource(R.string.cancelFileTitle)) },
            text = { Text(destination, style = Txt.sm) },
            confirmButton = { TextButton(onClick = { scope.launch { UploadScheduler.cancel(context, jid) }; confirmCancelJobId = null }) { Text(stringResource(R.string.files_remove), color = C.redText) } },
            dismissButton = { TextButton(onClick = { confirmCancelJobId = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // With nothing running, deferred, paused or failed, the tray emits no layout of its own.
    if (running == null && deferred == 0 && failedJobs.isEmpty() && pausedJobs.isEmpty()) return

    // Overall progress across every job that is still in flight.
    val active = scoped.filter { it.state in setOf("running", "queued", "waiting", "paused") }
    // Failed and done jobs are left out, so their bytes never weigh on the header percentage.
    val totalSize = active.sumOf { it.size }
    val totalSent = active.sumOf { it.sent }
    // Integer percentage with a clamp for sent exceeding size. For example, 50 sent of 200 total
    // gives 25. A zero total gives 0 instead of dividing by zero.
    val pct = if (totalSize > 0) ((totalSent * 100) / totalSize).toInt().coerceIn(0, 100) else 0
    // Read once during composition and captured by the draw lambda below.
    val border = C.border
    Column(
        Modifier
            .fillMaxWidth()
            .background(C.surface)
            .drawBehind {
                // A 1dp hairline at the top edge and another at the bottom edge; the sides have
                // none.
                drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
                drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            }
            .padding(horizontal = S.lg, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // The header needs running or deferred work, so a tray holding only paused or failed jobs
        // has no header and no percentage.
        if (running != null || deferred > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(28.dp).background(C.blue.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ink.upload, null, modifier = Modifier.size(18.dp), tint = C.blueText) }
                Spacer(Modifier.width(S.sm))
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.mobile_upTitle), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm)
                    if (deferred > 0) {
                        Text(stringResource(R.string.mobile_queued, deferred.toString()), color = C.muted, style = Txt.xs)
                    }
                }
                // Paused jobs are in the totals, so this can stay below 100 while uploads are
                // paused.
                Text("$pct%", color = C.blueText, fontWeight = FontWeight.SemiBold, style = Txt.h3)
            }
        }
        if (running != null) {
            // The bar's fraction is clamped to 0..1, and a zero-size job shows 0.
            val progress = if (running.size > 0) (running.sent.toFloat() / running.size).coerceIn(0f, 1f) else 0f
            // Speed samples are keyed by job id, so a new running job starts measuring from
            // scratch.
            val speed = rememberSpeed(running.id, running.sent)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Thumb(running.uri, running.mime)
                Spacer(Modifier.width(S.sm))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(running.name, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Box(Modifier.fillMaxWidth().height(6.dp).background(C.border)) {
                        // The fill never drops below 1% width, so a just-started upload still
                        // shows a sliver of bar.
                        Box(Modifier.fillMaxWidth(progress.coerceAtLeast(0.01f)).height(6.dp).background(C.blue))
                    }
                    val detail = buildString {
                        append("${humanBytes(running.sent)} / ${humanBytes(running.size)}")
                        if (speed > 0) {
                            append("  ·  ${humanBytes(speed.toLong())}/s")
                            // Remaining bytes divided by bytes per second, truncated to whole
                            // seconds. For example, 90 MB left at 1 MB/s gives 90 s, shown as
                            // "1m". 3700 s gives "1h 1m" and 45 s gives "45s". Spans from 60 up to
                            // 3599 s show minutes only.
                            val etaS = ((running.size - running.sent) / speed).toLong()
                            val eta = when {
                                etaS >= 3600 -> "${etaS / 3600}h ${(etaS % 3600) / 60}m"
                                etaS < 60 -> "${etaS}s"
                                else -> "${etaS / 60}m"
                            }
                            append("  ·  ~$eta")
                        }
                    }
                    Text(detail, color = C.muted, style = Txt.xs, maxLines = 1)
                }
                Spacer(Modifier.width(S.xs))
                SquareAction(Ink.pause, C.ink) { scope.launch { UploadScheduler.pause(context, running) } }
                SquareAction(Ink.close, C.redText) { confirmCancelJobId = running.id }
            }
        }
        // Only the first three paused jobs are drawn, and nothing shows how many more exist.
        for (job in pausedJobs.take(3)) {
            val jobPct = if (job.size > 0) ((job.sent * 100) / job.size).toInt().coerceIn(0, 100) else 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Thumb(job.uri, job.mime)
                Spacer(Modifier.width(S.sm))
                Column(Modifier.weight(1f)) {
                    Text(job.name, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stringResource(R.string.mobile_filesPaused) + " · $jobPct%", color = C.muted, style = Txt.xs)
                }
                SquareAction(Ink.play, C.blueText) { scope.launch { UploadScheduler.resume(context, job) } }
                SquareAction(Ink.close, C.redText) { confirmCancelJobId = job.id }
            }
        }
        for (job in failedJobs.take(3)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).background(C.red.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ink.error, null, modifier = Modifier.size(20.dp), tint = C.redText) }
                Spacer(Modifier.width(S.sm))
                Column(Modifier.weight(1f)) {
                    Text(job.name, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Falls back to the literal "failed" when the job has no error text.
                    Text(job.error ?: "failed", color = C.redText, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                SquareAction(Ink.refresh, C.blueText) { scope.launch { UploadScheduler.retry(context, job) } }
                // Unlike cancel, dismissing a failed job acts at once, with no confirmation
                // dialog.
                SquareAction(Ink.close, C.redText) { scope.launch { UploadScheduler.dismiss(context, job) } }
            }
        }
    }
}

/** Square bordered icon button used for the per-job actions. */
@Composable
private fun SquareAction(icon: ImageVector, tint: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(36.dp).border(1.dp, C.border, RectangleShape).pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, modifier = Modifier.size(18.dp), tint = tint) }
}

/**
 * Square thumb. Image/video previews load via Coil, videos get a play badge;
 * any other mime type shows a centered File icon.
 */
@Composable
private fun Thumb(uri: String, mime: String) {
    Box(modifier = Modifier.size(40.dp).background(C.raise, RectangleShape), contentAlignment = Alignment.Center) {
        // Both images and videos load a preview from the uri. The video badge is drawn after the
        // image, so it sits on top of it.
        if (mime.startsWith("image/") || mime.startsWith("video/")) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            if (mime.startsWith("video/")) {
                Icon(Ink.play, null, modifier = Modifier.size(16.dp).background(C.navy.copy(alpha = 0.5f), RectangleShape), tint = C.onBlue)
            }
        } else {
            Icon(Ink.file, null, modifier = Modifier.size(20.dp), tint = C.muted)
        }
    }
}

/** Smoothed bytes/sec for the live row over the last ~30s of the sent counter. */
@Composable
private fun rememberSpeed(id: Long, sent: Long): Double {
    // Holds (timestamp ms, sent bytes) pairs. It is remembered per job id but is not observable
    // state, so it changes only when the caller recomposes.
    val samples = remember(id) { ArrayDeque<Pair<Long, Long>>() }
    val now = System.currentTimeMillis()
    // A sample is added only when the sent counter changes, so recompositions with the same value
    // do not add points.
    if (samples.lastOrNull()?.second != sent) samples.addLast(now to sent)
    // Samples older than 30 s are dropped, but at least two are always kept so a rate can still be
    // taken after a long stall.
    while (samples.size > 2 && now - samples.first().first > 30_000) samples.removeFirst()
    val first = samples.firstOrNull() ?: return 0.0
    // Timestamps are taken at recomposition, not at the moment bytes were written, so the rate
    // follows how often the UI redraws.
    val dt = (samples.last().first - first.first) / 1000.0
    // Reports 0 until the samples span at least 2 s and the counter has grown. For example,
    // samples (0 ms, 0) and (4000 ms, 2,000,000) give dt 4 and 500,000 bytes/s.
    return if (dt < 2.0 || samples.last().second <= first.second) 0.0
    else (samples.last().second - first.second) / dt
}

/** Fires [onDone] whenever the user's completed-upload count increases (live). */
@Composable
fun UploadsDoneEffect(onDone: () -> Unit) {
    val context = LocalContext.current
    // Unlike the tray, this query is not split by adult context and is called without that
    // argument.
    // Null until the table is first read, so that read sets the baseline rather than counting as
    // uploads finished.
    val jobs by remember { UploadDatabase.get(context).jobs().all(RenvaTiaAuth.userId(context) ?: "") }
        .collectAsState(initial = null)
    // -1 marks "no baseline yet", so the first count the effect sees only sets prevDone.
    var prevDone by remember { mutableStateOf(-1) }
    val done = jobs?.count { it.state == "done" } ?: return
    // The effect restarts whenever the done count changes. A rise fires onDone, and a drop only
    // lowers the baseline.
    LaunchedEffect(done) {
        if (prevDone >= 0 && done > prevDone) onDone()
        prevDone = done
    }
}

/** The transfers sheet (the Files menu's Transfers, a notice's deep link): the tray of uploads. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransfersSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(Modifier.fillMaxWidth().padding(bottom = S.xl)) {
            Text(stringResource(R.string.mobile_filesTransfers), Modifier.padding(S.md), color = C.ink, style = Txt.h3)
            TransferTray()
        }
    }
}

/** What the tray's buttons do to one upload job. */
object UploadScheduler {
    private suspend fun set(ctx: Context, job: UploadJob, state: String) {
        val dao = UploadDatabase.get(ctx).jobs()
        dao.byId(job.id)?.let { dao.update(it.copy(state = state, error = null)) }
    }

    /** Stops the job where it is; its server session is kept for resume. */
    suspend fun pause(ctx: Context, job: UploadJob) {
        set(ctx, job, "paused")
        UploadEngine.stop(job.id)
    }

    /** Queues a paused job again; it goes on from the parts the server has. */
    suspend fun resume(ctx: Context, job: UploadJob) {
        set(ctx, job, "queued")
        Uploads.kick(ctx)
    }

    /** Queues a failed job again. */
    suspend fun retry(ctx: Context, job: UploadJob) = resume(ctx, job)

    /** Forgets a failed job. */
    suspend fun dismiss(ctx: Context, job: UploadJob) = cancel(ctx, job.id)

    /** Stops the job [id] if it runs and drops it from the queue. */
    suspend fun cancel(ctx: Context, id: Long) {
        UploadDatabase.get(ctx).jobs().delete(id)
        UploadEngine.stop(id)
    }
}

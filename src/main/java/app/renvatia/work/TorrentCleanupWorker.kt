/*
 * Runs torrent storage reconciliation for one owner as unique WorkManager work. schedule enqueues
 * it under a key derived from the owner, and doWork checks the signed-in user again before it
 * calls TorrentLibrary.reconcile. It turns the outcome into success, retry or failure.
 */
package app.renvatia.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import app.renvatia.net.RenvaTiaAuth
import app.renvatia.torrent.TorrentFiles

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Background reconciler for an owner's torrent storage. It retries while reconciliation reports
 * pending work. It may run while logged out, so it only acts when the owner still matches.
 */
class TorrentCleanupWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val owner = inputData.getString("owner")
            ?: return Result.success()
        if (RenvaTiaAuth.userId(applicationContext) != owner) {
            return Result.success()
        }
        return try {
            // When reconcile returns true, work remains, so the run retries with the exponential
            // backoff set in schedule.
            if (TorrentLibrary.reconcile(applicationContext, owner)) Result.retry() else Result.success()
        } catch (t: CancellationException) {
            // Cancellation is rethrown so that the generic handler below does not turn it into a
            // retry or a failure.
            throw t
        } catch (t: Exception) {
            // runAttemptCount starts at 0, so errors on attempts 0 to 5 retry and a seventh
            // failing run ends as failure.
            if (runAttemptCount < 6) Result.retry() else Result.failure()
        }
    }

    companion object {
        fun schedule(ctx: Context, owner: String) {
            val request = OneTimeWorkRequestBuilder<TorrentCleanupWorker>()
                .setInputData(workDataOf("owner" to owner))
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves a pending or running request for the same owner key in place and drops
            // the new one, so repeated calls do not stack runs.
            WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                "torrent-cleanup:${TorrentFiles.ownerKey(owner)}",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}

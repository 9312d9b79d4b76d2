/*
 * Runs the signed-in account's upload queue in the app's process, one job at a time, oldest first:
 * each job goes through UploadRun and is marked done (finishUploadOne) or failed with the error's
 * message. A job paused, cancelled or left behind by another account while it runs is stopped
 * without being marked; a job cut off by the process ending runs again (and resumes its server
 * session) the next time the queue is started.
 */
package app.renvatia.work

import android.content.Context
import android.net.Uri
import app.renvatia.LogBus
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.data.UploadJobDao
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.UploadApi
import app.renvatia.net.UploadRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object UploadEngine {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var runner: Job? = null
    private var kicked = false

    /** The job being sent now and the coroutine sending it. */
    @Volatile private var current: Pair<Long, Job>? = null

    /** Starts working through the queue unless it is already being worked through. */
    @Synchronized
    fun start(ctx: Context) {
        if (runner?.isActive == true) {
            kicked = true
            return
        }
        val app = ctx.applicationContext
        runner = scope.launch {
            val dao = UploadDatabase.get(app).jobs()
            while (true) {
                val owner = RenvaTiaAuth.userId(app) ?: if (again()) continue else break
                val job = dao.next(owner) ?: if (again()) continue else break
                val run = launch { runOne(app, dao, job, owner) }
                current = job.id to run
                run.join()
                current = null
            }
        }
    }

    /** Whether the queue was started again since the runner last looked; if not, the runner is let go. */
    @Synchronized
    private fun again(): Boolean {
        if (kicked) {
            kicked = false
            return true
        }
        runner = null
        return false
    }

    /** Stops the job [id] if it is being sent now; its row is left as the caller set it. */
    fun stop(id: Long) {
        current?.takeIf { it.first == id }?.second?.cancel()
    }

    /** The job's row as it stands, while it still runs for [owner]; else the upload stops here. */
    suspend fun ensureRunning(ctx: Context, job: UploadJob, owner: String): UploadJob {
        val row = UploadDatabase.get(ctx).jobs().byId(job.id)
        if (row == null || row.state != "running" || row.ownerId != owner) throw CancellationException("upload stopped")
        return row
    }

    private suspend fun runOne(ctx: Context, dao: UploadJobDao, job: UploadJob, owner: String) {
        dao.update(job.copy(state = "running", tries = job.tries + 1, error = null))
        val picked = UploadApi.Picked(
            Uri.parse(job.uri), job.name, job.mime, job.size, job.sha256, job.folderId, job.capturedAt, job.gpsLat, job.gpsLng,
        )
        // Progress comes from the HTTP threads; the newest count is written, in order.
        val sent = MutableStateFlow(job.sent)
        val writer = scope.launch { sent.collect { dao.setSent(job.id, it) } }
        try {
            val run = UploadRun(
                job.category, true, picked, ctx, job.sessionId,
                onSession = { id -> scope.launch { dao.setSession(job.id, id) } },
                onProgress = { done, _ -> sent.value = done },
                expectedOwner = owner,
            )
            val done = coroutineScope { run(this) }
            writer.cancelAndJoin()
            finishUploadOne(ctx, job, owner, dao, done)
            LogBus.log("UP", "done ${job.id} → ${done.fileId}")
        } catch (e: CancellationException) {
            // Paused or cancelled: the row says so already. Cut off otherwise (another account
            // signed in): it waits for its owner.
            withContext(NonCancellable) {
                dao.byId(job.id)?.takeIf { it.state == "running" }?.let { dao.update(it.copy(state = "queued")) }
            }
        } catch (e: Exception) {
            LogBus.log("UP", "failed ${job.id}: ${e.message}")
            dao.byId(job.id)?.takeIf { it.state == "running" }
                ?.let { dao.update(it.copy(state = "failed", error = e.message ?: e.javaClass.simpleName)) }
        } finally {
            writer.cancel()
        }
    }
}

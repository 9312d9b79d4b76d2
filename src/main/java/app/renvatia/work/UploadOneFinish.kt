/*
 * Once the server returns a file ID, the upload job is marked done. Any subtitle jobs attached to
 * a finished movie are then relinked to that ID, and a photo tagged for an expense or a bill
 * friend is attached to it.
 */
package app.renvatia.work

import android.content.Context

import app.renvatia.data.UploadJob
import app.renvatia.data.UploadJobDao
import app.renvatia.net.CalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.net.UploadApi

/** Persists a completed upload and ties a movie-subtitle job to its issued file ID. */
internal suspend fun finishUploadOne(
    ctx: Context,
    job: UploadJob,
    owner: String,
    dao: UploadJobDao,
    done: UploadApi.Done,
) {
    val owned = UploadEngine.ensureRunning(ctx, job, owner)
    // The item the file was picked for takes it before the job counts as done.
    linkUpload(ctx, job.then, done.fileId)
    val completed = owned.copy(
        state = "done",
        sent = job.size,
        fileId = done.fileId,
        sha256 = done.sha256 ?: job.sha256,
        doneAt = System.currentTimeMillis(),
    )
    dao.update(completed)
    // Subtitle jobs queued earlier refer to the movie by movie-subtitle-job:<id>. After this call
    // they refer to it by movie-subtitle:<fileId>.
    // A photo picked for an expense or a bill friend goes to it once it is a file.
    job.then?.let { tag ->
        when (tag.substringBefore(':')) {
            "expense-photo" -> CalendarApi.addExpensePhoto(ctx, tag.substringAfter(':'), done.fileId)
            "friend-photo" -> ThingsApi.friends(ctx).firstOrNull { it.id == tag.substringAfter(':') }?.let {
                ThingsApi.updateFriend(ctx, it.id, it.name, it.colour, done.fileId, false)
            }
        }
    }
    if (job.then == "movie") {
        dao.resolveSubtitleJobs(
            owner,
            "movie-subtitle-job:${job.id}",
            "movie-subtitle:${done.fileId}",
        )
    }
}

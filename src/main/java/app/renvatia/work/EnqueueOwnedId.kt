/*
 * Inserts an upload job for the expected owner and returns the DAO's insert result. It first
 * checks that any movie-subtitle job it attaches to exists and belongs to that owner.
 */
package app.renvatia.work

import app.renvatia.data.UploadJob
import app.renvatia.data.UploadJobDao

import java.io.File

internal suspend fun enqueueOwnedId(
    then: String?,
    expectedOwner: String,
    dao: UploadJobDao,
    uri: String,
    name: String,
    mime: String,
    source: File,
    category: String,
    movieMatch: String?,
): Long {
    val sourceJob = if (then?.startsWith("movie-subtitle-job:") == true) {
        // For movie-subtitle-job:42, the text after the last colon parses to 42 and that job is
        // loaded. A non-numeric suffix gives null.
        then.substringAfterLast(':').toLongOrNull()?.let { dao.byId(it) }
    } else {
        null
    }
    // A missing or foreign source job rejects the attachment, and so does a suffix that failed to
    // parse.
    if (then?.startsWith("movie-subtitle-job:") == true &&
        (sourceJob == null || sourceJob.ownerId != expectedOwner)
    ) {
        throw IllegalArgumentException("attachment_account_changed")
    }
    // A finished movie is linked by file ID here, because finishUploadOne only rewrites jobs that
    // exist when it runs.
    val resolvedThen = if (sourceJob?.state == "done" && sourceJob.fileId != null) {
        "movie-subtitle:${sourceJob.fileId}"
    } else {
        then
    }
    return dao.insert(
        UploadJob(
            uri = uri,
            name = name,
            mime = mime,
            size = source.length(),
            category = category,
            then = resolvedThen,
            sourceUri = uri,
            ownerId = expectedOwner,
            movieMatch = movieMatch,
        ),
    )
}

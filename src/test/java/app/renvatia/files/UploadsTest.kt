/*
 * The upload queue against the server replacement: a small file goes up in one PUT, a large one in
 * parts, and the same bytes again are deduplicated to the stored file; the Drive lists what arrived
 * and serves back the same bytes.
 */
package app.renvatia.files

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.net.ApiClient
import app.renvatia.net.DriveApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.UploadScheduler
import app.renvatia.work.Uploads
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    @After fun end() = Jobs.signOut()

    @Test fun queuedFilesReachTheDriveWithTheirBytes() = runBlocking {
        Jobs.signIn(Jobs.account())
        val small = Random.nextBytes(3000)
        val large = Random.nextBytes(12 shl 20)   // three parts of 5 MiB
        val a = Drive.deviceFile("note.txt", small)
        val b = Drive.deviceFile("clip.bin", large)
        Uploads.enqueue(ctx, listOf(a, b), "drive")
        val done = awaitJobs(2)
        val listing = DriveApi.list(ctx)
        for ((job, bytes) in done.sortedBy { it.id }.zip(listOf(small, large))) {
            val f = listing.files.single { it.id == job.fileId }
            assertEquals(bytes.size.toLong(), f.size)
            assertArrayEquals(bytes, ApiClient.bytes(ctx, DriveApi.viewUrl(ctx, f.id)))
        }
        // the same bytes under another name are not sent again
        Uploads.enqueue(ctx, listOf(Drive.deviceFile("again.txt", small)), "drive")
        val again = awaitJobs(3).maxBy { it.id }
        assertEquals(done.minBy { it.id }.fileId, again.fileId)
        assertEquals(2, DriveApi.list(ctx).files.size)
    }

    @Test fun aPausedUploadGoesOnFromThePartsTheServerHas() = runBlocking {
        Jobs.signIn(Jobs.account())
        val big = Random.nextBytes((16 shl 20) + 123)   // four parts, the last of 123 bytes
        Uploads.enqueue(ctx, listOf(Drive.deviceFile("long.mov", big)), "drive")
        val job = Drive.awaitJobs { all -> all.firstOrNull { it.state == "running" && it.sessionId != null } }
        UploadScheduler.pause(ctx, job)
        Drive.awaitJobs { all -> all.firstOrNull { it.state == "paused" || it.state == "done" } }
        UploadScheduler.resume(ctx, job)
        val done = Drive.awaitJobs { all -> all.firstOrNull { it.state == "done" } }
        assertEquals(job.sessionId, done.sessionId)
        assertArrayEquals(big, ApiClient.bytes(ctx, DriveApi.viewUrl(ctx, done.fileId!!)))
    }

    /** Waits until [n] of the account's jobs are done (failing on a failed one). */
    private suspend fun awaitJobs(n: Int): List<UploadJob> = withTimeout(60_000) {
        val jobs = UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!)
        jobs.first { all ->
            all.firstOrNull { it.state == "failed" }?.let { error("upload failed: ${it.error}") }
            all.count { it.state == "done" } >= n
        }.filter { it.state == "done" }
    }
}

/*
 * Stores the automatic backup settings in a private preferences file and runs backup through
 * WorkManager. Turning backup on or off reschedules an hourly periodic job or cancels it, and
 * runNow queues a single run. scan walks MediaStore for images and videos dated from the since day
 * onward. It skips ids already recorded with the same size and passes new items in batches of 40
 * to Uploads.enqueue, aimed at the Drive folder that cameraFolder finds. Counters and the last-run
 * time go back into the same preferences, and forget clears them along with the seen table.
 * BackupWorker is the work both jobs run.
 */
package app.renvatia.work

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.renvatia.LogBus
import app.renvatia.data.BackupSeen
import app.renvatia.data.UploadDatabase
import app.renvatia.media.MediaOriginal
import app.renvatia.net.DriveApi
import app.renvatia.net.RenvaTiaAuth
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

object Backup {

    /**
     * Unique name of the periodic job; the one-off run uses "backup-now", so the two never replace
     * each other.
     */
    private const val WORK = "backup"
    private const val PREFS = "backup"

    /** Whether automatic backup is switched on. */
    fun enabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("enabled", false)

    /**
     * apply updates the in-memory preferences at once, so schedule reads the new flag straight
     * away.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edit = prefs.edit().putBoolean("enabled", on)
        if (on && !prefs.contains("since")) edit.putString("since", LocalDate.now().toString())
        edit.apply()
        schedule(ctx)
    }

    /** Earliest date backed up — media before it is ignored. Defaults to today. */
    fun since(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("since", null) ?: LocalDate.now().toString() // yyyy-MM-dd

    /**
     * Does not reschedule; the date only takes effect on the next scan. If the value cannot be
     * parsed as yyyy-MM-dd, scan falls back to 0, which means no date filter.
     */
    fun setSince(ctx: Context, date: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("since", date).apply()
    }

    fun last(ctx: Context): Long = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong("last", 0L)

    fun queued(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt("queued", 0)

    fun scanned(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt("scanned", 0)

    /**
     * KEEP ignores a second request while a run is still pending or running.
     */
    fun runNow(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "backup-now",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<BackupWorker>().build(),
        )
    }

    /**
     * Walk the MediaStore and enqueue anything not seen before.
     * Needs full photo access; under partial access nothing is scanned.
     *
     * `media_type` is filtered to images+video only, since Files.getContentUri("external")
     * also yields other file types.
     */
    suspend fun scan(context: Context): Int {
        // Each guard returns 0 without updating the counters or the last-run time.
        if (!MediaOriginal.hasPermissions(context)) return 0
        if (MediaOriginal.isPartial(context)) return 0
        if (RenvaTiaAuth.userId(context) == null) return 0

        val db = UploadDatabase.get(context)
        // Start of the since day in the device time zone, in milliseconds.
        val sinceMs = runCatching {
            LocalDate.parse(since(context))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrDefault(0L)
        // If Drive lookup or creation fails, the scan stops before anything is marked seen, so the
        // next run tries again.
        val folderId = cameraFolder(context) ?: return 0
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var scannedCount = 0
        var enqueued = 0
        val fresh = mutableListOf<Pair<Uri, BackupSeen>>()

        // Enqueues the pending batch; only items actually enqueued are marked seen and counted.
        suspend fun push() {
            if (fresh.isEmpty()) return
            val enqueuedSet = Uploads.enqueue(
                context, fresh.map { it.first }, "drive", folderId = folderId,
            ).toSet()
            // Items that Uploads.enqueue did not return stay unmarked, so the next scan offers
            // them again.
            for ((_, seen) in fresh.filter { it.first in enqueuedSet }) {
                db.seen().insert(seen)
                enqueued++
            }
            fresh.clear()
        }

        // DATE_TAKEN is in milliseconds but DATE_ADDED is in seconds, hence the second argument
        // sinceMs / 1000; for example, 1,700,000,000,000 ms becomes 1,700,000,000. Rows that have
        // no DATE_TAKEN are matched on DATE_ADDED instead. If the query returns null, the counters
        // below still record 0 scanned.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN,
            ),
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN " +
                "(${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, " +
                "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) " +
                "AND (${MediaStore.MediaColumns.DATE_TAKEN} >= ? OR " +
                "(${MediaStore.MediaColumns.DATE_TAKEN} IS NULL AND " +
                "${MediaStore.MediaColumns.DATE_ADDED} >= ?))",
            arrayOf(sinceMs.toString(), (sinceMs / 1000).toString()),
            "${MediaStore.Files.FileColumns.DATE_ADDED} ASC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val typeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            while (c.moveToNext()) {
                scannedCount++
                val id = c.getLong(idCol)
                val size = c.getLong(sizeCol)
                // Seen entries are keyed by id and size, so a file whose size has changed is
                // treated as new and queued again.
                if (db.seen().has(id, size) > 0) continue
                // Uses the video or image collection for the content URI, depending on the row's
                // type.
                val base = if (c.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                fresh += Pair(ContentUris.withAppendedId(base, id), BackupSeen(id, size))
                // Flushing every 40 rows writes seen records as the scan goes, so batches already
                // flushed are kept if the scan is cut short.
                if (fresh.size >= 40) {
                    push()
                }
            }
        }
        // Sends the last batch of fewer than 40 items.
        push()
        // scanned is this scan's count; queued accumulates across scans.
        prefs.edit()
            .putInt("scanned", scannedCount)
            .putInt("queued", prefs.getInt("queued", 0) + enqueued)
            .putLong("last", System.currentTimeMillis())
            .apply()
        LogBus.log("BACKUP", "scanned $scannedCount, queued $enqueued")
        return enqueued
    }

    /** Drive folder named "Camera", created under the root if missing; its id is cached in prefs. */
    private suspend fun cameraFolder(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A cached id is returned without any network call.
        prefs.getString("folder", null)?.let { return it }
        return runCatching {
            val home = DriveApi.list(context)
            // The match ignores case, and the first matching folder wins.
            val id = home.folders.find { it.name.equals("Camera", true) }?.id
                ?: DriveApi.createFolder(context, "Camera", home.rootFolderId).id
            // The id is only cached after success; any exception makes the function return null.
            prefs.edit().putString("folder", id).apply()
            id
        }.getOrNull()
    }

    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        if (!enabled(ctx)) {
            wm.cancelUniqueWork(WORK)
            return
        }
        // UPDATE changes the existing job's request in place, so calling schedule again after
        // upload settings change applies the new constraints.
        wm.enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (Uploads.wifiOnlyAll(ctx) || Uploads.wifiOnlyLarge(ctx)) NetworkType.UNMETERED
                            else NetworkType.CONNECTED
                        )
                        .setRequiresCharging(Uploads.chargingOnly(ctx))
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build(),
        )
    }

    /** Cancels backup work and drops its settings and seen-ids. */
    suspend fun forget(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(WORK)
        wm.cancelUniqueWork("backup-now")
        // Also removes the cached folder id and the since date, which then defaults to today
        // again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // A failure while clearing the seen table is swallowed, so forget still finishes.
        runCatching { UploadDatabase.get(context).seen().clear() }
    }
}

/** One backup run (hourly, or "back up now"): a scan that queues what is new. */
class BackupWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        Backup.scan(applicationContext)
        return Result.success()
    }
}

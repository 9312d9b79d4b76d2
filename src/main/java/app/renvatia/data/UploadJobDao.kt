/*
 * The upload_jobs table: one row per queued file (UploadJob). UploadJobDao_Impl reads and writes it
 * through the database's SQLite helper with the values as statement parameters; its flows query
 * again whenever the table changes.
 */
package app.renvatia.data

import android.content.ContentValues
import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * UploadJobDao_Impl below implements this with SQL run through the Room database's open helper;
 * suspend calls run on Dispatchers.IO, and the two Flow methods query again after each write to
 * upload_jobs.
 */
interface UploadJobDao {
    /** Stores a new job; its row id. */
    suspend fun insert(job: UploadJob): Long

    /**
     * Null when no row has that id.
     */
    suspend fun byId(id: Long): UploadJob?

    /** Writes every field of [job] to its row. */
    suspend fun update(job: UploadJob)

    /**
     * An id with no row changes nothing.
     */
    suspend fun delete(id: Long)

    /** Bytes sent so far, set alone so a state set meanwhile (paused) stays. */
    suspend fun setSent(id: Long, sent: Long)

    /**
     * Writes only sessionId, as setSent writes only sent, so fields saved by another write in
     * between are kept.
     */
    suspend fun setSession(id: Long, sessionId: String)

    /** The owner's oldest job that waits to run (or was cut off while running). */
    suspend fun next(ownerId: String): UploadJob?

    /** Points the owner's jobs whose `then` is [from] at [to]. */
    suspend fun resolveSubtitleJobs(ownerId: String, from: String, to: String)

    /** The owner's jobs not yet done or failed. */
    fun activeCount(ownerId: String): Flow<Int>

    /** The owner's jobs, newest first; with [adultOnly] only those of the private area. */
    fun all(ownerId: String, adultOnly: Boolean = false): Flow<List<UploadJob>>
}

class UploadJobDao_Impl(private val db: RoomDatabase) : UploadJobDao {
    /**
     * The order here fixes the cursor indexes Cursor.job reads (0 is id, 22 is movieMatch), so a
     * new column must be added here, in job() and in CREATE at the same position.
     */
    private val columns = "`id`, `uri`, `name`, `mime`, `size`, `category`, `folderId`, `then`, `capturedAt`, " +
        "`gpsLat`, `gpsLng`, `sha256`, `sessionId`, `state`, `sent`, `error`, `tries`, `fileId`, `createdAt`, " +
        "`doneAt`, `sourceUri`, `ownerId`, `movieMatch`"

    /**
     * id is put only when non-zero, so a new job with id 0 reaches insert without an id column and
     * SQLite's AUTOINCREMENT picks one.
     */
    private fun values(j: UploadJob) = ContentValues().apply {
        if (j.id != 0L) put("id", j.id)
        put("uri", j.uri); put("name", j.name); put("mime", j.mime); put("size", j.size)
        put("category", j.category); put("folderId", j.folderId); put("then", j.then)
        put("capturedAt", j.capturedAt); put("gpsLat", j.gpsLat); put("gpsLng", j.gpsLng)
        put("sha256", j.sha256); put("sessionId", j.sessionId); put("state", j.state); put("sent", j.sent)
        put("error", j.error); put("tries", j.tries); put("fileId", j.fileId); put("createdAt", j.createdAt)
        put("doneAt", j.doneAt); put("sourceUri", j.sourceUri); put("ownerId", j.ownerId); put("movieMatch", j.movieMatch)
    }

    /**
     * Double is tested before Number so gpsLat 48.2 binds as 48.2, not 48; other numbers such as
     * size or tries bind as integers, and anything else binds as its text.
     */
    private fun SupportSQLiteStatement.bind(i: Int, v: Any?) = when (v) {
        null -> bindNull(i)
        is String -> bindString(i, v)
        is Double -> bindDouble(i, v)
        is Number -> bindLong(i, v.toLong())
        else -> bindString(i, v.toString())
    }

    /**
     * Both check isNull first, so a nullable column reads back as Kotlin null.
     */
    private fun Cursor.str(i: Int) = if (isNull(i)) null else getString(i)
    private fun Cursor.dbl(i: Int) = if (isNull(i)) null else getDouble(i)

    /**
     * getString and getLong are used directly only for the columns CREATE marks NOT NULL; every
     * nullable column goes through str, dbl or an isNull check.
     */
    private fun Cursor.job() = UploadJob(
        id = getLong(0), uri = getString(1), name = getString(2), mime = getString(3), size = getLong(4),
        category = getString(5), folderId = str(6), then = str(7), capturedAt = str(8), gpsLat = dbl(9),
        gpsLng = dbl(10), sha256 = str(11), sessionId = str(12), state = getString(13), sent = getLong(14),
        error = str(15), tries = getInt(16), fileId = str(17), createdAt = getLong(18),
        doneAt = if (isNull(19)) null else getLong(19), sourceUri = str(20), ownerId = str(21), movieMatch = str(22),
    )

    /**
     * The extra arguments fill the ? placeholders in [sql] in order; use closes the cursor even
     * when a row fails to convert.
     */
    private fun list(sql: String, vararg args: Any): List<UploadJob> =
        db.openHelper.readableDatabase.query("SELECT $columns FROM `upload_jobs` $sql", args).use { c ->
            buildList { while (c.moveToNext()) add(c.job()) }
        }

    /** A write in a transaction, so the invalidation tracker tells the flows when it ends. */
    private suspend fun <T> write(block: (SupportSQLiteDatabase) -> T): T =
        withContext(Dispatchers.IO) { db.runInTransaction<T> { block(db.openHelper.writableDatabase) } }

    /**
     * The column and placeholder lists are built from the same keys, so they always match: a job
     * with id 0 gives 22 columns and 22 ?s. executeInsert returns the new row id.
     */
    override suspend fun insert(job: UploadJob): Long = write { db ->
        val v = values(job)
        val keys = v.keySet().toList()
        db.compileStatement("INSERT INTO `upload_jobs` (${keys.joinToString { "`$it`" }}) VALUES (${keys.joinToString { "?" }})")
            .use { s -> keys.forEachIndexed { i, k -> s.bind(i + 1, v.get(k)) }; s.executeInsert() }
    }

    override suspend fun byId(id: Long): UploadJob? =
        withContext(Dispatchers.IO) { list("WHERE `id` = ?", id).firstOrNull() }

    override suspend fun update(job: UploadJob) {
        val v = values(job)
        val keys = v.keySet().toList()
        // The arguments are the values in key order followed by job.id, which fills the final ? of
        // the WHERE clause.
        write { it.execSQL("UPDATE `upload_jobs` SET ${keys.joinToString { "`$it` = ?" }} WHERE `id` = ?", (keys.map { k -> v.get(k) } + job.id).toTypedArray()) }
    }

    override suspend fun delete(id: Long) {
        write { it.delete("upload_jobs", "`id` = ?", arrayOf(id)) }
    }

    override suspend fun setSent(id: Long, sent: Long) {
        write { it.execSQL("UPDATE `upload_jobs` SET `sent` = ? WHERE `id` = ?", arrayOf<Any>(sent, id)) }
    }

    override suspend fun setSession(id: Long, sessionId: String) {
        write { it.execSQL("UPDATE `upload_jobs` SET `sessionId` = ? WHERE `id` = ?", arrayOf<Any>(sessionId, id)) }
    }

    /**
     * Ids only grow under AUTOINCREMENT, so ORDER BY id with LIMIT 1 gives the oldest matching
     * row.
     */
    override suspend fun next(ownerId: String): UploadJob? = withContext(Dispatchers.IO) {
        list("WHERE `ownerId` = ? AND `state` IN ('queued', 'waiting', 'running') ORDER BY `id` LIMIT 1", ownerId).firstOrNull()
    }

    /**
     * Rewrites every row of that owner whose then equals [from]; when none match, nothing changes.
     */
    override suspend fun resolveSubtitleJobs(ownerId: String, from: String, to: String) {
        write { it.execSQL("UPDATE `upload_jobs` SET `then` = ? WHERE `ownerId` = ? AND `then` = ?", arrayOf<Any>(to, ownerId, from)) }
    }

    /**
     * Counts in Kotlin over the whole list from all(), so it emits again after any write to the
     * table, even when the count stays the same.
     */
    override fun activeCount(ownerId: String): Flow<Int> = all(ownerId).map { jobs -> jobs.count { it.state !in setOf("done", "failed") } }

    /**
     * createFlow emits once when collection starts and again after each transaction that touches
     * upload_jobs; flowOn moves the re-query onto IO. The LIKE needs the trailing slash: category
     * "play/xxx/clips" matches, "play/xxx" does not.
     */
    override fun all(ownerId: String, adultOnly: Boolean): Flow<List<UploadJob>> =
        db.invalidationTracker.createFlow("upload_jobs").map {
            if (adultOnly) list("WHERE `ownerId` = ? AND `category` LIKE 'play/xxx/%' ORDER BY `id` DESC", ownerId)
            else list("WHERE `ownerId` = ? ORDER BY `id` DESC", ownerId)
        }.flowOn(Dispatchers.IO)

    companion object {
        // Column order matches columns. Which columns are NOT NULL matches the direct reads in
        // job().
        const val CREATE = "CREATE TABLE IF NOT EXISTS `upload_jobs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`uri` TEXT NOT NULL, `name` TEXT NOT NULL, `mime` TEXT NOT NULL, `size` INTEGER NOT NULL, " +
            "`category` TEXT NOT NULL, `folderId` TEXT, `then` TEXT, `capturedAt` TEXT, `gpsLat` REAL, `gpsLng` REAL, " +
            "`sha256` TEXT, `sessionId` TEXT, `state` TEXT NOT NULL, `sent` INTEGER NOT NULL, `error` TEXT, " +
            "`tries` INTEGER NOT NULL, `fileId` TEXT, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER, `sourceUri` TEXT, " +
            "`ownerId` TEXT, `movieMatch` TEXT)"
    }
}

/*
 * The drive_cache table: the last Drive listing fetched for each view (folder, scope, bin, query),
 * as its raw JSON and the time it was stored, shown while the server can't be reached.
 */
package app.renvatia.data

import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class DriveCache(val key: String, val json: String, val at: Long = System.currentTimeMillis())

interface DriveCacheDao {
    suspend fun get(key: String): DriveCache?

    /** Stores [entry], replacing the one of the same key. */
    suspend fun put(entry: DriveCache)
}

class DriveCacheDao_Impl(private val db: RoomDatabase) : DriveCacheDao {
    override suspend fun get(key: String): DriveCache? = withContext(Dispatchers.IO) {
        db.openHelper.readableDatabase
            .query("SELECT `key`, `json`, `at` FROM `drive_cache` WHERE `key` = ?", arrayOf(key)).use { c ->
                if (c.moveToFirst()) DriveCache(c.getString(0), c.getString(1), c.getLong(2)) else null
            }
    }

    override suspend fun put(entry: DriveCache) = withContext(Dispatchers.IO) {
        db.openHelper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO `drive_cache` (`key`, `json`, `at`) VALUES (?, ?, ?)",
            arrayOf<Any>(entry.key, entry.json, entry.at),
        )
    }
}

/*
 * The backup_seen table: the MediaStore items photo backup has queued, by id and size, so a scan
 * offers each item once (and again when its size changes).
 */
package app.renvatia.data

import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class BackupSeen(val id: Long, val size: Long)

interface BackupSeenDao {
    /** 1 when the item was queued with this size, else 0. */
    suspend fun has(id: Long, size: Long): Int

    suspend fun insert(seen: BackupSeen)

    suspend fun clear()
}

class BackupSeenDao_Impl(private val db: RoomDatabase) : BackupSeenDao {
    override suspend fun has(id: Long, size: Long): Int = withContext(Dispatchers.IO) {
        db.openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM `backup_seen` WHERE `id` = ? AND `size` = ?", arrayOf<Any>(id, size))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    override suspend fun insert(seen: BackupSeen) = withContext(Dispatchers.IO) {
        db.openHelper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO `backup_seen` (`id`, `size`) VALUES (?, ?)", arrayOf<Any>(seen.id, seen.size),
        )
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        db.openHelper.writableDatabase.execSQL("DELETE FROM `backup_seen`")
    }
}

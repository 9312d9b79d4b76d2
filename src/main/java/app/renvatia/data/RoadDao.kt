/*
 * The roads table: one road-snapped leg per key. RoadDao_Impl reads and writes it through the
 * database's SQLite helper, with the values as statement parameters.
 */
package app.renvatia.data

import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface RoadDao {
    /** The leg stored under [key], or null. */
    suspend fun get(key: String): RoadLeg?

    /** Stores [leg], replacing one of the same key. */
    suspend fun put(leg: RoadLeg)
}

class RoadDao_Impl(private val db: RoomDatabase) : RoadDao {
    override suspend fun get(key: String): RoadLeg? = withContext(Dispatchers.IO) {
        db.openHelper.readableDatabase
            .query("SELECT `key`, `coords`, `at` FROM `roads` WHERE `key` = ?", arrayOf(key)).use { c ->
                if (c.moveToFirst()) RoadLeg(c.getString(0), c.getString(1), c.getLong(2)) else null
            }
    }

    override suspend fun put(leg: RoadLeg) = withContext(Dispatchers.IO) {
        db.openHelper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO `roads` (`key`, `coords`, `at`) VALUES (?, ?, ?)",
            arrayOf<Any>(leg.key, leg.coords, leg.at),
        )
    }
}

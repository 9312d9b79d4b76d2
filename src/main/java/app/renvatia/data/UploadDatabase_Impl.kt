/*
 * Room's implementation of UploadDatabase, written in the shape Room's compiler gives it (the
 * build has no annotation processor): it creates the tables, tells the invalidation tracker about
 * them and hands out the DAOs.
 */
package app.renvatia.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Room's implementation of UploadDatabase; each of the four DAOs is made on its first request and
 * then shared.
 */
class UploadDatabase_Impl : UploadDatabase() {
    private val _roadDao: Lazy<RoadDao> = lazy { RoadDao_Impl(this) }
    private val _jobDao: Lazy<UploadJobDao> = lazy { UploadJobDao_Impl(this) }
    private val _seenDao: Lazy<BackupSeenDao> = lazy { BackupSeenDao_Impl(this) }
    private val _cacheDao: Lazy<DriveCacheDao> = lazy { DriveCacheDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate =
        object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                // The key is the primary key, so RoadDao's INSERT OR REPLACE overwrites a leg
                // stored under the same key.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `roads` (`key` TEXT NOT NULL, `coords` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                // The upload_jobs statement is kept with its DAO in UploadJobDao_Impl.CREATE.
                connection.execSQL(UploadJobDao_Impl.CREATE)
                // The key is the pair of id and size. An item whose size changes gets a second row
                // and leaves the old one in place, and has() matches only the exact pair.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `backup_seen` (`id` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`id`, `size`))")
                // One cached listing per key; DriveCacheDao.put replaces the earlier one.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `drive_cache` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // Drops only the tables named in TABLES, so a table created above but left out of
                // that list would survive.
                for (t in TABLES) connection.execSQL("DROP TABLE IF EXISTS `$t`")
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {}

            override fun onPostMigrate(connection: SQLiteConnection) {}

            // Accepts any existing schema without comparing columns.
            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult =
                ValidationResult(true, null)
        }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

    override fun clearAllTables() {
        performClear(false, *TABLES)
    }

    override fun roads(): RoadDao = _roadDao.value

    override fun jobs(): UploadJobDao = _jobDao.value

    override fun seen(): BackupSeenDao = _seenDao.value

    override fun cache(): DriveCacheDao = _cacheDao.value

    private companion object {
        const val IDENTITY_HASH = "3b9e61c4d0a27f8e5c1b4a6d9e2f7c30"
        /**
         * This list must name every table created above, since dropping, tracking and clearing all
         * go by it.
         */
        val TABLES = arrayOf("roads", "upload_jobs", "backup_seen", "drive_cache")
    }
}

/*
 * Room's implementation of LocationDatabase, written in the shape Room's compiler gives it (the
 * build has no annotation processor): it creates the three tables, tells the invalidation tracker
 * about them and hands out the committed DAO implementations.
 */
package app.renvatia.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Room's implementation of LocationDatabase, built by Room rather than called directly. Each DAO
 * is made on its first request and then reused for the life of this database, and Kotlin's default
 * lazy lets concurrent callers share one instance.
 */
class LocationDatabase_Impl : LocationDatabase() {
    private val _locationDao: Lazy<LocationDao> = lazy { LocationDao_Impl(this) }
    private val _workoutDao: Lazy<WorkoutDao> = lazy { WorkoutDao_Impl(this) }

    /**
     * Schema version 1, with the same hash passed as both the identity hash and the legacy hash
     * that Room checks against the one stored in the database file.
     */
    override fun createOpenDelegate(): RoomOpenDelegate =
        object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                // The columns follow GpsPoint's fields in order: Booleans are stored as INTEGER,
                // and nullable Kotlin fields are the columns without NOT NULL. AUTOINCREMENT keeps
                // SQLite from reusing the id of a deleted fix.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `gps_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `speed` REAL NOT NULL, `accuracy` REAL NOT NULL, `heading` REAL, `altitude` REAL, `batteryLevel` REAL NOT NULL, `isCharging` INTEGER NOT NULL, `isMoving` INTEGER NOT NULL, `activityType` TEXT NOT NULL, `odometer` REAL NOT NULL, `retryCount` INTEGER NOT NULL, `lastAttemptMs` INTEGER NOT NULL, `sessionId` TEXT, `verticalAccuracy` REAL, `speedAccuracy` REAL, `bearingAccuracy` REAL, `provider` TEXT, `isMockLocation` INTEGER NOT NULL, `satellitesUsed` INTEGER, `satellitesInView` INTEGER, `avgCn0` REAL, `networkType` TEXT, `pressureHpa` REAL, `ownerId` TEXT)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_sessions` (`sessionId` TEXT NOT NULL, `type` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER, `distanceMeters` REAL NOT NULL, `durationSec` INTEGER NOT NULL, `maxSpeedKmh` REAL NOT NULL, `pointCount` INTEGER NOT NULL, `elevationGainM` REAL NOT NULL, `elevationLossM` REAL NOT NULL, `ownerId` TEXT, PRIMARY KEY(`sessionId`))")
                // Points link to workout_sessions only by an equal sessionId value; there is no
                // foreign key, so deleting a session leaves its points in place.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `speedKmh` REAL NOT NULL, `accuracy` REAL NOT NULL, `altitude` REAL, `timeMs` INTEGER NOT NULL)")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `gps_queue`")
                connection.execSQL("DROP TABLE IF EXISTS `workout_sessions`")
                connection.execSQL("DROP TABLE IF EXISTS `workout_points`")
            }

            override fun onCreate(connection: SQLiteConnection) {}

            // Starting the invalidation tracker on open lets Flow queries such as queueSize emit
            // again after writes to these tables.
            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {}

            override fun onPostMigrate(connection: SQLiteConnection) {}

            // Accepts the existing schema as valid without checking any column.
            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult =
                ValidationResult(true, null)
        }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

    /**
     * Deletes the rows of every table in TABLES; false means there are no foreign keys to handle.
     */
    override fun clearAllTables() {
        performClear(false, *TABLES)
    }

    override fun locationDao(): LocationDao = _locationDao.value

    override fun workoutDao(): WorkoutDao = _workoutDao.value

    private companion object {
        const val IDENTITY_HASH = "5f1c0d2a9e7b4c3183a6d0e4b2f97a61"
        /**
         * Every table created above must be listed here, because the tracker and clearAllTables
         * see only these names.
         */
        val TABLES = arrayOf("gps_queue", "workout_sessions", "workout_points")
    }
}

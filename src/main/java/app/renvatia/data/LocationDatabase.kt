/*
 * The device's Room database of GPS data: the upload queue of fixes (gps_queue) and the recorded
 * workouts (workout_sessions, workout_points). One instance per process, opened on first use;
 * Room builds it from LocationDatabase_Impl.
 */
package app.renvatia.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class LocationDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao

    abstract fun workoutDao(): WorkoutDao

    companion object {
        @Volatile private var instance: LocationDatabase? = null

        fun get(ctx: Context): LocationDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    ctx.applicationContext, LocationDatabase::class.java, "location.db"
                ).build().also { instance = it }
            }
    }
}

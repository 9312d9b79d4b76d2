/*
 * The device's Room database of upload-side data: the upload queue (jobs), the media photo backup
 * has queued (seen), the last Drive listings for offline use (cache), and the roads table:
 * road-snapped legs of GPS tracks, cached by RoadRoute so a settled leg is routed only once. One
 * instance per process, opened on first use; Room builds it from UploadDatabase_Impl.
 */
package app.renvatia.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class UploadDatabase : RoomDatabase() {

    abstract fun roads(): RoadDao

    abstract fun jobs(): UploadJobDao

    abstract fun seen(): BackupSeenDao

    abstract fun cache(): DriveCacheDao

    companion object {
        @Volatile private var instance: UploadDatabase? = null

        fun get(ctx: Context): UploadDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    ctx.applicationContext, UploadDatabase::class.java, "uploads.db"
                ).build().also { instance = it }
            }
    }
}

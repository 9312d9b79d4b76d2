/*
 * The GPS services' and the uploader's way into LocationDatabase: queue a fix for upload, read an
 * owner's pending fixes, and stamp or remove them after an upload attempt; workouts is the workout
 * DAO itself.
 */
package app.renvatia.data

import android.content.Context

class Repository(context: Context) {
    private val db = LocationDatabase.get(context)
    private val queue = db.locationDao()

    val workouts: WorkoutDao = db.workoutDao()

    suspend fun enqueue(point: GpsPoint): Long = queue.insert(point)

    /** The owner's queued fixes, oldest first. */
    suspend fun getPending(ownerId: String, limit: Int = 1000): List<GpsPoint> =
        queue.getPending(ownerId, limit)

    suspend fun incrementRetryAll(ids: List<Long>) =
        queue.incrementRetryAll(ids, System.currentTimeMillis())

    suspend fun deleteAll(ids: List<Long>) = queue.deleteAll(ids)

    suspend fun dropUnowned() = queue.dropUnowned()

    suspend fun dropOwner(ownerId: String) = queue.dropOwner(ownerId)
}

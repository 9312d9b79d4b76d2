/*
 * Room DAO of the gps_queue table (the upload queue of GPS fixes); LocationDao_Impl is its
 * generated implementation.
 */
package app.renvatia.data

import kotlinx.coroutines.flow.Flow

interface LocationDao {
    suspend fun insert(point: GpsPoint): Long

    suspend fun dropUnowned()

    suspend fun dropOwner(ownerId: String)

    suspend fun delete(id: Long)

    suspend fun deleteAll(ids: List<Long>)

    suspend fun incrementRetry(id: Long, now: Long)

    suspend fun incrementRetryAll(ids: List<Long>, now: Long)

    suspend fun getPending(ownerId: String, limit: Int): List<GpsPoint>

    fun queueSize(): Flow<Int>
}

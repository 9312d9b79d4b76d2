/*
 * Room DAO of workout_sessions and workout_points; WorkoutDao_Impl is its generated
 * implementation, which runs the two default methods below inside one transaction.
 */
package app.renvatia.data

import kotlinx.coroutines.flow.Flow

interface WorkoutDao {
    suspend fun insertSession(session: WorkoutSession)

    suspend fun insertPoint(point: WorkoutPoint): Long

    suspend fun updateAggregates(
        sessionId: String, distanceMeters: Double, maxSpeedKmh: Float, pointCount: Int,
        elevationGainM: Float, elevationLossM: Float,
    )

    suspend fun finalizeSession(sessionId: String, endMs: Long, durationSec: Long)

    /** Removes a session together with its points. */
    suspend fun deleteSession(sessionId: String) {
        deletePoints(sessionId)
        deleteSessionRow(sessionId)
    }

    suspend fun pointsOf(sessionId: String): List<WorkoutPoint>

    fun sessions(ownerId: String): Flow<List<WorkoutSession>>

    suspend fun session(sessionId: String): WorkoutSession?

    /** Gives every session recorded before sessions had owners to [owner]. */
    suspend fun claimLegacy(owner: String)

    /** Drops the ownerless sessions; their points go first, while the subquery still finds them. */
    suspend fun dropLegacy() {
        dropLegacyPoints()
        dropLegacySessions()
    }

    suspend fun deletePoints(sessionId: String)

    suspend fun deleteSessionRow(sessionId: String)

    suspend fun dropLegacyPoints()

    suspend fun dropLegacySessions()
}

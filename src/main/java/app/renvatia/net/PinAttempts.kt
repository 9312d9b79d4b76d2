/*
 * Tracks failed PIN attempts as immutable values: each failure returns a new copy with the count
 * capped at five and a fresh deadline stored as wall time and as elapsed time.
 */
package app.renvatia.net

/** Five failures block further attempts for 15 minutes. */
data class PinAttempts(
    val failures: Int = 0,
    val blockedWall: Long = 0L,
    val blockedElapsed: Long = 0L,
    val boot: Int = -1,
) {
    fun blocked(wallNow: Long, elapsedNow: Long, currentBoot: Int): Boolean {
        if (failures < 5) return false
        // Elapsed time decides only when the stored boot is non-negative and matches the current
        // one; otherwise the wall-clock deadline does.
        return if (currentBoot == boot && boot >= 0) elapsedNow < blockedElapsed else wallNow < blockedWall
    }

    fun failed(wallNow: Long, elapsedNow: Long, currentBoot: Int): PinAttempts {
        val nextFailures = (failures + 1).coerceAtMost(5)
        return PinAttempts(nextFailures, wallNow + WAIT_MS, elapsedNow + WAIT_MS, currentBoot)
    }

    companion object { const val WAIT_MS = 15L * 60 * 1000 }
}

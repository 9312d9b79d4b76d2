/*
 * Models app-lock state as an immutable value. bind and lock return copies with a bumped
 * generation, ticket captures the current account and generation, and unlock sets verified only
 * while that ticket still matches. A verification begun before a rebind or lock therefore cannot
 * unlock afterward.
 */
package app.renvatia.ui

/** In-memory app lock state; every generation change rejects tickets issued before it. */
data class AppLockSession(
    val accountId: String? = null,
    val enabled: Boolean = true,
    val verified: Boolean = false,
    val generation: Long = 0L,
) {
    /**
     * Entry requires a bound account, and then either the lock is off or the session is verified.
     */
    val canEnter: Boolean get() = accountId != null && (!enabled || verified)

    fun bind(ownerId: String?, lockEnabled: Boolean): AppLockSession {
        // Blank ids count as no owner, so both canEnter and ticket fail for them.
        val owner = ownerId?.takeIf { it.isNotBlank() }
        if (owner == accountId && lockEnabled == enabled) return this
        // Any change resets verification and bumps the generation so that
        // outstanding tickets are rejected.
        return copy(
            accountId = owner,
            enabled = lockEnabled,
            verified = false,
            generation = generation + 1,
        )
    }

    /**
     * Always bumps the generation, even when already unverified.
     */
    fun lock(): AppLockSession =
        copy(verified = false, generation = generation + 1)

    fun ticket(): AppLockTicket? = accountId?.let { AppLockTicket(it, generation) }

    fun accepts(ticket: AppLockTicket): Boolean =
        accountId == ticket.accountId && generation == ticket.generation

    /**
     * A stale ticket leaves the session unchanged; for example, a ticket with generation 3 is
     * ignored after lock() moves the session to 4.
     */
    fun unlock(ticket: AppLockTicket): AppLockSession =
        if (accepts(ticket)) copy(verified = true) else this
}

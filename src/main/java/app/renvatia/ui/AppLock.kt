/*
 * The app lock's shared state: the current AppLockSession (Compose state, so the gate follows
 * it), the backend that checks passkeys (installed by security.AppLockLifecycle), the relock delay,
 * and the system-picker handoff that lets the app leave for a picker without locking.
 */
package app.renvatia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Names one account's session at one generation; see [AppLockSession.ticket]. */
data class AppLockTicket(val accountId: String, val generation: Long)

/** Why a passkey step failed. */
enum class AppPasskeyFailure { Wrong, TooMany, Weak, Changed, Offline }

class AppPasskeyException(val reason: AppPasskeyFailure) : Exception(reason.name)

/** When the app locks again after it was left. */
enum class LockAfter(val millis: Long) {
    Leave(0L), Min1(60_000L), Min5(300_000L), Min15(900_000L),
    /** Only when the screen turns off. */
    ScreenOff(Long.MAX_VALUE),
}

object AppLock {
    /** Passkey checks for the lock screen and settings; null until the lifecycle installs one. */
    interface Backend {
        suspend fun isSet(accountId: String): Boolean
        suspend fun create(accountId: String, passkey: String)
        suspend fun verify(accountId: String, passkey: String)
        /** Turns the lock on or off for the ticket's account; false when refused. */
        fun setEnabled(ticket: AppLockTicket, enabled: Boolean): Boolean
        /** Re-reads the account and its lock setting into [session]. */
        fun refreshSession()
        /** Starts passkey recovery for an account whose passkey is forgotten. */
        suspend fun restartWithDiscoverablePasskey(accountId: String)
        fun signOut()
    }

    var session by mutableStateOf(AppLockSession())
        private set

    var backend: Backend? = null

    var lockAfter by mutableStateOf(LockAfter.Leave)

    /** Request id of the system picker the app left for, with the generation it left at. */
    private var picker: Pair<String, Long>? = null

    /** Binds the lock to [owner] (null when signed out); a change locks. */
    fun bind(owner: String?, enabled: Boolean = true) {
        session = session.bind(owner, enabled)
    }

    fun lock() {
        session = session.lock()
    }

    /** Unlocks with a ticket taken before the passkey check; a stale ticket does nothing. */
    fun open(ticket: AppLockTicket) {
        session = session.unlock(ticket)
    }

    /** True while [owner] is the bound account and may see the app. */
    fun canEnter(owner: String?): Boolean = owner != null && session.accountId == owner && session.canEnter

    /** Marks that the app leaves for system picker [id]; false while another one is open. */
    @Synchronized
    fun beginPicker(id: String): Boolean {
        if (picker != null) return false
        picker = id to session.generation
        return true
    }

    /** Ends picker [id]; true when the app stayed open (not locked) while it was away. */
    @Synchronized
    fun finishPicker(id: String): Boolean {
        val open = picker ?: return false
        if (open.first != id) return false
        picker = null
        return open.second == session.generation && session.canEnter
    }

    @Synchronized
    fun pendingPicker(): String? = picker?.first

    /** The app came back but the picker's answer never will: the leave counts as a leave. */
    @Synchronized
    fun resumedWithoutPickerResult() {
        if (picker == null) return
        picker = null
        lock()
    }
}

/*
 * Runs the app lock for the whole process: installs the passkey backend, binds the lock to the
 * signed-in account at start, and locks again when the app comes back after the chosen delay
 * (or when the screen turns off, if that was chosen). A pending system picker is not a leave.
 */
package app.renvatia.security

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.renvatia.net.AppPasskeys
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppLock
import app.renvatia.ui.AppLockTicket
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.LockAfter

class AppLockLifecycle(private val app: Application) {
    private var started = 0
    /** elapsedRealtime when the last activity stopped; 0 while the app is in front. */
    private var leftAt = 0L

    fun install() {
        AppLock.backend = PasskeyBackend(app)
        AppLock.lockAfter = AppPrefs.lockAfter(app)
        AppLock.backend?.refreshSession()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0 && leftAt != 0L) {
                    val away = SystemClock.elapsedRealtime() - leftAt
                    leftAt = 0L
                    val after = AppLock.lockAfter
                    if (AppLock.pendingPicker() == null && after != LockAfter.ScreenOff && away >= after.millis) AppLock.lock()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0 && !activity.isChangingConfigurations) leftAt = SystemClock.elapsedRealtime()
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        val screenOff = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (AppLock.lockAfter == LockAfter.ScreenOff && AppLock.pendingPicker() == null) AppLock.lock()
            }
        }
        ContextCompat.registerReceiver(app, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The lock screen's passkey checks, through AppPasskeys for the signed-in account. */
    private class PasskeyBackend(private val app: Application) : AppLock.Backend {
        override suspend fun isSet(accountId: String) = AppPasskeys.isSet(app, accountId)
        override suspend fun create(accountId: String, passkey: String) = AppPasskeys.create(app, accountId, passkey)
        override suspend fun verify(accountId: String, passkey: String) = AppPasskeys.verify(app, accountId, passkey)

        override fun setEnabled(ticket: AppLockTicket, enabled: Boolean): Boolean {
            if (!AppLock.session.accepts(ticket)) return false
            val saved = runCatching { AppPasskeys.setEnabled(app, ticket.accountId, enabled) }.getOrDefault(false)
            if (saved) refreshSession()
            return saved
        }

        override fun refreshSession() {
            val owner = if (RenvaTiaAuth.isSignedIn(app)) RenvaTiaAuth.userId(app) else null
            AppLock.bind(owner, AppPasskeys.enabled(app, owner))
        }

        override suspend fun restartWithDiscoverablePasskey(accountId: String) {
            AppPasskeys.forgot(app, accountId)
        }

        override fun signOut() = RenvaTiaAuth.signOut(app)
    }
}

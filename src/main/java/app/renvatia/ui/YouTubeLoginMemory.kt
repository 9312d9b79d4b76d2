/*
 * Keeps at most one short-lived WebView for a YouTube sign-in visit, each in its own uniquely
 * named WebView profile and tied to one owner. acquire reuses the live browser while its visit can
 * resume; otherwise it tears the browser down and builds a fresh one, first sweeping away leftover
 * temporary profiles. A runnable posted to the main looper closes the browser ten minutes after
 * creation. release detaches and pauses the view, then keeps it only while the app is locked and
 * the visit can still resume; otherwise it destroys it. active and expiry are the shared state
 * that acquire, close and release all change.
 */
package app.renvatia.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.YouTubeAutoConnect
import app.renvatia.net.YouTubeLoginVisit
import java.util.UUID

internal object YouTubeLoginMemory {
    class Browser(
        val owner: String,
        val profileName: String,
        val profile: Profile,
        val view: WebView,
    ) {
        val visit = YouTubeLoginVisit(owner, SystemClock.elapsedRealtime())
        val transfer = YouTubeAutoConnect(owner)
        var pageHealthy = true
        var exportPageRequested = false
        var closed by mutableStateOf(false)
        /**
         * The closed flag makes destroy run once; later calls return at once. A failure to delete
         * the profile is swallowed.
         */
        fun destroy() {
            if (closed) return
            closed = true
            transfer.close()
            (view.parent as? ViewGroup)?.removeView(view)
            view.stopLoading()
            view.clearHistory()
            view.destroy()
            runCatching { ProfileStore.getInstance().deleteProfile(profileName) }
        }
    }

    private const val profilePrefix = "1ife_youtube_temp_"
    /**
     * 10 × 60 × 1000 = 600000 ms, measured from when the browser is created.
     */
    private const val lifetimeMs = 10L * 60L * 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var active: Browser? = null
    private var expiry: Runnable? = null

    internal fun acquire(ctx: Context, owner: String): Browser? {
        val signedIn = RenvaTiaAuth.isSignedIn(ctx) && RenvaTiaAuth.userId(ctx) == owner
        // A browser for another user, or any browser after sign-out, is closed before the other
        // checks run.
        if (active?.owner != RenvaTiaAuth.userId(ctx) || !RenvaTiaAuth.isSignedIn(ctx)) close()
        if (!signedIn || !AppLock.canEnter(owner)) return null
        val primary = active
        if (primary != null) {
            if (primary.visit.canResume(owner, signedIn, SystemClock.elapsedRealtime()) && !primary.closed) {
                return primary
            }
            close()
        }
        // With no multi-profile support, or if the check throws, no browser is made.
        if (runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) }.getOrNull() != true) return null
        return runCatching {
            val store = ProfileStore.getInstance()
            // 就地删除彼此独立，失败不打断本次取用，下次获取会重试清理。
            store.getAllProfileNames()
                .filter { it.startsWith(profilePrefix) }
                .forEach { runCatching { store.deleteProfile(it) } }
            val name = profilePrefix + UUID.randomUUID()
            val profile = store.getOrCreateProfile(name)
            val view = WebView(ctx)
            // If the profile cannot be attached, the view and profile are removed before
            // rethrowing, and runCatching then turns the failure into null.
            try {
                WebViewCompat.setProfile(view, name)
            } catch (e: Exception) {
                view.destroy()
                store.deleteProfile(name)
                throw e
            }
            val browser = Browser(owner, name, profile, view)
            active = browser
            // The identity check stops a late expiry from closing a newer browser that has
            // replaced this one.
            expiry = Runnable { if (active === browser) close() }
            handler.postDelayed(expiry!!, lifetimeMs)
            browser
        }.getOrNull()
    }

    fun close() {
        expiry?.let(handler::removeCallbacks)
        expiry = null
        active?.destroy()
        active = null
    }

    internal fun release(browser: Browser, ctx: Context) {
        if (browser.closed) return
        (browser.view.parent as? ViewGroup)?.removeView(browser.view)
        browser.view.onPause()
        // While the app is locked and the visit can still resume, the paused browser is kept, so
        // sign-in can go on after unlock.
        if (!AppLock.canEnter(browser.owner) &&
            browser.visit.canResume(
                RenvaTiaAuth.userId(ctx),
                RenvaTiaAuth.isSignedIn(ctx),
                SystemClock.elapsedRealtime(),
            )
        ) {
            return
        }
        // A browser that is no longer active is destroyed alone, and the current active one is
        // left untouched.
        if (active === browser) close() else browser.destroy()
    }
}

/*
 * Sets up process-wide state when the app process starts, skips all of it in the torrent browser
 * process, and builds Coil's shared image loader. onCreate publishes the application context,
 * attaches callbacks to shared singletons (alarm changes, widget playback, sign-out), runs a
 * one-time workout ownership step, and starts logging, crash capture, maps and routing. The
 * sign-out callback is the main teardown path. It stops the workout and torrents, clears playback
 * and image caches, and hands slow work to a main-thread supervisor scope or a background thread.
 * Subclasses may override the token, widget-forget and playback-refresh hooks.
 */
package app.renvatia.runtime

import android.annotation.SuppressLint
import androidx.core.content.pm.ShortcutManagerCompat
import app.renvatia.WorkoutService
import app.renvatia.alarm.AlarmScheduler
import app.renvatia.alarm.AlarmStore
import app.renvatia.chat.CallWiring
import app.renvatia.data.LocationDatabase
import app.renvatia.map.Geoid
import app.renvatia.map.MapboxConfig
import app.renvatia.net.ApiCache
import app.renvatia.net.AppUpdate
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.Music
import app.renvatia.player.VideoHost
import app.renvatia.player.WidgetPlayback
import app.renvatia.security.AppLockLifecycle
import app.renvatia.torrent.TorrentEngine
import app.renvatia.torrent.TorrentService
import app.renvatia.travel.engine.BRouterSetup
import app.renvatia.travel.util.AppLog
import app.renvatia.ui.AppContext
import app.renvatia.ui.GpsEntry
import app.renvatia.widget.TodayWidget
import app.renvatia.widget.WidgetSnapshot
import app.renvatia.widget.WidgetWave
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.intercept.Interceptor
import coil.memory.MemoryCache
import coil.request.ImageResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer

open class NativeApplication : android.app.Application(), coil.ImageLoaderFactory {

    /**
     * Read when the object is built, before installCrashLogger replaces the default, so the crash
     * logger can pass crashes on to the earlier handler.
     */
    private val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** Records the answers of the proposal cards posted in chat. */
    val readySpaces = app.renvatia.net.ReadySpaces(this)

    companion object {
        // Assigned only when onCreate gets past the torrent browser check, so reading it in that
        // process throws because the lateinit was never set.
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: android.content.Context
            private set
    }

    @OptIn(ExperimentalCoilApi::class)
    override fun onCreate() {
        super.onCreate()

        // The torrent browser process needs none of the app setup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // getProcessName exists only from API 28, so on older devices this check is skipped
            // and the full setup runs in every process.
            if (getProcessName().endsWith(":torrent_browser")) return
        }

        appContext = applicationContext
        WidgetWave.install(this)
        // Each alarm change launches on a new Default-dispatcher scope that no lifecycle cancels.
        AlarmStore.onChanged = { ctx ->
            CoroutineScope(Dispatchers.Default).launch { AlarmScheduler.scheduleNext(ctx) }
        }
        AppContext.value = applicationContext
        claimLegacyWorkouts()
        Geoid.init(this)
        // Leftover VPN preference stores.
        runCatching {
            deleteSharedPreferences("vpn_store")
            deleteSharedPreferences("vpn_device")
        }
        // Leftover VPN pause shortcuts.
        runCatching {
            val stale = ShortcutManagerCompat.getDynamicShortcuts(this)
                .map { it.id }.filter { it.startsWith("vpn-pause-") }
            if (stale.isNotEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(this, stale)
            }
        }
        // SupervisorJob stops one failing child, such as a refresh or an account wipe, from
        // cancelling the others. Main.immediate runs a launch at once when the caller is already
        // on the main thread.
        val appScope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate)
        // Each playback change restarts the widget refresh, cancelling the previous run.
        var refreshJob: Job? = null
        WidgetPlayback.onChanged = {
            refreshJob?.cancel()
            refreshJob = appScope.launch { refreshPlayback() }
        }

        // On sign-out, drop everything that belongs to the departing user.
        RenvaTiaAuth.onSignedOut = {
            runCatching { GpsEntry.onSignedOut(this) }
            // Stop a running workout of the departing user.
            runCatching {
                // The flag is cleared even when the service is not running or the stop intent
                // fails.
                getSharedPreferences("gps_settings", MODE_PRIVATE)
                    .edit().putBoolean("workout_active", false).apply()
                if (WorkoutService.isRunning)
                    startService(android.content.Intent(this, WorkoutService::class.java)
                        .setAction("app.renvatia.STOP_WORKOUT"))
            }
            appScope.launch { ApiCache.forget(this@NativeApplication) }
            TorrentService.stop(this)
            val account = TorrentEngine.account
            appScope.launch {
                // Each step has its own runCatching, so a failed wipe still lets close and restart
                // run. Restart happens only when TorrentEngine.wanted is true.
                runCatching { account.wipe() }
                runCatching { account.close() }
                if (TorrentEngine.wanted) runCatching { account.start() }
            }
            VideoHost.movie = null
            // Capture the departing owner before clearing the playback state.
            val leaving = WidgetPlayback.state.value?.owner
            WidgetPlayback.clear()
            // Stop the player unless playback now belongs to someone else.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                val owner = WidgetPlayback.state.value?.owner
                if (owner == null || owner == leaving) runCatching { Music.stop() }
            }
            forgetWidget()
            // Drop cached images of the departing user from memory and disk.
            val loader = Coil.imageLoader(this)
            loader.memoryCache?.clear()
            Thread { runCatching { loader.diskCache?.clear() } }.start()
        }

        AppLockLifecycle(this).install()

        // Set before MapLibre.getInstance, which reads it.
        MapboxConfig.TOKEN = getMapboxToken()

        // Initialized before the first AppLog call below and before the crash logger, which also
        // writes through AppLog.
        AppLog.init()

        AppLog.i("GpsApp", "started v${AppUpdate.installed(this)}")

        CallWiring.install(this)
        installCrashLogger()

        try {
            // Failures are logged and swallowed so BRouter setup still runs.
            MapLibre.getInstance(this, MapboxConfig.TOKEN, WellKnownTileServer.Mapbox)
        } catch (e: Throwable) {
            AppLog.e("GpsApp", "MapLibre init failed: ${e.message}")
        }

        BRouterSetup.init(this)

    }

    // Runs once: claims legacy workouts for the signed-in user, or drops them when nobody is signed in.
    private fun claimLegacyWorkouts() {
        val prefs = getSharedPreferences("gps_settings", MODE_PRIVATE)
        // The flag is written only after the claim or drop succeeds inside runCatching, so a
        // failed attempt is retried on the next launch.
        if (prefs.getBoolean("workout_owner_v9", false)) return
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val dao = LocationDatabase.get(this@NativeApplication).workoutDao()
                val uid = RenvaTiaAuth.userId(this@NativeApplication)
                // With no signed-in user, legacy rows are dropped rather than kept.
                if (uid != null) dao.claimLegacy(uid) else dao.dropLegacy()
                prefs.edit().putBoolean("workout_owner_v9", true).apply()
            }
        }
    }

    private fun installCrashLogger() {
        // Each write has its own runCatching, so one failure does not block the other or the
        // chained handler. crash.log is opened without append, so only the latest crash is kept.
        val handler = java.lang.Thread.UncaughtExceptionHandler { thread, ex ->
            runCatching {
                val msg = "${java.util.Date()} thread=${thread.name}\n${ex.stackTraceToString()}"
                openFileOutput("crash.log", MODE_PRIVATE).use { it.write(msg.toByteArray()) }
            }
            runCatching {
                AppLog.e("CRASH", "Thread: ${thread.name}")
                AppLog.e("CRASH", ex.stackTraceToString())
            }
            // Passing the crash on keeps the earlier handler's behaviour. If there was none,
            // nothing more happens here.
            defaultUncaughtExceptionHandler?.uncaughtException(thread, ex)
        }
        java.lang.Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    /**
     * Subclasses supply the token, which feeds MapboxConfig.TOKEN and MapLibre during startup.
     */
    open fun getMapboxToken(): String {
        return ""
    }

    override fun newImageLoader(): coil.ImageLoader {
        val builder = coil.ImageLoader.Builder(this)
        builder.memoryCache {
            // Caps the memory cache at a fifth of the memory Coil sees as available to the app.
            // For example, 256 MiB gives about 51 MiB.
            MemoryCache.Builder(this@NativeApplication)
                .maxSizePercent(0.2)
                .build()
        }
        // Fixed 300 MiB disk cache.
        builder.diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("images").toOkioPath())
                .maxSizePercent(0.0)
                .maxSizeBytes(300L * 1024 * 1024)
                .build()
        }
        // Cached images are reused whatever HTTP cache headers the server sent.
        builder.respectCacheHeaders(false)
        builder.crossfade(100)
        builder.components {
            // Lets video sources be decoded into a single frame image.
            add(VideoFrameDecoder.Factory())
            add(object : Interceptor {
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult =
                    chain.proceed(chain.request)
            })
        }
        return builder.build()
    }

    /**
     * Called from the sign-out callback after playback state is cleared.
     */
    open fun forgetWidget() {
        WidgetSnapshot.forget(this)
    }

    /**
     * Runs in appScope from the WidgetPlayback callback. A newer playback change cancels it at its
     * next suspension point.
     */
    open suspend fun refreshPlayback() {
        WidgetWave.follow(this)
        TodayWidget.refreshPlayback(this)
    }

}

/*
 * Runs as a foreground service that turns a stream of location fixes into stored GPS points,
 * switching between a moving mode and a low-power still mode. LocationProvider hands fixes to an
 * unbounded channel, and one IO coroutine reads them in order through onLocation. onLocation
 * derives speed, decides mode changes, filters noisy or impossible fixes and enqueues the rest in
 * Repository. Start intents, the activity-transition broadcast and onLocation all change mode
 * through updateActivity on the main thread. initTracking must run before fixes flow, and
 * onDestroy tears it all down.
 */
package app.renvatia

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import app.renvatia.core.design.R
import app.renvatia.data.GpsPoint
import app.renvatia.data.Repository
import app.renvatia.location.GnssStatusTracker
import app.renvatia.location.LocationProvider
import app.renvatia.location.MotionTrigger
import app.renvatia.location.OdometerTracker
import app.renvatia.location.PressureTracker
import app.renvatia.location.currentNetworkType
import app.renvatia.location.registerActivityTransitions
import app.renvatia.location.unregisterActivityTransitions
import app.renvatia.net.LiveFix
import app.renvatia.net.LogShip
import app.renvatia.net.NetworkWatcher
import app.renvatia.net.NoticeOutbox
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.Uploader
import app.renvatia.ui.AppContext
import app.renvatia.work.FlushWorker
import app.renvatia.work.LocationWatchdog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * RenvaTia GPS tracking engine.
 *
 * Modes:
 *  - STILL  : low-power; MotionTrigger armed; last-known position heartbeat every 20 min
 *  - MOVING : GPS active; frequency and accuracy adapted to activity & speed
 */
class LocationService : Service() {

    /**
     * Process-wide state kept on the companion so it can be read without a service instance;
     * onLocation and onDestroy write it, and only onDestroy resets it.
     */
    companion object {
        const val ACTION_STOP = "app.renvatia.STOP"
        const val CHANNEL_ID  = "gps_tracking"
        const val NOTIF_ID    = 1

        var isRunning      = false
        var currentMode    = "unknown"
        var lastSpeedKmh   = 0f
        var lastBearing    = 0f
        var lastAltitudeM: Double? = null
        var lastLat        = 0.0
        var lastLng        = 0.0

        /**
         * One formatter is shared for point timestamps; SimpleDateFormat is not thread-safe, so
         * every use wraps it in synchronized.
         */
        private val UTC_FMT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * Built anew on each read, so a change to the owner's time zone shows at the next
         * notification update.
         */
        private val TIME_FMT: SimpleDateFormat
            // The owner's own wall clock, not the phone's.
            get() = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone(RenvaTiaAuth.timeZoneId(AppContext.value))
            }
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var locationProvider: LocationProvider
    private lateinit var motionTrigger: MotionTrigger
    private lateinit var repo: Repository
    private lateinit var networkWatcher: NetworkWatcher
    private lateinit var gnssTracker: GnssStatusTracker
    private lateinit var pressureTracker: PressureTracker
    // Account the tracking notice is posted under.
    private var noticeOwner: String? = null
    // One notice id per tracking session.
    private val noticeId = "tracking:${UUID.randomUUID()}"
    /**
     * Runs the fix consumer, flush loop and heartbeat; SupervisorJob keeps one failing child from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Unbounded, so the provider callback's trySend never suspends or drops a fix; the single
     * consumer handles fixes strictly in arrival order.
     */
    private val locChannel = Channel<Location>(Channel.UNLIMITED)

    @Volatile private var lastKnownLoc: Location? = null
    @Volatile private var currentActivity = "unknown"
    @Volatile private var isStill = false
    /**
     * Wall-clock start of the current run of slow fixes; 0 means no run is in progress.
     */
    @Volatile private var lowSpeedSinceMs = 0L

    // Last point actually written, used by the distance, turn and plausibility gates.
    @Volatile private var lastSavedLoc: Location? = null
    /**
     * Only updated when the saved fix has a bearing and moves faster than 5 km/h, so a slow fix's
     * jittery heading never feeds the turn test.
     */
    @Volatile private var lastSavedBearing: Float? = null
    @Volatile private var lastSavedSpeedKmh = 0f
    @Volatile private var lastSavedActivity = "unknown"

    // Last concrete activity label and when it was given.
    @Volatile private var lastNamed: String? = null
    @Volatile private var lastNamedAt = 0L

    // Derived-speed threshold: a fix that moved further than this and 3× either fix's accuracy
    // carries real information, so speed can be derived from position+time.
    private val DERIVED_STEP_M = 100f
    /**
     * Slow fixes must keep arriving for two minutes without a break before the service declares
     * itself still.
     */
    private val STILL_TIMEOUT_MS = 2 * 60_000L

    private var flushJob: Job? = null
    private var heartbeatJob: Job? = null
    private var transitionPi: PendingIntent? = null

    /**
     * Listens for the app-internal transition broadcast registered in initTracking; an intent
     * without an activity_type extra is ignored.
     */
    private val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val type = intent.getStringExtra("activity_type") ?: return
            updateActivity(type)
        }
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        prefs           = getSharedPreferences("gps_settings", MODE_PRIVATE)
        repo            = Repository(this)
        motionTrigger   = MotionTrigger(this)
        // NetworkWatcher is given FlushWorker's scheduler as its callback.
        networkWatcher  = NetworkWatcher(this, FlushWorker.Companion::schedule)
        gnssTracker     = GnssStatusTracker(this)
        pressureTracker = PressureTracker(this)
        createNotificationChannel()
        // Ship this session's logs.
        LogShip.start(this)
    }

    /**
     * A motion wake only leaves still mode, an activity report switches mode, and a plain start
     * runs initTracking; startForeground comes first on every start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // An explicit stop means stay stopped: keep the watchdog from reviving the tracker.
            LocationWatchdog.cancel(this)
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            startForeground(NOTIF_ID, buildNotification())
        } catch (e: Exception) {
            // Without Location permission Android blocks a location-type foreground service.
            LogBus.log("ERR", "start blocked — grant Location permission first")
            stopSelf()
            return START_NOT_STICKY
        }

        val activityType = intent?.getStringExtra("activity_type")
        val motionDetected = intent?.getBooleanExtra("motion_detected", false) == true

        if (motionDetected) {
            // A motion wake on a service that is not still changes nothing.
            if (isStill) enterTrackMode("unknown")
        } else if (activityType != null) {
            updateActivity(activityType)
        } else {
            initTracking()
        }

        // START_STICKY asks the system to recreate a killed service; that restart arrives with a
        // null intent and so takes the initTracking path.
        return START_STICKY
    }

    override fun onDestroy() {
        noticeOwner?.let {
            // Re-posts the session notice for the same id and owner with the extra flag set, using
            // the notification as it stands at shutdown.
            NoticeOutbox.activity(this, noticeId, "tracking", buildNotification(), it, true)
        }
        LogBus.log("SYS", "tracking stopped")
        isRunning    = false
        LiveFix.setTracking(false)
        currentMode  = "stopped"
        lastSpeedKmh = 0f
        flushJob?.cancel()
        heartbeatJob?.cancel()
        // LocationProvider is created only in initTracking, so a service that stopped before
        // tracking began has none to stop.
        if (::locationProvider.isInitialized) locationProvider.stop()
        motionTrigger.disarm()
        if (::gnssTracker.isInitialized) gnssTracker.stop()
        if (::pressureTracker.isInitialized) pressureTracker.stop()
        transitionPi?.let { unregisterActivityTransitions(this, it) }
        if (::networkWatcher.isInitialized) networkWatcher.unregister()
        // The receiver is registered only inside initTracking, so unregistering can throw; that
        // error is swallowed.
        try { unregisterReceiver(activityReceiver) } catch (_: Throwable) {}
        // Closing the channel ends the consumer's for-loop; cancelling the scope then stops the
        // flush and heartbeat loops.
        locChannel.close()
        scope.cancel()
        super.onDestroy()
    }

    // ── Init ────────────────────────────────────────────────────────────────

    private fun initTracking() {
        // isRunning makes a second plain start a no-op, so receivers and the fix consumer are
        // never registered twice.
        if (isRunning) return
        if (!hasLocationPermission()) {
            LogBus.log("ERR", "no location permission — not tracking")
            stopSelf()
            return
        }
        isRunning = true
        // The account this session is recorded under.
        noticeOwner = RenvaTiaAuth.recordingOwner(this)
        NoticeOutbox.activity(this, noticeId, "tracking", buildNotification(), noticeOwner)
        LiveFix.setTracking(true)

        // A failed registration is swallowed, so tracking still starts without transition
        // broadcasts.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later require an export flag for runtime receivers; NOT_EXPORTED
                // takes only broadcasts from this app.
                registerReceiver(activityReceiver, IntentFilter("app.renvatia.ACTIVITY_TRANSITION"), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(activityReceiver, IntentFilter("app.renvatia.ACTIVITY_TRANSITION"))
            }
        }

        // The callback only queues the fix, so all filtering happens in onLocation on the IO
        // dispatcher.
        locationProvider = LocationProvider(this) { loc -> locChannel.trySend(loc) }

        // Consume fixes.
        scope.launch {
            // Each failure is logged and the loop carries on, so one bad fix cannot end the
            // consumer.
            for (loc in locChannel) {
                runCatching { onLocation(loc) }.onFailure { LogBus.log("ERR", "fix: ${it.message}") }
            }
        }

        if (hasLocationPermission()) {
            locationProvider.start(currentActivity)
            runCatching { gnssTracker.start() }
        }

        // Barometer: runs whenever recording is on, folded into each fix.
        pressureTracker.start()

        // Activity transitions switch modes in the background without the user opening the app.
        runCatching { transitionPi = registerActivityTransitions(this) }
            .onFailure { LogBus.log("MODE", "activity recognition unavailable: ${it.message}") }

        runCatching { networkWatcher.register() }

        scheduleFlush()
        FlushWorker.schedule(this)
        LocationWatchdog.schedule(this)
        updateNotification()
        LogBus.log("SYS", "tracking started — mode $currentActivity")
    }

    // ── Permissions ─────────────────────────────────────────────────────────

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // ── Mode transitions ────────────────────────────────────────────────────

    private fun enterStillMode() {
        // isStill is set first, so fixes already in the channel take onLocation's still branch.
        isStill = true
        lastSavedLoc = null        // prevent false distance-gate on wakeup

        // The provider is restarted under the "still_check" label rather than stopped, so fixes
        // keep feeding the wake test in onLocation.
        if (::locationProvider.isInitialized) locationProvider.start("still_check")
        motionTrigger.arm()

        // No flush loop runs while still; the heartbeat only enqueues, and flushing resumes when
        // enterTrackMode calls scheduleFlush.
        flushJob?.cancel()
        scheduleHeartbeat()
        updateNotification()
    }

    private fun enterTrackMode(activity: String) {
        isStill = false
        // Clearing the low-speed stamp gives each new moving period the full two minutes before it
        // can fall back to still.
        lowSpeedSinceMs = 0L
        lastSavedLoc = null        // prevent false distance-gate on wakeup

        heartbeatJob?.cancel()
        motionTrigger.disarm()

        currentActivity = activity
        currentMode = activity

        if (::locationProvider.isInitialized) locationProvider.start(currentActivity)
        scheduleFlush()
        updateNotification()
    }

    /**
     * onLocation calls this through Dispatchers.Main, and the receiver and onStartCommand already
     * run there, so every mode change happens on the main thread.
     */
    fun updateActivity(activity: String) {
        if (activity != currentActivity) {
            LogBus.log("MODE", "$currentActivity → $activity")
        }
        currentActivity = activity
        currentMode = activity
        // A repeated "still" report re-enters still mode, which cancels and relaunches the
        // heartbeat and restarts its 20-minute wait.
        if (activity == "still") {
            enterStillMode()
        } else {
            // Already moving: only the provider label and notification change, and the saved-point
            // state and stillness timer are kept.
            if (isStill) enterTrackMode(activity) else {
                if (::locationProvider.isInitialized) locationProvider.start(activity)
                updateNotification()
            }
        }
    }

    // ── Location handler ─────────────────────────────────────────────────────

    private suspend fun onLocation(loc: Location) {
        val prev = lastKnownLoc
        // dt and travelDist are measured against lastKnownLoc, which still mode never replaces, so
        // during stillness prev is the last fix taken before it.
        val dt = if (prev != null) (loc.time - prev.time) / 1000f else 0f
        val travelDist = if (prev != null) prev.distanceTo(loc) else 0f

        // Effective speed. Prefer the provider's own speed; otherwise, if a fix jumped further
        // than the accuracy allows, derive it from (distance ÷ time).
        val derivedKmh = prev != null && travelDist > maxOf(DERIVED_STEP_M, loc.accuracy * 3f, prev.accuracy * 3f)
        val speedKmh = when {
            loc.hasSpeed() && loc.speed > 0f -> loc.speed * 3.6f
            derivedKmh && dt in 1f..120f -> min((travelDist / dt) * 3.6f, 250f)
            else -> 0f
        }
        // Drop fixes older than 30 s.
        if (System.currentTimeMillis() - loc.time > 30_000) return
        lastSpeedKmh = speedKmh
        // Below 3 km/h a heading is noise, so the shared bearing keeps its last moving value.
        if (loc.hasBearing() && speedKmh > 3f) lastBearing = loc.bearing

        // ── Still-check: any evidence of movement → wake ──
        if (isStill) {
            // Because prev is pinned at the position where stillness began, slow creep adds up and
            // wakes tracking once it passes 200 m.
            val movedToward = if (prev != null) prev.distanceTo(loc) else 0f
            // Wake on real speed or a meaningful displacement.
            if (speedKmh > 5f || movedToward > 200f) {
                withContext(Dispatchers.Main) { enterTrackMode("unknown") }
            }
            // Fixes taken while still are never saved; the heartbeat records the position instead.
            return
        }

        val minAcc = 100f
        // A fix worse than ±100 m is dropped unless it moves at 2 km/h or more, and a dropped fix
        // never becomes lastKnownLoc.
        if (loc.accuracy > minAcc && speedKmh < 2f) return

        // The window here is 180 s against 120 s for speed derivation, so a large move two to
        // three minutes after the last fix still resets the stillness timer although its speed
        // stays 0.
        val consistentJump = derivedKmh && dt in 1f..180f
        lastKnownLoc = loc; lastLat = loc.latitude; lastLng = loc.longitude; LiveFix.update(loc.latitude, loc.longitude, loc.time); lastAltitudeM = if (loc.hasAltitude()) loc.altitude else null

        // A walking or running label at over 12 km/h is cleared to "unknown" so that labelFor
        // names the activity from speed.
        if (speedKmh > 12f && !isStill && currentActivity in listOf("walking", "running")) {
            lowSpeedSinceMs = 0L
            withContext(Dispatchers.Main) { updateActivity("unknown") }
        } else if (speedKmh > 5f) {
            lowSpeedSinceMs = 0L
        }

        if (!isStill) {
            // A real (consistent) move of any kind is proof of life → reset the stillness timer.
            if (speedKmh < 2f && !consistentJump) {
                // The first slow fix stamps the start; once slow fixes span more than
                // STILL_TIMEOUT_MS the service goes still and this fix is not saved.
                if (lowSpeedSinceMs == 0L) lowSpeedSinceMs = System.currentTimeMillis()
                else if (System.currentTimeMillis() - lowSpeedSinceMs > STILL_TIMEOUT_MS) {
                    withContext(Dispatchers.Main) { updateActivity("still") }
                    return
                }
            } else {
                lowSpeedSinceMs = 0L
            }
        }

        // ── Distance gate ──
        // Spacing scales with speed: 30 m below 20 km/h, otherwise about 8 seconds of travel
        // and at least 400 m.
        val minDist = if (speedKmh >= 20f) max(8f * speedKmh / 3.6f, 400f) else 30f
        // With no saved point, after a fresh start or a mode change, the distance is MAX_VALUE, so
        // the next fix passes this gate and skips the plausibility checks.
        val distanceMoved = lastSavedLoc?.distanceTo(loc) ?: Float.MAX_VALUE
        // Keep a point when a fast mover turns, or when a mover comes to a stop.
        val prevSpeed = lastSavedSpeedKmh
        // Example: last kept at 40 km/h, now at 1 km/h and 35 m further on, so the stop point is
        // kept.
        val slowed = prevSpeed > 10f && speedKmh < 2f && distanceMoved >= 30f
        val turned = speedKmh >= 20f && loc.hasBearing() &&
            lastSavedBearing != null && distanceMoved >= 40f &&
            bearingGap(loc.bearing, lastSavedBearing!!) > 25f
        if (distanceMoved < minDist && !turned && !slowed) return
        // labelFor runs before the plausibility checks so they compare the label this point would
        // carry; labelFor records any name it gives even if the fix is then dropped.
        val mode = labelFor(currentActivity, speedKmh)

        // Implausibility gates: drop fixes that imply an impossible move from the last kept point.
        lastSavedLoc?.let { prev ->
            val trusted = speedKmh > 0f || (Build.VERSION.SDK_INT >= 26 && loc.hasSpeedAccuracy())
            implausible(prev, lastSavedSpeedKmh, lastSavedActivity, loc, speedKmh, mode, trusted)?.let { reason ->
                val meters = prev.distanceTo(loc)
                val seconds = abs(loc.time - prev.time) / 1000f
                LogBus.log("GPS", "%s: %.0f m from the last kept fix in %.0fs (fix says %.1f km/h, ±%.0fm)".format(reason, meters, seconds, speedKmh, loc.accuracy))
                return
            }
        }

        val systemService = getSystemService(BatteryManager::class.java)!!
        // Percent becomes a fraction, e.g. 57 % is stored as 0.57.
        val battery = systemService.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100f
        val charging = systemService.isCharging
        // Vertical, speed and bearing accuracy need API 26.
        val hasSensorExtras = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        // The owner is read at each write, so points follow whoever is the recording owner at that
        // moment.
        val ownerAtWrite = RenvaTiaAuth.recordingOwner(this)

        // Stamp the fix's own moment, not the moment of the write.
        val recordedAt = synchronized(UTC_FMT) { UTC_FMT.format(Date(loc.time)) }
        val point = GpsPoint(
            timestamp     = recordedAt,
            latitude      = loc.latitude,
            longitude     = loc.longitude,
            speed         = speedKmh,
            accuracy      = loc.accuracy,
            heading       = if (loc.hasBearing()) loc.bearing else null,
            altitude      = if (loc.hasAltitude()) loc.altitude else null,
            batteryLevel  = battery,
            isCharging    = charging,
            isMoving      = currentActivity != "still",
            activityType  = mode,
            odometer      = OdometerTracker.update(this, loc),
            verticalAccuracy = if (hasSensorExtras && loc.hasVerticalAccuracy()) loc.verticalAccuracyMeters else null,
            speedAccuracy     = if (hasSensorExtras && loc.hasSpeedAccuracy()) loc.speedAccuracyMetersPerSecond else null,
            bearingAccuracy = if (hasSensorExtras && loc.hasBearingAccuracy()) loc.bearingAccuracyDegrees else null,
            provider = loc.provider,
            isMockLocation = loc.isFromMockProvider,
            satellitesUsed = gnssTracker.satellitesUsed,
            satellitesInView = gnssTracker.satellitesInView,
            avgCn0 = gnssTracker.avgCn0,
            networkType = currentNetworkType(this),
            pressureHpa = pressureTracker.hPa,
            ownerId       = ownerAtWrite,
        )
        // Once enqueued, this fix becomes the reference for the next fix's distance, turn,
        // slowdown and plausibility tests.
        repo.enqueue(point)
        lastSavedLoc = loc
        if (loc.hasBearing() && speedKmh > 5f) lastSavedBearing = loc.bearing
        lastSavedSpeedKmh = speedKmh
        lastSavedActivity = mode

        LogBus.log("GPS", "point saved %.0f km/h ±%.0fm".format(speedKmh, loc.accuracy))

        withContext(Dispatchers.Main) { updateNotification() }
    }

    // Smallest angle between two headings, in degrees.
    private fun bearingGap(a: Float, b: Float): Float {
        // Example: 350° and 10° give 340 % 360 = 340, which is over 180, so the gap is 20°.
        val gap = abs(a - b) % 360f
        return if (gap > 180f) 360f - gap else gap
    }

    // Unknown activity is named from speed; a recent concrete label is kept for two minutes.
    private fun labelFor(activity: String, speedKmh: Float): String {
        // From speed, ≥30 km/h names in_vehicle and 3–10 km/h names walking; other speeds get no
        // name and fall back to a name given in the last two minutes, else "unknown".
        var named: String? = activity
        if (activity == "unknown") {
            named = when {
                speedKmh >= 30f -> "in_vehicle"
                speedKmh in 3f..10f -> "walking"
                else -> null
            }
        }
        if (named != null) {
            lastNamed = named
            lastNamedAt = System.currentTimeMillis()
            return named
        }
        val recent = lastNamed
        return if (recent != null && System.currentTimeMillis() - lastNamedAt < 120_000L) recent else "unknown"
    }

    // Reason to drop [loc] given the last kept point [prev], or null when it is plausible.
    private fun implausible(
        prev: Location, prevSpeedKmh: Float, prevActivity: String,
        loc: Location, speedKmh: Float, activity: String, trusted: Boolean,
    ): String? {
        // Top plausible speed per activity, km/h.
        fun cap(mode: String): Float = when (mode) {
            "still", "walking", "running" -> 45f
            "on_bicycle" -> 70f
            else -> 220f
        }

        // At least 1 s, so two fixes stamped at the same time cannot divide by zero.
        val seconds = (abs(loc.time - prev.time) / 1000f).coerceAtLeast(1f)
        val meters = prev.distanceTo(loc)
        // Each accuracy is capped at 100 m, so a very poor fix cannot widen the allowance without
        // limit.
        val slack = prev.accuracy.coerceAtMost(100f) + loc.accuracy.coerceAtMost(100f) + 10f
        // Example: ±20 m and ±30 m give a slack of 60 m; 1060 m in 10 s implies 1000 / 10 × 3.6 =
        // 360 km/h.
        val impliedKmh = (meters - slack).coerceAtLeast(0f) / seconds * 3.6f
        // Either fix's measured speed can raise the limit by half again; with walking on both
        // sides at 5 km/h the limit is 45, so the 360 km/h example is dropped as a jump.
        val limit = maxOf(cap(activity), cap(prevActivity), speedKmh * 1.5f, prevSpeedKmh * 1.5f)
        if (impliedKmh > limit) return "Implausible jump"
        val vehicle = activity == "in_vehicle" || prevActivity == "in_vehicle"
        // The fix claims under 2 km/h yet implies over 8 km/h from a slow previous point outside a
        // vehicle, so its position is taken as drift.
        if (trusted && speedKmh < 2f && impliedKmh > 8f && !vehicle && prevSpeedKmh < 15f) return "Implausible drift"
        // Both fixes are slow, under 300 m apart and under an hour apart, so this fix is treated
        // as jitter around the kept point.
        if (trusted && speedKmh < 4f && prevSpeedKmh < 4f && !vehicle && meters < 300f && seconds < 3600f) return "Same place"
        return null
    }

    // ── Flush ───────────────────────────────────────────────────────────────

    private fun scheduleFlush() {
        // Cancelling first keeps a single flush loop alive.
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                // Live mirror on while moving? Ship every 20 s, otherwise every 90 s.
                val live = System.currentTimeMillis() < Uploader.liveUntil(this@LocationService)
                // The wait comes before the flush, so the first upload happens one full interval
                // after the loop starts.
                val interval = if (!isStill && live) 20_000L else 90_000L
                delay(interval)
                Uploader.flush(this@LocationService, repo)
            }
        }
    }

    // ── Heartbeat ───────────────────────────────────────────────────────────

    private fun scheduleHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                // Fixed 20-minute wait, so the first heartbeat fires 20 minutes after entering
                // still mode.
                delay(1_200_000L)
                sendHeartbeat()
            }
        }
    }

    private suspend fun sendHeartbeat() {
        // With no accepted fix yet nothing is recorded; otherwise the point is stamped now rather
        // than at the fix, with speed 0 and the odometer read, not advanced.
        val loc = lastKnownLoc ?: return
        val systemService = getSystemService(BatteryManager::class.java)!!
        val battery = systemService.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100f
        val charging = systemService.isCharging
        val hostApp = RenvaTiaAuth.recordingOwner(this)
        val point = GpsPoint(
            timestamp    = synchronized(UTC_FMT) { UTC_FMT.format(Date()) },
            latitude     = loc.latitude,
            longitude    = loc.longitude,
            speed        = 0f,
            accuracy     = loc.accuracy,
            heading      = null,
            altitude     = if (loc.hasAltitude()) loc.altitude else null,
            batteryLevel = battery,
            isCharging   = charging,
            isMoving     = false,
            activityType = "still",
            odometer     = OdometerTracker.totalMeters(this),
            ownerId      = hostApp,
        )
        repo.enqueue(point)
        LogBus.log("SYS", "heartbeat (still)")
    }

    // ── Notification ────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        val channel = NotificationChannel(CHANNEL_ID, "GPS tracking", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    // Collapsed line shows mode, speed and accuracy; expanded adds odometer, battery and last fix.
    private fun buildNotification(): Notification {

        val launchIntent = Intent().apply {
            // An explicit component by class name in this app's package opens the main screen.
            setClassName(this@LocationService, "$packageName.MainActivity")
            putExtra("notice", JSONObject().put("type", "tracking").toString())
        }
        val pi = PendingIntent.getActivity(this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Labels not listed here, including "unknown", show as "Detecting".
        val modeLabel = when (currentActivity) {
            "still"      -> "Still"
            "walking"    -> "Walking"
            "on_bicycle" -> "Cycling"
            "in_vehicle" -> "In Vehicle"
            "running"    -> "Running"
            else         -> "Detecting"
        }

        val loc = lastKnownLoc
        // Uses the provider's own speed, not onLocation's derived speed, and shows nothing when
        // the fix carries no speed.
        val speedText = if (loc != null && loc.hasSpeed()) "%.0f km/h".format(loc.speed * 3.6f) else null
        val accText = if (loc != null) "±%.0fm".format(loc.accuracy) else null
        val lastFixText = if (loc != null) synchronized(TIME_FMT) { TIME_FMT.format(Date(loc.time)) } else null
        val odoText = "%.1f km".format(OdometerTracker.totalMeters(this) / 1000.0)
        val bm = runCatching { getSystemService(BatteryManager::class.java) }.getOrNull()
        // -1 when the battery service is unavailable, which leaves the battery part out of the
        // body.
        val batText = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1

        val title = when {
            // A missing permission outranks every mode in the collapsed line.
            !hasLocationPermission() -> "⚠ Location permission required"
            isStill -> "Still · checking every 5 min"
            else -> listOfNotNull(modeLabel, speedText, accText).joinToString(" · ")
        }

        // Expanded body lines.
        val lines = buildList {
            if (!isStill && speedText != null) add("Speed $speedText   Accuracy ${accText ?: "–"}")
            add("Odometer $odoText" + if (batText >= 0) "   Battery $batText%" else "")
            if (lastFixText != null) add("Last fix $lastFixText")
            if (isStill) add("GPS low-power · MotionTrigger armed")
        }

        val handle = RenvaTiaAuth.account(this)?.handle
        val style = NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n"))

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("1ife tracking ${handle ?: ""}".trim())
            .setContentText(title)
            .setStyle(style)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentIntent(pi)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        return notification
    }

    internal fun updateNotification() {
        // Posting under NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification())
    }
}

/*
 * Records a GPS workout as a foreground service: fused location fixes go through an unbounded
 * channel to one consumer coroutine, which gates, Kalman-smooths and measures each fix before
 * storing it. Each kept fix adds to the running totals, is queued as a GpsPoint and a
 * WorkoutPoint, and triggers an upload flush. Session state lives in two places: companion fields,
 * which the notification reads, and SharedPreferences, which let a restarted service resume the
 * same session. A once-a-second timer refreshes the duration and the notification, and the
 * notification's Stop action ends the session, clears the saved state and stops the service.
 */
package app.renvatia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import app.renvatia.core.design.R
import app.renvatia.data.GpsPoint
import app.renvatia.data.Repository
import app.renvatia.data.WorkoutPoint
import app.renvatia.data.WorkoutSession
import app.renvatia.location.GnssStatusTracker
import app.renvatia.location.KalmanLatLng
import app.renvatia.location.OdometerTracker
import app.renvatia.location.PressureTracker
import app.renvatia.location.currentNetworkType
import app.renvatia.net.NoticeOutbox
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.Uploader
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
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

class WorkoutService : Service() {

    companion object {
        /**
         * Live session figures live in the companion object, so they are process-wide rather than
         * per instance; the consumer coroutine and the timer write them, and buildNotification
         * reads them.
         */
        var isRunning = false; var currentSpeedKmh = 0f
        var workoutType = "running"; var distanceMeters = 0.0; var durationSec = 0L
        var maxSpeedKmh = 0f; var pointCount = 0
        // Total altitude climbed/descended this session (m).
        var elevationGainM = 0f; var elevationLossM = 0f
        /**
         * Empty until startWorkout or resumeWorkout assigns a UUID; the stop branch uses emptiness
         * to skip finalizing when no session exists.
         */
        var sessionId = ""
        const val NOTIF_ID = 2
        const val CHANNEL_ID = "workout_tracking"
        const val EXTRA_TYPE = "workout_type"
        const val ACTION_STOP = "app.renvatia.STOP_WORKOUT"

        // Outlier gate, applied before a fix feeds the Kalman filter and the distance sum:
        // anything reporting worse than this many accuracy metres is dropped outright.
        private const val MAX_ACCURACY_M = 30f

        // Altimeter: accuracy-gate, median-smooth + EMA, then a hysteresis dead-band so only
        // climb/drop beyond a real threshold is accumulated (small oscillations would otherwise
        // inflate ascent). Values are metres.
        private const val ELEV_MAX_VACC_M = 15f
        /**
         * A drift must reach 8 m from the reference before it counts, e.g. a smoothed rise of 5 m
         * adds nothing until it passes 8 m.
         */
        private const val ELEV_HYSTERESIS_M = 8.0

        // Minimum Kalman-smoothed step (m) counted into distanceMeters. The Kalman filter
        // damps raw fix noise but does not eliminate it, so a device standing still keeps
        // producing small point-to-point steps with no real movement behind them.
        private const val JITTER_MIN_M = 3f

        /**
         * One formatter shared by every caller; onLocation wraps each use in synchronized because
         * SimpleDateFormat keeps mutable state, and the pattern writes UTC time with a literal Z
         * suffix.
         */
        private val UTC_FMT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private lateinit var fused: FusedLocationProviderClient
    private lateinit var prefs: SharedPreferences
    private lateinit var repo: Repository
    private lateinit var pressureTracker: PressureTracker
    private lateinit var gnssTracker: GnssStatusTracker
    private var timerJob: Job? = null
    private var startTimeMs = 0L
    // Owner of the activity notice posted for this session; null until a workout starts or resumes.
    private var noticeOwner: String? = null
    // Last accepted fix, carrying the smoothed position; null until the first one.
    private var lastLoc: Location? = null
    /**
     * The provider time of the last fix that got past the age check, used to drop a repeat
     * delivery of the same fix.
     */
    private var lastProcessedLocTimeMs = 0L
    // Kalman smoothing over WGS84 fixes. Reset on every start and resume so a stale
    // motion model doesn't carry over; q_mps is set from the workout type.
    private val kalman = KalmanLatLng()

    // Altimeter state: smoothed altitude (NaN until first good fix), the climb/drop threshold
    // accumulator, and a rolling window for the spike-rejecting median.
    private var emaAltitude = Double.NaN
    /**
     * Reference altitude for the hysteresis band; it moves only when a climb or drop is credited,
     * so slow drift within ±8 m never accumulates.
     */
    private var elevRef = Double.NaN
    private val altitudeWindow = ArrayDeque<Double>()
    /**
     * Keeps up to the 15 most recent usable altitudes for the median.
     */
    private val ALT_MEDIAN_WINDOW = 15
    // Bridges the (non-suspending) fusion callback to the single serial consumer coroutine, so
    // onLocation() — which enqueues + uploads inline — never races itself. Unbounded so
    // a fix can never be dropped before it reaches the disk queue.
    private val locChannel = Channel<Location>(Channel.UNLIMITED)
    /**
     * IO dispatcher with a SupervisorJob, so a failure in the timer or consumer does not cancel
     * its sibling; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Builds every dependency before any start command runs, then launches the consumer loop,
     * which lasts until onDestroy closes the channel.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
        repo = Repository(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        gnssTracker = GnssStatusTracker(this)
        pressureTracker = PressureTracker(this)
        createNotificationChannel()
        // Serial consumer: each fix awaits onLocation (enqueue + upload) before the next is taken.
        scope.launch { for (loc in locChannel) onLocation(loc) }
    }

    /**
     * Either ends the session, when the Stop action is received, or ensures tracking runs; it
     * returns START_STICKY, so the system may restart the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle stop action from notification
        if (intent?.action == ACTION_STOP) {
            LogBus.log("WKT", "user pressed stop — session finished")

            // Close the session row with its end time and duration.
            val savedSessionId = sessionId
            // Elapsed seconds are taken from startTimeMs at the moment Stop is pressed.
            val savedDuration = (System.currentTimeMillis() - startTimeMs) / 1000
            if (savedSessionId.isNotEmpty()) {
                prefs.edit()
                    .putString("last_finished_session_id", savedSessionId)
                    .apply()
                // A separate scope is used because stopSelf leads to onDestroy, which cancels the
                // service's own scope and could kill the finalize write.
                CoroutineScope(Dispatchers.IO).launch {
                    repo.workouts.finalizeSession(savedSessionId, System.currentTimeMillis(), savedDuration)
                }
            }

            // Clear all persisted workout state
            clearPersistedState()

            // Cancel wake-watchdog — user explicitly stopped
            app.renvatia.work.WorkoutWatchdog.cancel(this)

            stopSelf()
            return START_NOT_STICKY
        }
        // A restarted service gets a null intent, so the type falls back to the saved one and then
        // to "running".
        val type = intent?.getStringExtra(EXTRA_TYPE)
            ?: prefs.getString("workout_type_saved", null) ?: "running"
        if (!isRunning) workoutType = type
        try {
            // startForeground must come before any tracking work; if the platform refuses it, the
            // service stops without starting a session.
            startForeground(NOTIF_ID, buildNotification())
        } catch (e: Exception) {
            LogBus.log("ERR", "workout start blocked — grant Location permission first")
            stopSelf()
            return START_NOT_STICKY
        }
        // The isRunning guard stops a repeated start command from resetting the current session.
        if (!isRunning) {
            // Check if we should RESUME a previous session rather than start fresh
            val wasActive = prefs.getBoolean("workout_active", false)
            // workout_active stays true from persistState until Stop clears it, so a service
            // killed mid-workout resumes here.
            if (wasActive) {
                resumeWorkout()
            } else {
                startWorkout()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // If the activity notice was ever posted, post it once more flagged as finished.
        noticeOwner?.let {
            // Rebuilds the notification with the final figures, keyed by the same
            // workout:sessionId id used when it was first posted.
            NoticeOutbox.activity(this, "workout:$sessionId", "workout", buildNotification(), it, true)
        }
        // Removing the location callback stops new fixes from reaching a channel that is about to
        // close.
        isRunning = false; timerJob?.cancel(); fused.removeLocationUpdates(locationCallback)
        // Side producers die with the service.
        if (::gnssTracker.isInitialized) gnssTracker.stop()
        if (::pressureTracker.isInitialized) pressureTracker.stop()
        // Schedule a one-shot flush so rows still pending when the service stops keep draining.
        app.renvatia.work.FlushWorker.scheduleOneShot(this)
        // Closing the channel ends the consumer's for loop; scope.cancel then stops the consumer
        // if it is still inside onLocation, and stops the timer.
        locChannel.close()
        scope.cancel(); super.onDestroy()
    }

    /**
     * Starts a new session: it resets every counter and filter, saves the start state, inserts the
     * session row asynchronously and then begins tracking.
     */
    private fun startWorkout() {
        isRunning = true
        sessionId = UUID.randomUUID().toString()
        distanceMeters = 0.0; durationSec = 0; pointCount = 0
        maxSpeedKmh = 0f; currentSpeedKmh = 0f
        elevationGainM = 0f; elevationLossM = 0f
        // Mirror the running workout as one activity notice keyed by the session id.
        noticeOwner = RenvaTiaAuth.userId(this)
        NoticeOutbox.activity(this, "workout:$sessionId", "workout", buildNotification(), noticeOwner)
        startTimeMs = System.currentTimeMillis(); lastLoc = null
        lastProcessedLocTimeMs = 0L
        // NaN marks the altimeter as unseeded, so the first usable altitude becomes both the EMA
        // and the reference.
        emaAltitude = Double.NaN; elevRef = Double.NaN; altitudeWindow.clear()
        kalman.reset()
        // Process noise per workout type:
        // walking → stable trajectory; cycling → track accelerations.
        kalman.setQMps(
            when (workoutType) {
                "walking"    -> 2f
                "on_bicycle" -> 9f
                else         -> 4f
            }
        )
        // Only the base fields are saved here; max speed, elevation and last position are first
        // written by onLocation.
        persistState()
        LogBus.log("WKT", "started $workoutType · session ${sessionId.take(8)}")
        scope.launch {
            repo.workouts.insertSession(WorkoutSession(
                sessionId = sessionId, type = workoutType, startMs = startTimeMs,
                ownerId = RenvaTiaAuth.userId(this@WorkoutService),
            ))
        }
        beginTracking()
    }

    private fun resumeWorkout() {
        isRunning = true
        // Reuses the saved id so new points join the same session; a new UUID is made only if none
        // was saved.
        sessionId = prefs.getString("workout_session_id", null) ?: UUID.randomUUID().toString()
        noticeOwner = RenvaTiaAuth.userId(this)
        NoticeOutbox.activity(this, "workout:$sessionId", "workout", buildNotification(), noticeOwner)
        // The distance was stored as raw double bits in a Long, because SharedPreferences has no
        // double type; decoding the default 0 bits gives 0.0 m.
        distanceMeters = java.lang.Double.longBitsToDouble(prefs.getLong("workout_distance_m", 0))
        pointCount = prefs.getInt("workout_point_count", 0)
        maxSpeedKmh = prefs.getFloat("workout_max_speed", 0f)
        elevationGainM = prefs.getFloat("workout_elev_gain", 0f)
        elevationLossM = prefs.getFloat("workout_elev_loss", 0f)
        // Restoring the original start time makes the timer's first tick show the total elapsed
        // time, including the time the service was down.
        startTimeMs = prefs.getLong("workout_start_time_ms", System.currentTimeMillis())
        lastLoc = null
        // Altitude filters and the Kalman state start cold, because the saved values do not
        // include them.
        emaAltitude = Double.NaN; elevRef = Double.NaN; altitudeWindow.clear()
        kalman.reset()
        kalman.setQMps(
            when (workoutType) {
                "walking"    -> 2f
                "on_bicycle" -> 9f
                else         -> 4f
            }
        )
        // Restore last known position for distance continuity
        val lastLat = prefs.getLong("workout_last_lat", 0)
        val lastLng = prefs.getLong("workout_last_lng", 0)
        // A raw bit pattern of 0 decodes to 0.0, so a coordinate of exactly zero is treated here
        // as no saved position.
        if (lastLat != 0L && lastLng != 0L) {
            // The restored Location has only a position, so the first step after resume is
            // measured from the last saved smoothed point.
            lastLoc = Location("restored").apply {
                latitude = java.lang.Double.longBitsToDouble(lastLat)
                longitude = java.lang.Double.longBitsToDouble(lastLng)
            }
        }
        LogBus.log("WKT", "resumed session ${sessionId.take(8)} — %.2f km, $pointCount pts".format(distanceMeters / 1000))
        // Insert the session row again for the resumed session
        scope.launch {
            // The start row is written again for the resumed id, with the original start time.
            repo.workouts.insertSession(WorkoutSession(
                sessionId = sessionId, type = workoutType, startMs = startTimeMs,
                ownerId = RenvaTiaAuth.userId(this@WorkoutService),
            ))
        }
        beginTracking()
    }

    // Durable session state so a restarted service can resume it.
    private fun persistState() {
        prefs.edit()
            .putBoolean("workout_active", true)
            .putString("workout_session_id", sessionId)
            .putString("workout_type_saved", workoutType)
            .putLong("workout_start_time_ms", startTimeMs)
            .putLong("workout_distance_m", java.lang.Double.doubleToRawLongBits(distanceMeters))
            .putInt("workout_point_count", pointCount)
            .apply()
    }

    // Shared tracking start (fresh + resume) — GPS + pressure producers and the
    // wake-watchdog.
    private fun beginTracking() {
        // Location updates and satellite status need fine-location permission; without it the
        // session still runs, but only the pressure tracker and the timer produce anything.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
            // Satellite status is best-effort — the workout is never blocked by it.
            runCatching { gnssTracker.start() }
        }
        pressureTracker.start()
        // Arm the wake-watchdog; it is cancelled when the user presses stop.
        app.renvatia.work.WorkoutWatchdog.schedule(this)
        // Tick the duration once a second and refresh the notification on the main thread.
        timerJob = scope.launch { while (isActive) { delay(1000); durationSec = (System.currentTimeMillis() - startTimeMs) / 1000; withContext(Dispatchers.Main) { updateNotification() } } }
    }

    /**
     * Removes every key written by persistState and onLocation, but keeps
     * last_finished_session_id, which was written just before.
     */
    private fun clearPersistedState() {
        prefs.edit()
            .putBoolean("workout_active", false)
            .remove("workout_session_id")
            .remove("workout_type_saved")
            .remove("workout_start_time_ms")
            .remove("workout_distance_m")
            .remove("workout_point_count")
            .remove("workout_max_speed")
            .remove("workout_elev_gain")
            .remove("workout_elev_loss")
            .remove("workout_last_lat")
            .remove("workout_last_lng")
            .apply()
    }

    private fun createNotificationChannel() {
        val activityChannel = NotificationChannel(
            CHANNEL_ID, "Workout Tracking", NotificationManager.IMPORTANCE_LOW
        )
        // IMPORTANCE_LOW gives the ongoing notification a quiet channel; creating a channel that
        // already exists is allowed.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(activityChannel)
    }

    /**
     * The permission check happens in beginTracking, which is the only caller.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Asks for high-accuracy fixes about every 3 s, but accepts them as often as every 1 s
        // when available; the callback runs on the main looper.
        val intervalMs = 3000L
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(1000L)
            .build()
        fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // trySend on an UNLIMITED channel does not suspend, so the main-thread callback never
            // blocks; after onDestroy closes the channel the send simply fails.
            for (loc in result.locations) locChannel.trySend(loc)
        }
    }

    /**
     * Runs only in the serial consumer. The gates run in order: age, repeat, accuracy, jitter,
     * teleport. Each one returns before anything is stored, so a rejected fix adds no distance, no
     * point and no upload.
     */
    private suspend fun onLocation(loc: Location) {
        val ageMs = System.currentTimeMillis() - loc.time
        // Fixes delivered more than 30 s after their own timestamp are ignored.
        if (ageMs > 30_000L) return

        // Dedup stale replays of the same fix (keyed on the fix's own loc.time, not arrival time).
        if (loc.time == lastProcessedLocTimeMs) return
        lastProcessedLocTimeMs = loc.time

        // Instantaneous speed straight from the provider — this is what the
        // user sees as the speedometer. It is deliberately decoupled from the
        // Kalman-smoothed distance sum.
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else 0f
        // The speedometer updates before the accuracy gate, so even a poor fix refreshes the
        // displayed speed.
        currentSpeedKmh = speedKmh

        // Outlier gate. A fix with accuracy worse than MAX_ACCURACY_M is DROPPED before it ever
        // reaches the Kalman model, the jitter gate, the distance sum, the session aggregates or
        // the outbox.
        if (loc.accuracy > MAX_ACCURACY_M) {
            LogBus.log("WKT", "skip fix ±%.0fm (poor accuracy)".format(loc.accuracy)); return
        }

        // Kalman-smooth the incoming fix. Speed stays the raw provider value;
        // the filter only feeds the running distance sum.
        val (rLat, rLng) = kalman.process(loc.latitude, loc.longitude, loc.accuracy, loc.time)

        val prev = lastLoc
        var step = 0f
        // The first fix has no previous fix, so it adds zero distance but is still stored as a
        // point.
        if (prev != null) {
            val r = FloatArray(1)
            Location.distanceBetween(prev.latitude, prev.longitude, rLat, rLng, r)
            step = r[0]
            // Jitter gate: never count sub-JITTER_MIN_M displacement. Kalman
            // smoothing damps but does not zero fix noise.
            if (step < JITTER_MIN_M) return
            // Teleport gate: reject a step implying an implausible speed since the previous fix.
            val dt = ((loc.time - prev.time) / 1000.0).coerceAtLeast(0.5)
            val v = step / dt
            // Per-mode teleport ceiling. Walking/running is tight; cycling allows up to 28 m/s.
            val maxSpeedMps = if (workoutType == "on_bicycle") 28.0 else 12.5
            // Example: 40 m in 3 s is 13.3 m/s, which is rejected for running (limit 12.5) but
            // accepted for cycling (limit 28).
            if (v > maxSpeedMps) { LogBus.log("WKT", "skip teleport %.0fm in %.0fs".format(step, dt)); return }
        }
        distanceMeters += step.toDouble()

        // Smoothed location used as the next iteration's `prev` so the running
        // sum isn't polluted by accumulating Kalman transients.
        lastLoc = Location(loc).apply { latitude = rLat; longitude = rLng }

        // ── Altimeter: filtered climb/drop ────────────────────────────────
        // Skip altitudes whose known vertical accuracy is worse than ELEV_MAX_VACC_M, then
        // median of the window + EMA (α=0.3) + ±ELEV_HYSTERESIS_M dead-band before accumulating
        // into elevation gain/loss. The raw altitude stored on the point is untouched.
        val usableVacc = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !loc.hasVerticalAccuracy() || loc.verticalAccuracyMeters <= ELEV_MAX_VACC_M
        // Pre-O devices have no vertical accuracy value, so their altitudes are always accepted.
        if (loc.hasAltitude() && usableVacc) {
            altitudeWindow.addLast(loc.altitude)
            if (altitudeWindow.size > ALT_MEDIAN_WINDOW) altitudeWindow.removeFirst()
            // Median of the window — rejects a single multipath spike without lagging like a plain mean.
            val median = altitudeWindow.sorted()[altitudeWindow.size / 2]
            // Example: median 100 with a previous EMA of 90 gives 0.3·100 + 0.7·90 = 93.
            emaAltitude = if (emaAltitude.isNaN()) median else 0.3 * median + 0.7 * emaAltitude
            if (elevRef.isNaN()) elevRef = emaAltitude
            // Hysteresis: only accumulate once the smoothed altitude has left the ±ELEV_HYSTERESIS_M band.
            val d = emaAltitude - elevRef
            // Example: reference 100, EMA 108.5 gives d = 8.5, so the gain rises by 8.5 and the
            // reference moves to 108.5.
            if (d >= ELEV_HYSTERESIS_M) { elevationGainM += d.toFloat(); elevRef = emaAltitude }
            else if (d <= -ELEV_HYSTERESIS_M) { elevationLossM += (-d).toFloat(); elevRef = emaAltitude }
        }

        val bm = getSystemService(BatteryManager::class.java)!!
        // The capacity percentage becomes a fraction, e.g. 87 → 0.87.
        val batteryPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100f
        val isCharging = bm.isCharging

        val userId = app.renvatia.net.RenvaTiaAuth.userId(this)

        // Formatting uses the fix's own time, not the time it arrived.
        val ts = synchronized(UTC_FMT) { UTC_FMT.format(Date(loc.time)) }
        // The queued point holds the smoothed position but the raw provider speed and horizontal
        // accuracy; altitude is raw here, while the WorkoutPoint below stores the EMA altitude.
        repo.enqueue(GpsPoint(
            timestamp = ts,
            latitude = rLat,
            longitude = rLng,
            speed = speedKmh,
            accuracy = loc.accuracy,
            heading = if (loc.hasBearing()) loc.bearing else null,
            altitude = if (loc.hasAltitude()) loc.altitude else null,
            batteryLevel = batteryPct,
            isCharging = isCharging,
            isMoving = true,
            activityType = workoutType,
            odometer = OdometerTracker.totalMeters(this),
            sessionId = sessionId,
            // Per-fix quality, passed raw.
            verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) {
                loc.verticalAccuracyMeters
            } else null,
            speedAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasSpeedAccuracy()) {
                loc.speedAccuracyMetersPerSecond
            } else null,
            bearingAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasBearingAccuracy()) {
                loc.bearingAccuracyDegrees
            } else null,
            // Always record the fix source.
            provider = loc.provider,
            isMockLocation = loc.isFromMockProvider,
            satellitesUsed = gnssTracker.satellitesUsed,
            satellitesInView = gnssTracker.satellitesInView,
            avgCn0 = gnssTracker.avgCn0,
            networkType = currentNetworkType(this),
            pressureHpa = pressureTracker.hPa,
            ownerId = userId,
        ))
        // Counts only stored fixes, so every rejected fix leaves pointCount unchanged.
        pointCount++
        LogBus.log("WKT", "#$pointCount %.2f km ±%.0fm".format(distanceMeters / 1000, loc.accuracy))
        repo.workouts.insertPoint(WorkoutPoint(
            sessionId = sessionId, lat = rLat, lng = rLng,
            speedKmh = speedKmh, accuracy = loc.accuracy,
            altitude = if (emaAltitude.isNaN()) null else emaAltitude,
            timeMs = loc.time,
        ))
        // Plausibility cap for the running maxSpeedKmh — the per-mode teleport ceiling
        // in km/h. Distance still credits — only the max-speed number is guarded.
        val maxSpeedCapKmh = if (workoutType == "on_bicycle") 28.0 * 3.6 else 12.5 * 3.6
        // Also reject speed readings from fixes with accuracy > 20 m — the speed
        // is only trusted when the position fix is good enough too.
        if (speedKmh > maxSpeedKmh && loc.accuracy <= 20f && speedKmh <= maxSpeedCapKmh) {
            maxSpeedKmh = speedKmh
        }
        // Persist aggregates on the session row.
        repo.workouts.updateAggregates(
            sessionId, distanceMeters, maxSpeedKmh, pointCount, elevationGainM, elevationLossM,
        )
        // Persist distance + last position so resume recovery can restore them
        prefs.edit()
            .putLong("workout_distance_m", java.lang.Double.doubleToRawLongBits(distanceMeters))
            .putInt("workout_point_count", pointCount)
            .putFloat("workout_max_speed", maxSpeedKmh)
            .putFloat("workout_elev_gain", elevationGainM)
            .putFloat("workout_elev_loss", elevationLossM)
            .putLong("workout_last_lat", java.lang.Double.doubleToRawLongBits(rLat))
            .putLong("workout_last_lng", java.lang.Double.doubleToRawLongBits(rLng))
            .apply()
        // Flush the upload queue once per fix.
        Uploader.flush(this@WorkoutService, repo)
    }

    // ── builds the dynamic notification shown during tracking (type · duration · distance · count) ─
    // Formats distance in km, workout type with icon, and elapsed duration
    // (with hours when ≥ 1h).
    private fun buildNotification(): Notification {
        val km = distanceMeters / 1000.0
        val dur = formatDuration(durationSec)
        // Single-glyph type emoji: cyclist, walker, runner.
        val typeEmoji = when (workoutType) {
            "on_bicycle" -> "🚴"
            "walking"    -> "🚶"
            else         -> "🏃"
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses one PendingIntent,
        // which sends ACTION_STOP back into onStartCommand.
        val stopPi = PendingIntent.getService(
            this, 0,
            Intent(this, WorkoutService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tap-to-open: launch MainActivity.
        val openPi = PendingIntent.getActivity(
            this, 0,
            Intent().setClassName(this, "$packageName.MainActivity").putExtra("notice", JSONObject().put("type", "workout").toString()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("$typeEmoji ${workoutType.replaceFirstChar { it.uppercase() }}")
            .setContentText("$dur · %.2f km · $pointCount pts".format(km))
            .setSmallIcon(R.drawable.ic_stat)
            .setContentIntent(openPi)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPi)
            .setOngoing(true)
            .build()
    }

    /** Updates the notification with current session stats (called from the duration timer). */
    fun updateNotification() {
        // Posting with the same NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification())
    }

    private fun formatDuration(sec: Long): String {
        // Example: 3725 s gives "1:02:05", while 125 s gives "02:05" without an hour field.
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}

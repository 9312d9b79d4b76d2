/*
 * Compose bottom sheets for GPS features: sharing a device's live location, inspecting or deleting
 * one recorded point, and previewing and saving a trip share-card, plus helpers for copying or
 * sending a link, writing a PNG to the gallery and formatting a countdown. Each sheet loads its
 * data inside LaunchedEffect blocks keyed on its inputs and writes the results into remembered
 * state, which drives recomposition. Every loader rethrows CancellationException so a key change
 * or leaving the screen stops it quietly, while any other failure becomes text on the sheet.
 * TripCardSheet checks the module-level cardCache before fetching and fills it afterwards, so
 * every open of that sheet shares the same cache for the life of the process.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.renvatia.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.ThaiDate
import app.renvatia.net.ApiClient
import app.renvatia.net.ChatApi
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.VehicleApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Map styles a trip card can be drawn in. */
internal val CARD_STYLES = listOf("streets", "outdoors", "satellite", "dark")

/**
 * Rendered share-cards, keyed by (session or day, deviceId, style, night).
 * At most eight are kept; the least recently used one goes first.
 */
private val cardCache = object : LinkedHashMap<String, ByteArray>(8, 0.75f, true) {
    // Because the map is built in access order (the true third argument), a cache hit in
    // TripCardSheet also marks that entry as recently used. After each put, the eldest entry is
    // dropped once the size reaches nine.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) = size > 8
}

/** Sheet for one recorded point, with the option to delete it. */
@Composable
fun FixPopup(
    point: GpsApi.Point,
    onDeleted: () -> Unit,
    onDismiss: () -> Unit,
    onSavePlace: (() -> Unit)? = null,
) {
    // Passing a null label makes PointSheet look up the vehicle for the travel mode. No navigate
    // action is offered here.
    PointSheet(
        point,
        label = null,
        canDelete = true,
        onDeleted = onDeleted,
        onDismiss = onDismiss,
        onSavePlace = onSavePlace,
    )
}

/**
 * Bottom sheet for sharing a device's live location. Shares, paused devices
 * and gps grants are reloaded whenever [refresh] bumps or new GPS data lands.
 */
@Composable
fun LiveShareSheet(
    devices: List<GpsApi.Device>,
    title: String?,
    initialTab: Int = 0,
    onDismiss: () -> Unit,
) {
    val cx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on devices, so a new device list resets the choice to the default device. The choice
    // is null when no device is marked default, which leaves the title empty and hides the Paused
    // line.
    val deviceId = remember(devices) { mutableStateOf(devices.firstOrNull { it.isDefault }?.id) }
    val duration = remember { mutableStateOf("2h") }
    val note = remember { mutableStateOf("") }
    val shares = remember { mutableStateOf<List<GpsWebApi.Share>>(emptyList()) }
    val paused = remember { mutableStateOf<Set<String>>(emptySet()) }
    val grants = remember { mutableStateOf<List<HomeApi.Given>>(emptyList()) }
    val friends = remember { mutableStateOf<List<ChatApi.Person>>(emptyList()) }
    val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmStop = remember { mutableStateOf(false) }
    val refresh = remember { mutableStateOf(0) }
    val tab = remember { mutableStateOf(initialTab) }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }

    // Ticks once a second so the time left on each share counts down.
    LaunchedEffect(Unit) {
        // Runs until the sheet leaves composition, when cancellation ends it at the delay.
        while (true) {
            delay(1000L)
            now.value = System.currentTimeMillis()
        }
    }

    // Reruns whenever refresh is bumped or the GPS data version changes. The three loads run one
    // after another, so a failure in one skips the loads after it, while those already done keep
    // their new values.
    LaunchedEffect(refresh.value, DataVersionGps.dataVersion()) {
        try {
            shares.value = GpsWebApi.shares(cx)
            paused.value = GpsWebApi.pausedDevices(cx)
            // Only the second element of the returned pair is used, and only grants whose
            // targetType is "gps" are kept.
            grants.value = HomeApi.grants(cx).second.filter { it.targetType == "gps" }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            error.value = e.message
        }
    }

    // Keyed only on refresh, so the friend list is not reloaded when the GPS data version changes.
    LaunchedEffect(refresh.value) {
        try {
            friends.value = ChatApi.recipients(cx)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            error.value = e.message
        }
    }

    // The keys are the values stored in duration. mapOf keeps insertion order, so the chips appear
    // as 2h, 12h, 24h, eod.
    val durations = mapOf(
        "2h" to stringResource(R.string.gps_dur2h),
        "12h" to stringResource(R.string.gps_dur12h),
        "24h" to stringResource(R.string.gps_dur24h),
        "eod" to stringResource(R.string.gps_durEod),
    )

    // Devices sharing a display name get their position appended so they can be told apart.
    val labels = remember(devices) {
        // The suffix is the position in the whole list, not among the twins: ["Car", "Phone",
        // "Car"] becomes "Car 1", "Phone", "Car 3".
        devices.mapIndexed { i, d ->
            val twin = devices.count { it.displayName == d.displayName } > 1
            d.id to if (twin) "${d.displayName} ${i + 1}" else d.displayName
        }
    }
    // Falls back to an empty string when no device is selected or the id is not in the list.
    val deviceName = labels.firstOrNull { it.first == deviceId.value }?.second ?: ""

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // The sheet's body works on these same state holders; its "end all" raises confirmStop,
        // answered below.
        LiveShareSheetContent(
            deviceName, durations, deviceId, scope, cx, tab, error, shares, paused, duration, note,
            busy, refresh, now, confirmStop, friends, grants, picked,
        )(this)
    }

    if (confirmStop.value) {
        AlertDialog(
            onDismissRequest = { confirmStop.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop.value = false; error.value = null
                    // Ends every link of the device shown, then reloads.
                    val ending = shares.value.filter { deviceId.value == null || it.deviceId == deviceId.value }
                    scope.launch {
                        ending.forEach {
                            try {
                                GpsWebApi.deleteShare(cx, it.id)
                            } catch (c: CancellationException) {
                                throw c
                            } catch (e: Throwable) {
                                error.value = e.message
                            }
                        }
                        refresh.value++
                    }
                }) { Text("Stop") }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop.value = false }) { Text("Cancel") }
            },
            title = { Text("Stop sharing?") },
            text = { Text("People with the link will no longer see this device.") },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }
}

/**
 * Bottom sheet for one recorded point: its time, place and travel mode. Without
 * a [label], the vehicle in use at that moment is looked up for the mode.
 */
@Composable
fun PointSheet(
    point: GpsApi.Point,
    onNavigate: (() -> Unit)? = null,
    label: String?,
    canDelete: Boolean,
    onDeleted: () -> Unit = {},
    onDismiss: () -> Unit,
    onSavePlace: (() -> Unit)? = null,
) {
    val cx = LocalContext.current
    val scope = rememberCoroutineScope()
    val deleteError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Reset to null when the coordinates change, so the previous point's place is not shown while
    // the new lookup runs.
    val place = remember(point.lat, point.lng) { mutableStateOf<String?>(null) }

    LaunchedEffect(point.lat, point.lng) {
        // A failed lookup yields null, and the place line is then simply left out.
        place.value = try {
            GpsWebApi.place(cx, point.lat, point.lng)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            null
        }
    }

    val time = ThaiDate.hhmm(point.at)
    var vehicleAt by remember(point.at) { mutableStateOf<String?>(null) }
    // The lookup runs only without a label. With a label, vehicleAt stays null and a vehicle-mode
    // point shows the generic vehicle text.
    if (label == null) {
        LaunchedEffect(point.at) {
            val current = try {
                VehicleApi.current(cx, point.at)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Throwable) {
                null
            }
            // Takes the name paired with the current assetId in the vehicles list, or null when no
            // pair matches or the lookup failed.
            vehicleAt = current?.let { cur -> cur.vehicles.firstOrNull { it.first == cur.assetId }?.second }
        }
    }

    // speed is scaled by 3.6 into km/h: 5.0 gives 18 km/h and counts as vehicle, 1.0 gives 3.6 and
    // counts as walk, 0.5 gives 1.8 and counts as still unless the activity type says otherwise.
    val kmh = point.speed * 3.6
    // The order of the branches matters: a "running" point moving at 15 km/h matches the vehicle
    // branch first.
    val mode = when {
        point.activityType == "in_vehicle" || kmh >= 12.0 ->
            vehicleAt ?: stringResource(R.string.mobile_trvModeVehicle)
        point.activityType == "running" -> stringResource(R.string.mobile_trvModeRun)
        point.activityType == "walking" || point.activityType == "on_foot" || kmh >= 2.0 ->
            stringResource(R.string.mobile_trvModeWalk)
        else -> stringResource(R.string.mobile_trvModeStill)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // The sheet's body: the fix's facts and tiles, Street View, navigate, save and delete.
        PointSheetContent(label, time, cx, point, mode, onSavePlace, place, deleteError, onDismiss, canDelete, scope,
            { onDeleted(); onDismiss() }, busy)
    }
}

/** Bottom sheet with the card for a session or a business day. */
@Composable
fun TripCardSheet(
    day: String?,
    session: String? = null,
    deviceId: String?,
    onDismiss: () -> Unit,
) {
    val night = remember {
        mutableStateOf(C.isDark())
    }
    // Map style the card is drawn in. Default follows the app theme
    // (dark app → dark map).
    val style = remember {
        mutableStateOf(if (C.isDark()) "dark" else "outdoors")
    }
    val png = remember { mutableStateOf<ByteArray?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val cx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Re-render when the style flips. Cached by what actually changes the
    // pixels, so switching back to a style already rendered is free.
    LaunchedEffect(day, session, deviceId, style.value, night.value) {
        // The session takes precedence over the day, and a null deviceId appears as "null": day
        // "d1", deviceId "a", style "dark", night true gives "d1|a|dark|true".
        val key = "${session ?: day}|$deviceId|${style.value}|${night.value}"
        // A hit shows the cached bytes at once and returns before any network call.
        cardCache[key]?.let { png.value = it; err.value = null; loading.value = false; return@LaunchedEffect }

        // png is cleared so the old card is not shown while the new one loads.
        loading.value = true; err.value = null; png.value = null
        try {
            val bytes = GpsWebApi.card(cx, day = day, session = session, device = deviceId, dark = night.value, style = style.value)
            png.value = bytes; cardCache[key] = bytes
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            val miss = e as? ApiClient.ApiException
            // A 404 status shows the localized empty-card text. Any other failure shows the
            // exception message; if that message is null, neither an error nor an image is shown.
            err.value = when (miss?.status) {
                404 -> cx.getString(R.string.gps_tripCardEmpty)
                else -> e.message
            }
        }
        // Reached only when the load was not cancelled. A cancelled run is always followed by a
        // new run for the new keys, which sets loading again.
        loading.value = false
    }

    val state = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state,
        containerColor = C.bg,
        contentColor = C.ink,
        content = {
            // The card's preview, its style and paper or night choice, and send and save.
            TripCardSheetContent(day, session, png, loading, err, style, night, cx, scope)
        })
}

/** A saved card's filename: `1ife-gps-…`, with a `-workout` suffix for a session's card. */
internal fun cardFileName(day: String?, session: String?) =
    if (session != null) "1ife-gps-${day ?: session}-workout.png" else "1ife-gps-${day ?: "day"}.png"

/**
 * Places the URL on the clipboard as plain text labelled "1ife" and confirms with a short toast.
 */
internal fun copyLink(cx: android.content.Context, url: String) {
    (cx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .setPrimaryClip(android.content.ClipData.newPlainText("1ife", url))
    android.widget.Toast.makeText(cx, cx.getString(R.string.gps_shareCopied), android.widget.Toast.LENGTH_SHORT).show()
}

/**
 * Write the rendered card to Pictures/1ife on the device, where any gallery
 * can see it.
 */
internal fun saveCard(cx: android.content.Context, png: ByteArray, name: String) {
    // From API 29 the file goes through MediaStore with a relative path. Older versions write
    // straight to the public Pictures directory.
    if (android.os.Build.VERSION.SDK_INT >= 29) {
        val cv = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/1ife")
        }
        // When the insert returns no URI, error() throws an IllegalStateException with that
        // message, which the caller in TripCardSheet shows as err.
        val uri = cx.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
            ?: error(cx.getString(R.string.gps_tripCardEmpty))
        // If the resolver returns no stream, nothing is written and no error is raised.
        cx.contentResolver.openOutputStream(uri)?.use { it.write(png) }
    } else {
        val dir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_PICTURES), "1ife")
        // The result of mkdirs is ignored, so an existing folder is fine.
        dir.mkdirs()
        val file = java.io.File(dir, name)
        // Overwrites any earlier file with the same name.
        file.writeBytes(png)
        // Asks the media scanner to index the new file so galleries list it.
        android.media.MediaScannerConnection.scanFile(cx, arrayOf(file.absolutePath), arrayOf("image/png"), null)
    }
    // No toast here.
}

/**
 * Opens the system chooser to send the URL as plain text.
 */
internal fun sendLink(cx: android.content.Context, url: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, url)
    cx.startActivity(android.content.Intent.createChooser(send, cx.getString(R.string.mobile_shareTo)))
}

/** Time until [exp] as "1h 5m" or "4m 12s"; a dash once it has passed. */
internal fun timeLeft(exp: String, nowMs: Long): String {
    // exp is converted to epoch seconds, scaled to milliseconds, and the current time is
    // subtracted.
    val left = GpsTripCalc.epochSeconds(exp) * 1000L - nowMs
    // This also covers an expiry exactly equal to nowMs.
    if (left <= 0L) return "\u2014"
    val hours = left / 3_600_000L
    val minutes = left % 3_600_000L / 60_000L
    // With 3,912,000 ms left: hours = 1 and minutes = 312,000 / 60,000 = 5, giving "1h 5m". With
    // 252,000 ms left: hours = 0, minutes = 4 and seconds = 12,000 / 1000 = 12, giving "4m 12s".
    return if (hours > 0L) "${hours}h ${minutes}m" else "${minutes}m ${left % 60_000L / 1000L}s"
}

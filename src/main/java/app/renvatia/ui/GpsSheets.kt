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
private val CARD_STYLES = listOf("streets", "outdoors", "satellite", "dark")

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
) {
    // Passing a null label makes PointSheet look up the vehicle for the travel mode. No navigate
    // action is offered here.
    PointSheet(
        point,
        label = null,
        canDelete = true,
        onDeleted = onDeleted,
        onDismiss = onDismiss,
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
    var deviceId by remember(devices) { mutableStateOf(devices.firstOrNull { it.isDefault }?.id) }
    var duration by remember { mutableStateOf("2h") }
    var note by remember { mutableStateOf("") }
    var shares by remember { mutableStateOf<List<GpsWebApi.Share>>(emptyList()) }
    var paused by remember { mutableStateOf<Set<String>>(emptySet()) }
    var grants by remember { mutableStateOf<List<HomeApi.Given>>(emptyList()) }
    var friends by remember { mutableStateOf<List<ChatApi.Person>>(emptyList()) }
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmStop by remember { mutableStateOf(false) }
    var refresh by remember { mutableStateOf(0) }
    var tab by remember { mutableStateOf(initialTab) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // Ticks once a second so the time left on each share counts down.
    LaunchedEffect(Unit) {
        // Runs until the sheet leaves composition, when cancellation ends it at the delay.
        while (true) {
            delay(1000L)
            now = System.currentTimeMillis()
        }
    }

    // Reruns whenever refresh is bumped or the GPS data version changes. The three loads run one
    // after another, so a failure in one skips the loads after it, while those already done keep
    // their new values.
    LaunchedEffect(refresh, DataVersionGps.dataVersion()) {
        try {
            shares = GpsWebApi.shares(cx)
            paused = GpsWebApi.pausedDevices(cx)
            // Only the second element of the returned pair is used, and only grants whose
            // targetType is "gps" are kept.
            grants = HomeApi.grants(cx).second.filter { it.targetType == "gps" }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            error = e.message
        }
    }

    // Keyed only on refresh, so the friend list is not reloaded when the GPS data version changes.
    LaunchedEffect(refresh) {
        try {
            friends = ChatApi.recipients(cx)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            error = e.message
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
    val deviceName = labels.firstOrNull { it.first == deviceId }?.second ?: ""

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(deviceName, style = MaterialTheme.typography.titleMedium)
            if (deviceId?.let { it in paused } == true) Text("Paused", color = C.muted)
            // An error stays on screen until the stop confirmation clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                durations.forEach { (key, text) ->
                    FilterChip(selected = duration == key, onClick = { duration = key }, label = { Text(text) })
                }
            }
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Enabled only while not busy and at least one share has loaded.
            TextButton(onClick = { confirmStop = true }, enabled = !busy && shares.isNotEmpty()) {
                Text("Stop sharing")
            }
        }
    }

    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = { confirmStop = false; error = null; refresh++ }) { Text("Stop") }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = false }) { Text("Cancel") }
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
) {
    val cx = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    // Reset to null when the coordinates change, so the previous point's place is not shown while
    // the new lookup runs.
    var place by remember(point.lat, point.lng) { mutableStateOf<String?>(null) }

    LaunchedEffect(point.lat, point.lng) {
        // A failed lookup yields null, and the place line is then simply left out.
        place = try {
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
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The label, when given, is the title and the time moves to a muted subtitle;
            // otherwise the time is the title.
            Text(label ?: time, style = MaterialTheme.typography.titleMedium)
            if (label != null) Text(time, color = C.muted)
            place?.let { Text(it) }
            Text(mode, color = C.muted)
            deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Runs the caller's navigation and then closes the sheet.
                onNavigate?.let { nav -> Button(onClick = { nav(); onDismiss() }) { Text("Navigate") } }
                if (canDelete) {
                    // Deleting takes two taps: the first only arms the button, and the second
                    // clears the flag, calls onDeleted and closes the sheet.
                    if (confirmDelete) {
                        TextButton(onClick = {
                            confirmDelete = false
                            deleteError = null
                            onDeleted()
                            onDismiss()
                        }) { Text("Delete?") }
                    } else {
                        TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
                    }
                }
            }
        }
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
    var night by remember {
        mutableStateOf(C.isDark())
    }
    // Map style the card is drawn in. Default follows the app theme
    // (dark app → dark map).
    var style by remember {
        mutableStateOf(if (C.isDark()) "dark" else "outdoors")
    }
    var png by remember { mutableStateOf<ByteArray?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val cx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Re-render when the style flips. Cached by what actually changes the
    // pixels, so switching back to a style already rendered is free.
    LaunchedEffect(day, session, deviceId, style, night) {
        // The session takes precedence over the day, and a null deviceId appears as "null": day
        // "d1", deviceId "a", style "dark", night true gives "d1|a|dark|true".
        val key = "${session ?: day}|$deviceId|$style|$night"
        // A hit shows the cached bytes at once and returns before any network call.
        cardCache[key]?.let { png = it; err = null; loading = false; return@LaunchedEffect }

        // png is cleared so the old card is not shown while the new one loads.
        loading = true; err = null; png = null
        try {
            val bytes = GpsWebApi.card(cx, day = day, session = session, deviceId = deviceId, night = night, style = style)
            png = bytes; cardCache[key] = bytes
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            val miss = e as? ApiClient.ApiException
            // A 404 status shows the localized empty-card text. Any other failure shows the
            // exception message; if that message is null, neither an error nor an image is shown.
            err = when (miss?.status) {
                404 -> cx.getString(R.string.gps_tripCardEmpty)
                else -> e.message
            }
        }
        // Reached only when the load was not cancelled. A cancelled run is always followed by a
        // new run for the new keys, which sets loading again.
        loading = false
    }

    val state = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state,
        containerColor = C.bg,
        contentColor = C.ink,
        content = {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is labelled with the raw style key, and tapping one changes a key
                    // of the render effect.
                    CARD_STYLES.forEach { s ->
                        FilterChip(selected = style == s, onClick = { style = s }, label = { Text(s) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Night", Modifier.weight(1f))
                    // Flipping the switch changes a key of the render effect, so the card is
                    // fetched again or taken from the cache.
                    Switch(checked = night, onCheckedChange = { night = it })
                }
                // Copied into locals so the when branches below can smart-cast them.
                val bytes = png
                val message = err
                // Loading takes precedence over an error, and an error over the image.
                when {
                    loading -> CircularProgressIndicator(color = C.ink)
                    message != null -> Text(message, color = C.muted)
                    bytes != null -> {
                        // BitmapFactory returns null for bytes it cannot decode. In that case the
                        // image is skipped but the Save button still appears.
                        val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth()) }
                        Button(onClick = {
                            scope.launch {
                                try {
                                    // The file write is blocking, so it runs on the IO dispatcher.
                                    // A failure sets err, which replaces the image with its
                                    // message, because the error branch is checked before the
                                    // image branch.
                                    withContext(Dispatchers.IO) { saveCard(cx, bytes, cardFileName(day, session)) }
                                } catch (c: CancellationException) {
                                    throw c
                                } catch (e: Throwable) {
                                    err = e.message
                                }
                            }
                        }) { Text("Save") }
                    }
                }
            }
        })
}

/** A saved card's filename: `1ife-gps-…`, with a `-workout` suffix for a session's card. */
private fun cardFileName(day: String?, session: String?) =
    if (session != null) "1ife-gps-${day ?: session}-workout.png" else "1ife-gps-${day ?: "day"}.png"

/**
 * Places the URL on the clipboard as plain text labelled "1ife" and confirms with a short toast.
 */
private fun copyLink(cx: android.content.Context, url: String) {
    (cx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .setPrimaryClip(android.content.ClipData.newPlainText("1ife", url))
    android.widget.Toast.makeText(cx, cx.getString(R.string.gps_shareCopied), android.widget.Toast.LENGTH_SHORT).show()
}

/**
 * Write the rendered card to Pictures/1ife on the device, where any gallery
 * can see it.
 */
private fun saveCard(cx: android.content.Context, png: ByteArray, name: String) {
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
private fun sendLink(cx: android.content.Context, url: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, url)
    cx.startActivity(android.content.Intent.createChooser(send, cx.getString(R.string.mobile_shareTo)))
}

/** Time until [exp] as "1h 5m" or "4m 12s"; a dash once it has passed. */
private fun timeLeft(exp: String, nowMs: Long): String {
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

/*
 * The settings screen and the pieces of its pages (one file of what stood as SettingsScreen.kt and
 * SettingsScreen.2 … .11): the card title, the device list, flat sections, the map body, the
 * notification and offline-music helpers, the permissions tab, the header card, the public
 * SettingsScreen, the tools tab, the usage lines and the page titles.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.renvatia.alarm.AlarmStore
import app.renvatia.core.design.R
import app.renvatia.map.RoadRoute
import app.renvatia.media.MediaOriginal
import app.renvatia.net.ApiClient
import app.renvatia.net.DeviceRegistry
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.notify.Notify
import app.renvatia.player.Offline
import app.renvatia.player.clearAll
import app.renvatia.player.limitGb
import app.renvatia.player.setLimitGb
import app.renvatia.player.usedBytes
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Coach
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.ThemeArt
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Draws a card header row in Compose, placing the icon mark ahead of a stacked title and
 * optional note, all vertically centred in a full-width padded row.
 */
/**
 * note defaults to null, which leaves the note out.
 */
@Composable
internal fun CardTitle(icon: Int, title: String, note: String? = null) {
    // Icon mark followed by the title and an optional note.
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The mark is emitted first, so with start arrangement it sits left of the text.
        Mark(icon)
        Column(Modifier) {
            Text(title, color = C.ink, style = Txt.h3)
            // Only a non-null note adds a second Text beneath the title.
            if (note != null) Text(note, color = C.muted, style = Txt.xs)
        }
    }
}

/*
 * The devices page. DevicesBody loads this device's id and the device list from DeviceRegistry in
 * a launched effect. It then draws one row per device, and each row's buttons toggle or forget
 * that device and reload the list on success. DevicesBody owns the busy and error state and
 * passes it down to the rows as values and setter lambdas.
 */
/**
 * Lists the devices known to DeviceRegistry, marks this device and the default one, and lets each
 * row toggle, forget or act on a device. Loading, busy and error state stay local here.
 */
@Composable
internal fun DevicesBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceRegistry.Device>>(emptyList()) }
    // This is seeded synchronously so the this-device tag can match before the effect finishes. A
    // successful ownDeviceId call replaces it.
    var myDeviceId by remember { mutableStateOf(DeviceRegistry.thisDeviceId(ctx)) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val reloadKey by remember { mutableStateOf(0) }
    // Re-query this list whenever the synced data version changes.
    val dataVersion = DataVersionGps.dataVersion()
    // Refreshes only the device list. It does not touch loading, so rows stay on screen while a
    // row action reloads. On failure the previous devices stay and err is set.
    suspend fun reload() {
        DeviceRegistry
            .list(ctx)
            .onSuccess { devices = it }
            .onFailure { err = it.message }
    }
    // Changing either key cancels the running block and starts it again. It clears err first,
    // fetches the own id before the list, and a list failure message replaces an id failure
    // message.
    LaunchedEffect(reloadKey, dataVersion) {
        loading = true
        err = null
        DeviceRegistry
            .ownDeviceId(ctx)
            .onSuccess { myDeviceId = it }
            .onFailure { err = it.message }
        DeviceRegistry
            .list(ctx)
            .onSuccess { devices = it }
            .onFailure { err = it.message }
        // Failures come through the Result callbacks rather than stopping the block. This line
        // therefore runs after both calls, whether they succeeded or failed.
        loading = false
    }
    Column(
        Modifier
            .padding(bottom = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            text = stringResource(id = R.string.mobile_gpsSourceNote),
            modifier =
                Modifier.padding(
                    horizontal = S.md,
                ),
            color = C.muted,
            style = Txt.sm,
        )
        // Ask the user to pick a default source when none of the devices is the default.
        if (!loading &&
            devices.none(DeviceRegistry.Device::isDefault)
        ) {
            // The banner waits until loading is done, so it does not flash during the first fetch.
            // none() is true for an empty list, so it also appears next to the no-devices text.
            Banner(
                stringResource(id = R.string.mobile_gpsSourceRequired),
                tone = BannerTone.Warn,
                modifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
            )
        }
        // While loading, this text replaces the rows. The no-devices text appears only once
        // loading has finished with an empty list.
        if (loading) {
            Text(
                text = stringResource(R.string.common_loading),
                modifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
                color = C.muted,
                style = Txt.sm,
            )
        } else if (devices.isEmpty()) {
            Text(
                text = stringResource(id = R.string.mobile_setDevicesNone),
                modifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
                color = C.muted,
                style = Txt.sm,
            )
        } else {
            devices.forEach { d ->
                val displayName = d.displayName
                // The tag appears only when the row's id equals myDeviceId, which comes from
                // thisDeviceId or, after the effect runs, from ownDeviceId.
                val thisDeviceTag =
                    if (d.id == myDeviceId) stringResource(R.string.mobile_gpsThisDevice) else null
                val ago = agoLabel(d.lastSeenAt)
                // When agoLabel returns null there is no seen tag, and filterNotNull below drops
                // it.
                val seenTag = ago?.let { stringResource(R.string.mobile_gpSeenAgo, it) }
                // For example, a device that is not this one and has no ago label gets a detail of
                // just its id. Otherwise the present parts are joined with a middle dot.
                val tags =
                    arrayOf(d.id, thisDeviceTag, seenTag).filterNotNull().joinToString(" \u00b7 ")
                ListRow(
                    title = displayName,
                    subtitle = tags,
                    leading = {
                        Icon(
                            if (d.isDefault) Ink.check else Ink.call,
                            null,
                            tint = if (d.isDefault) C.blue else C.muted,
                        )
                    },
                    trailing = {
                        ListRowTrailing(d, scope, ctx, busy, { b -> busy = b }, { reload() }, { err = it })
                    },
                    onClick = {
                        onDeviceClick(d, scope, busy, { b -> busy = b }, ctx, { reload() }, { err = it })
                    },
                )
            }
        }
        // Only row actions that call setBusy change busy. It is shared by every row, so one
        // running forget disables the buttons of all rows.
        if (busy) {
            Text(
                text = stringResource(R.string.common_loading),
                modifier = Modifier.padding(horizontal = S.md),
                color = C.muted,
                style = Txt.xs,
            )
        }
        // An error stays visible until the effect runs again and clears it at its start. Later
        // successes do not clear it.
        err?.let { Banner(it, tone = BannerTone.Danger, modifier = Modifier.padding(S.md)) }
        Text(
            text = stringResource(id = R.string.mobile_gpsIdentityNote),
            modifier =
                Modifier.padding(
                    horizontal = S.md,
                ),
            color = C.muted,
            style = Txt.xs,
        )
    }
}

/**
 * Draws the per-row toggle and forget buttons. Both are disabled while the shared busy flag is
 * set, and they report back to DevicesBody only through the passed lambdas.
 */
@Composable
private fun ListRowTrailing(
    d: DeviceRegistry.Device,
    scope: CoroutineScope,
    ctx: Context,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    reload: suspend () -> Unit,
    setErr: (String?) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = {
                scope.launch {
                    // Passing disabled = d.isEnabled sends the opposite of the current state. An
                    // enabled device gets disabled = true, and a disabled one gets false. A
                    // success reloads the list, which is what flips the label.
                    DeviceRegistry.setEnabled(ctx, d.id, disabled = d.isEnabled)
                        .onFailure { setErr(it.message) }
                        .onSuccess { reload() }
                }
            },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = S.sm, vertical = 0.dp),
        ) {
            // The label follows d as captured, so it changes only after reload supplies a new
            // Device for this row.
            Text(
                if (d.isEnabled) stringResource(R.string.mobile_disable) else stringResource(R.string.mobile_gpsEnable),
                style = Txt.xs,
            )
        }
        TextButton(
            onClick = {
                scope.launch {
                    // Busy is set before the call and cleared after it. Result.onSuccess is
                    // inline, so the suspend reload runs inside it and is awaited before busy goes
                    // false.
                    setBusy(true)
                    // A failure message is handed to setErr and appears in the danger banner. A
                    // success reloads the list, so the forgotten device disappears once the
                    // registry stops returning it.
                    DeviceRegistry.revoke(ctx, d.id)
                        .onFailure { setErr(it.message) }
                        .onSuccess { reload() }
                    setBusy(false)
                }
            },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = S.sm, vertical = 0.dp),
        ) {
            Text(stringResource(R.string.mobile_gpsForget), style = Txt.xs)
        }
    }
}

/*
 * Settings UI helpers: a handler that makes a device the default and section containers that frame
 * rows. The handler guards its single async call with shared busy and error states, then rewrites
 * the shared device list from the result. FlatSection draws a label above a bordered card, and
 * Group is a labeled shortcut to it.
 */
internal fun devicesBodyChoose(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, context: Context, devices: MutableState<List<DeviceRegistry.Device>>, device: DeviceRegistry.Device) {
    // Taps are ignored while a request is running or when the device is already default, so only
    // one chooseDefault call runs at a time.
    if (busy.value || device.isDefault) return
    busy.value = true; error.value = null
    scope.launch {
        DeviceRegistry.chooseDefault(context, device.id)
            .onSuccess { picked -> devices.value = devices.value.map { it.copy(isDefault = it.id == picked.id) } }
            .onFailure { error.value = it.message }
        // Clears busy after success or failure, so the devices can be chosen again.
        busy.value = false
    }
}

/**
 * A tap on a device row makes it the default. Taps are ignored while a request is running or when
 * the device already is the default; a failure message goes to [setErr].
 */
private fun onDeviceClick(
    d: DeviceRegistry.Device,
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    ctx: Context,
    reload: suspend () -> Unit,
    setErr: (String?) -> Unit,
) {
    if (busy || d.isDefault) return
    setBusy(true); setErr(null)
    scope.launch {
        DeviceRegistry.chooseDefault(ctx, d.id)
            .onSuccess { reload() }
            .onFailure { setErr(it.message) }
        setBusy(false)
    }
}

// Flat settings section: an uppercase label, then a square surface card
// (no rounding) with top and bottom hairlines, holding its rows.
@Composable
internal fun FlatSection(label: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val workspace = LocalWorkspaceFlow.current
    // When LocalWorkspaceFlow is true, the outer column is tagged "workspace-card" so that a
    // parent layout can identify it.
    Column(
        (if (workspace) Modifier.layoutId("workspace-card") else Modifier).fillMaxWidth()
    ) {
        if (label != null) Text(label.uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.padding(start = S.lg, top = S.md, bottom = S.xs))
        val border = C.border
        Column(
            Modifier
                .fillMaxWidth()
                .background(C.surface, RectangleShape)
                .drawBehind {
                    // One dp in pixels; at density 3 this is 3 px, drawn at the top and bottom
                    // edges.
                    val stroke = 1.dp.toPx()
                    drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = stroke)
                    drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = stroke)
                },
            verticalArrangement = Arrangement.Top,
        ) { content() }
    }
}

/**
 * Like FlatSection, but the label is required.
 */
@Composable
internal fun Group(label: String, rows: @Composable ColumnScope.() -> Unit) {
    FlatSection(label = label) { rows() }
}

/*
 * Builds two pieces of a settings screen: a tappable hub row that links to a sub-page, and the map
 * settings body. MapBody reads each setting once, from RoadRoute or the "gps_settings"
 * preferences, into remembered Compose state. Every user choice then updates that state and writes
 * the preference at once, so no separate save step is needed.
 */
/** A tappable sub-page hub row: leading glyph, title, optional trailing meta (value text / a
 *  colour ball), and a chevron. Every row but the [last] draws a divider below it. */
@Composable
private fun HubRow(icon: Int, title: String, subtitle: String? = null,
                   dotColor: Color? = null, last: Boolean = false, onClick: () -> Unit) {
    // The click target wraps both the row and its divider, so a tap anywhere in that area triggers
    // onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.CenterVertically) {
            ThemeMark(icon, size = 30.dp)
            Text(title, Modifier.weight(1f), color = C.ink, maxLines = 1, style = Txt.body)
            // When both a colour and a subtitle are given, the ball is drawn before the subtitle
            // text.
            if (dotColor != null) Box(Modifier.size(14.dp).clip(CircleShape).background(dotColor))
            if (subtitle != null) Text(subtitle, color = C.muted, maxLines = 1, style = Txt.sm)
            Icon(Ink.chevronRight, null, Modifier.size(20.dp), tint = C.muted)
        }
        // The start inset adds the row padding (S.lg), the 30dp icon and the spacing (S.md). This
        // lines the divider up with the title text rather than with the icon.
        if (!last) Box(Modifier.padding(start = S.md + (S.lg + 30.dp)).fillMaxWidth().height(1.dp)
            .background(C.border))
    }
}

/** Map settings: the road-snap toggle, the map style and the live track interval, kept in the
 *  "gps_settings" preferences. */
@Composable
fun MapBody() {
    val ctx = LocalContext.current
    val sp = ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
    // remember reads these values only on first composition. Later recompositions keep the
    // in-memory state instead of re-reading storage.
    var road by remember { mutableStateOf(RoadRoute.enabled(ctx)) }
    // A null style stands for the "system" option, which is the first entry in previewOpts.
    var preview by remember { mutableStateOf(sp.getString("map_style", null)) }
    // Falls back to 20 seconds when no interval has been stored.
    var interval by remember { mutableStateOf(sp.getInt("live_interval", 20)) }
    Column(Modifier.padding(bottom = S.sm)) {
        // The toggle updates the local state for redraw and persists the choice through RoadRoute
        // in the same callback.
        ToggleRow(stringResource(R.string.mobile_gpRoadSnap), road, {
            road = it; RoadRoute.setEnabled(ctx, it)
        })
        Text(stringResource(R.string.mobile_gpRoadSnapNote), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.xs)
        Spacer(Modifier.height(S.sm))
        Text(stringResource(R.string.mobile_gpMapStyle), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.label)
        val previewOpts = listOf(
            null to stringResource(R.string.theme_system),
            "Streets" to stringResource(R.string.mobile_gpStreets),
            "Satellite" to stringResource(R.string.mobile_gpSatellite),
            "Dark" to stringResource(R.string.mobile_gpDark)
        )
        Box(Modifier.padding(horizontal = S.md), contentAlignment = Alignment.TopStart) {
            // Segmented works with display labels, so the stored key is mapped to its label for
            // the selection. The callback maps the label back to its key, which relies on the
            // labels being distinct.
            Segmented(previewOpts.map { it.second },
                previewOpts.first { it.first == preview }.second,
                { lab ->
                    preview = previewOpts.first { it.second == lab }.first
                    // Writing a null string here removes the "map_style" key, so a later getString
                    // returns null and "system" is selected.
                    sp.edit { putString("map_style", preview) }
                })
        }
        Spacer(Modifier.height(S.sm))
        Text(stringResource(R.string.mobile_gpLiveEvery), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.label)
        Box(Modifier.padding(horizontal = S.md), contentAlignment = Alignment.TopStart) {
            // The selection label is built from the number, for example 30 becomes "30s". The
            // callback strips the trailing 's' to store 30 as an Int.
            Segmented(listOf("20s", "30s", "60s"), "$interval" + "s", { s ->
                interval = s.trimEnd('s').toInt()
                sp.edit { putInt("live_interval", interval) }
            })
        }
        Spacer(Modifier.height(S.xs))
    }
}

/**
 * Draws the given icon through ThemeMark at a fixed size of 26 dp.
 */
@Composable
private fun Mark(icon: Int) {
    ThemeMark(icon = icon, size = 26.dp)
}

private fun setStyleState(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun mapStyleOf(state: MutableState<String?>): String? = state.value

private fun setRouteState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveIntervalOf(state: MutableState<Int>): Int = state.value

private fun setLiveInterval(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun onRoadRouteToggled(
    context: Context,
    state: MutableState<Boolean>,
    checked: Boolean
) {
    // The UI state is updated first, then RoadRoute receives the same checked value, so both
    // always see one flag.
    setRouteState(state, checked)
    RoadRoute.setEnabled(context, checked)
}

// Styles are (key, label) pairs; a null key is stored by removing the preference.
private fun onMapStylePicked(
    styles: List<Pair<String?, String>>,
    preferences: SharedPreferences,
    state: MutableState<String?>,
    pickedLabel: String
) {
    // first() throws NoSuchElementException when no label matches; with duplicate labels the
    // earliest pair wins.
    val key = styles.first { it.second == pickedLabel }.first
    setStyleState(state, key)
    preferences.edit().apply {
        // The state is read back after being set, so it always holds the picked key; a null key
        // deletes "map_style".
        if (mapStyleOf(state) == null) remove("map_style")
        else putString("map_style", mapStyleOf(state))
    }.apply()
}

// Interval labels carry an "s" suffix, which is stripped before parsing the seconds.
private fun onLiveIntervalPicked(
    preferences: SharedPreferences,
    state: MutableState<Int>,
    pickedLabel: String
) {
    // For example "30s" becomes 30; a label that isn't an integer once the suffix is stripped
    // throws NumberFormatException.
    val seconds = pickedLabel.removeSuffix("s").toInt()
    setLiveInterval(state, seconds)
    preferences.edit().putInt("live_interval", liveIntervalOf(state)).apply()
}

/*
 * Backs a settings screen whose switches and time controls are held in Compose MutableState
 * objects, with each change written to the screen state and then handed on for storage. Each
 * handler sets the in-memory value first, so the UI shows the change at once, and then passes the
 * value to Notify or to an apply function. The two async switches launch their apply step in a
 * coroutine with both the new value and the previous one. The quiet-hours start and end are
 * minutes of the day, stepped forward by an hour and sent to Notify together. OfflineMusicBody
 * shows offline storage use, lets the user pick a limit and clears the storage.
 */
private fun asyncSwitch(state: MutableState<Boolean?>) = state.value

private fun setAsyncSwitch(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

// 先乐观更新开关，再在协程里提交（携带旧值）
internal fun onAsyncSwitchChanged(scope: kotlinx.coroutines.CoroutineScope, tPrev: MutableState<Boolean?>, ctx: android.content.Context, v: Boolean) {
    // The old value is read before the overwrite so it can still be handed to the apply step after
    // the UI already shows the new value.
    val prev = tPrev.value
    tPrev.value = v
    // The apply call gets the state holder itself, so the work in the coroutine can write it again
    // after it has finished.
    scope.launch { applyAsyncSwitch(ctx, v, prev, tPrev) }
}

/** Saves the rain heads-up switch in the profile settings; a failed save shows [prev] again. */
private suspend fun applyAsyncSwitch(ctx: android.content.Context, v: Boolean, prev: Boolean?, state: MutableState<Boolean?>) {
    runCatching { ApiClient.patch(ctx, "/api/settings/profile", JSONObject().put("rainAlert", v)) }
        .onFailure { state.value = prev }
}

private fun secondAsyncSwitch(state: MutableState<Boolean?>) = state.value

private fun setSecondAsyncSwitch(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

internal fun onSecondAsyncSwitchChanged(scope: kotlinx.coroutines.CoroutineScope, exPrev: MutableState<Boolean?>, ctx: android.content.Context, v: Boolean) {
    // Same flow as onAsyncSwitchChanged, applied to the second switch and its own apply function.
    val prev = exPrev.value
    exPrev.value = v
    scope.launch { applySecondAsyncSwitch(ctx, v, prev, exPrev) }
}

/** Saves the morning weather briefing switch in the profile settings; a failed save shows [prev] again. */
private suspend fun applySecondAsyncSwitch(ctx: android.content.Context, v: Boolean, prev: Boolean?, state: MutableState<Boolean?>) {
    runCatching { ApiClient.patch(ctx, "/api/settings/profile", JSONObject().put("weatherBriefing", v)) }
        .onFailure { state.value = prev }
}

// 一天中的分钟数 → "HH:MM"
internal fun hhmm(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

private fun shiftStartByHour(snd: Notify, ctx: android.content.Context, qS: MutableState<Int>, qE: MutableState<Int>) {
    // Adding 60 and taking the remainder of 1440 keeps the value within 0..1439, so 23:30 (1410)
    // becomes 1470 % 1440 = 30, which is 00:30.
    setStartMinutes(qS, (startMinutes(qS) + 60) % 1440)
    // Both bounds are sent on every change, so start and end always reach Notify as a pair.
    snd.setTimes(ctx, startMinutes(qS), endMinutes(qE))
}

private fun shiftEndByHour(snd: Notify, ctx: android.content.Context, qE: MutableState<Int>, qS: MutableState<Int>) {
    setEndMinutes(qE, (endMinutes(qE) + 60) % 1440)
    // The end time wraps the same way, and it can land before the start, since the two values are
    // not checked against each other.
    snd.setTimes(ctx, startMinutes(qS), endMinutes(qE))
}

private fun requestExactAlarm(ctx: android.content.Context, snd: Notify, exact: MutableState<Boolean>) {
    // The exact-alarm permission screen exists only from API 31 on, so on older versions only the
    // state refresh below runs.
    if (android.os.Build.VERSION.SDK_INT >= 31) {
        ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:${ctx.packageName}")))
    }
    // The value is read right after startActivity returns, not when the user comes back from the
    // settings screen.
    setExactAllowed(exact, snd.canExact(ctx))
}

private fun sharesEnabled(state: MutableState<Boolean>) = state.value

private fun setSharesEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun billsEnabled(state: MutableState<Boolean>) = state.value

private fun setBillsEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun countdownEnabled(state: MutableState<Boolean>) = state.value

private fun setCountdownEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun checklistEnabled(state: MutableState<Boolean>) = state.value

private fun setChecklistEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun uploadsEnabled(state: MutableState<Boolean>) = state.value

private fun setUploadsEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun startMinutes(state: MutableState<Int>) = state.value

private fun setStartMinutes(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun endMinutes(state: MutableState<Int>) = state.value

private fun setEndMinutes(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun exactAllowed(state: MutableState<Boolean>) = state.value

private fun setExactAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onSharesChanged(snd: Notify, ctx: android.content.Context, qShares: MutableState<Boolean>, v: Boolean) {
    setSharesEnabled(qShares, v)
    // The string key chooses which Notify setting is written, and each handler uses a fixed key
    // that matches its own switch.
    snd.setEnabled(ctx, "shares", v)
}

private fun onBillsChanged(snd: Notify, ctx: android.content.Context, qBills: MutableState<Boolean>, v: Boolean) {
    setBillsEnabled(qBills, v)
    snd.setEnabled(ctx, "bills", v)
}

private fun onCountdownChanged(snd: Notify, ctx: android.content.Context, qCountdown: MutableState<Boolean>, v: Boolean) {
    setCountdownEnabled(qCountdown, v)
    snd.setEnabled(ctx, "countdown", v)
}

private fun onChecklistChanged(snd: Notify, ctx: android.content.Context, qChecklist: MutableState<Boolean>, v: Boolean) {
    setChecklistEnabled(qChecklist, v)
    snd.setEnabled(ctx, "checklist", v)
}

private fun onUploadsChanged(snd: Notify, ctx: android.content.Context, qUploads: MutableState<Boolean>, v: Boolean) {
    setUploadsEnabled(qUploads, v)
    snd.setEnabled(ctx, "uploads", v)
}

private fun vibrateEnabled(state: MutableState<Boolean>) = state.value

private fun setVibrateEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onVibrateChanged(snd: Notify, ctx: android.content.Context, qVibrate: MutableState<Boolean>, v: Boolean) {
    setVibrateEnabled(qVibrate, v)
    snd.setEnabled(ctx, "vibrate", v)
}

// 离线音乐设置：显示已用空间与限额，选择限额（GB），一键清空。

@Composable
internal fun OfflineMusicBody() {
    val c = LocalContext.current
    // The limit is read once when the composable is first shown, and remember keeps it across
    // recompositions.
    var gb by remember { mutableStateOf(Offline.limitGb(c)) }
    var used by remember { mutableStateOf(0L) }
    // Used space shows as 0 until this effect has run, and the Unit key means it runs only once
    // while the composable stays on screen.
    LaunchedEffect(Unit) { used = Offline.usedBytes(c) }
    Column(Modifier.padding(bottom = S.sm)) {
        // Bytes are divided by 1024 three times to give GB with one decimal, so 1610612736 bytes
        // shows as "1.5".
        Text(stringResource(R.string.mobile_playOfflineUsed,
            java.lang.String.format("%.1f", used / 1024.0 / 1024.0 / 1024.0),
            "$gb"),
            color = C.muted, style = Txt.sm, modifier = Modifier.padding(horizontal = S.md))
        Spacer(Modifier.height(S.xs))
        Box(Modifier.padding(horizontal = S.md)) {
            // The selected label is parsed back to an Int, which works because every option is a
            // whole number, and the new limit is saved as soon as it is chosen.
            Segmented(listOf("1", "2", "4", "8", "16"), "$gb", { sel: String -> gb = sel.toInt(); Offline.setLimitGb(c, gb) })
        }
        Spacer(Modifier.height(S.sm))
        Box(Modifier.padding(horizontal = S.md)) {
            // The used figure is set to 0 directly and is not read again from Offline.
            SecondaryButton(text = stringResource(R.string.mobile_playOfflineClear), onClick = { Offline.clearAll(c); used = 0L })
        }
    }
}

/*
 * Renders the permissions tab of the settings screen, with one row per group of runtime
 * permissions showing whether it is held and offering a button to request it. PermissionsTab
 * builds each row from a title, note and permission-array triple and checks every permission in
 * the group with ContextCompat. Allow sends the whole group to one multiple-permission launcher.
 * When the launcher returns, a counter state changes, so the tab recomposes and reads the grant
 * states and the battery-optimisation exemption again.
 */
/**
 * Draws one row: a status dot, then the title and note filling the remaining width, then either a
 * granted label or a pressable allow button that calls onAllow.
 */
@Composable
internal fun PermRow(title: String, note: String, granted: Boolean, onAllow: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        // dot via Box
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (granted) C.green else C.red))
        Column(Modifier.weight(1f)) {
            Text(title, style = Txt.body, color = C.ink); Text(note, style = Txt.xs, color = C.muted)
        }
        if (granted) Text(stringResource(R.string.mobile_setGranted), style = Txt.xs, color = C.green)
        else Text(stringResource(R.string.mobile_setAllow), style = Txt.sm, color = C.onBlue,
            modifier = Modifier.background(C.blue).pressable { onAllow() }.padding(horizontal = S.md, vertical = S.xs))
    }
}

/** Whether permission [p] is held; an empty name counts as held (the permissions card uses it). */
internal fun has(ctx: Context, p: String) =
    p.isEmpty() || ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

@Composable
internal fun PermissionsTab(onRequest: () -> Unit) {
    val ctx = LocalContext.current
    // Bumped after each permission request so the states are read again.
    var refreshKey by remember { mutableStateOf(0) }
    // The result map is ignored, because finishing the request is enough. Bumping the counter
    // makes every row recheck its permissions on the next composition.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { refreshKey++ }
    // Keyed on refreshKey, so the exemption is queried once per refresh instead of on every
    // recomposition.
    val battery = remember(refreshKey) {
        val pm = ctx.getSystemService(PowerManager::class.java)!!
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
    val fine = Triple(stringResource(R.string.mobile_setPermFine), stringResource(R.string.mobile_setPermFineNote),
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    // Below Android Q the array is empty, and all() on an empty array is true, so the
    // background-location and activity rows show as granted on those versions.
    val bg = Triple(stringResource(R.string.mobile_setPermBackground), stringResource(R.string.mobile_setPermBackgroundNote),
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray<String>()))
    val act = Triple(stringResource(R.string.mobile_setPermActivity), stringResource(R.string.mobile_setPermActivityNote),
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyArray<String>()))
    // POST_NOTIFICATIONS is requested only from API level 33. On older levels the empty array
    // again makes the row count as granted.
    val notif = Triple(stringResource(R.string.mobile_setPermNotif), stringResource(R.string.mobile_setPermNotifNote),
        (if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray<String>()))
    val media = Triple(stringResource(R.string.mobile_setPermMedia), stringResource(R.string.mobile_setPermMediaNote),
        MediaOriginal.permissions())
    val rows = listOf(fine, bg, act, notif, media)
    // The card's rows (the battery row asks the system for this package's exemption) and its request-all button.
    FlatSection { PermissionsTabContent(rows, battery, ctx, launcher, onRequest) }
    Text(stringResource(R.string.mobile_filesOpenSettings), style = Txt.sm, color = C.blueText,
        modifier = Modifier.clickable {
            // Opens the system app-details screen for this package, where the user can change
            // permissions by hand.
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.packageName)))
        }.padding(S.sm))
}

/*
 * Draws the settings screen's header card and holds small helpers that read or write the screen's
 * MutableState holders. The header reads the account right away, then fetches usage once in a
 * LaunchedEffect. When that result arrives, the header recomposes, shows the meters and narrows
 * the title column. Layers stack inside one Box: wash, art, back button, meters, then the title
 * stack. Closing a page means setting the page state to null.
 */
/**
 * Renders a fixed 168dp card that runs onHeaderClick when tapped anywhere; onBack defaults to
 * null, which hides the back button.
 */
@Composable
internal fun SettingsHeader(
    onBack: (() -> Unit)? = null,
    onHeaderClick: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // Read on each recomposition rather than remembered; a null account leaves only the title in
    // the bottom stack.
    val acct = RenvaTiaAuth.account(ctx)
    // Storage and transfer usage, fetched once; stays null (meters hidden) when the request fails.
    val usage = remember { androidx.compose.runtime.mutableStateOf<SettingsApi.Usage?>(null) }
    // Keyed on Unit, so the fetch runs once when the header enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        usage.value = runCatching { SettingsApi.usage(ctx) }.getOrNull()
    }
    Box(
        Modifier.fillMaxWidth().height(168.dp)
            .clickable(onClick = onHeaderClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The gradient runs from C.blue at 10% alpha down to C.bg, or from fully transparent
        // C.blue when C.style.terminal is set.
        val washAlpha = if (C.style.terminal) 0.0f else 0.10f
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(C.blue.copy(alpha = washAlpha), C.bg))
            )
        )
        // Declared after the wash, so it draws above it, pinned top-right at 132 by 96dp.
        ThemeArt(
            R.drawable.game_head_settings,
            Modifier.align(Alignment.TopEnd)
                .padding(top = S.sm, end = S.md)
                .size(132.dp, 96.dp)
        )
        // The back button is shown only when a back action is given.
        if (onBack != null) {
            Box(Modifier.align(Alignment.TopStart).padding(S.sm)) {
                HeaderIconBtn(
                    Ink.back,
                    onBack,
                    contentDescription = stringResource(R.string.common_close)
                )
            }
        }
        // Bottom-right meters, left-aligned within their 46% band.
        if (usage.value != null) {
            // The null check on the line above guards this non-null assertion.
            val u = usage.value!!
            // The meters take 0.46 of the width and the title column 0.54, which together fill the
            // card exactly; on a 400dp card that is 184dp and 216dp.
            Column(
                Modifier.align(Alignment.BottomEnd).fillMaxWidth(0.46f)
                    .padding(end = S.lg, bottom = S.lg),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                UsageLines(stringResource(R.string.home_yourStorage), u.used, u.quota)
                Spacer(Modifier.height(S.xs))
                UsageLines(
                    stringResource(R.string.home_transferThisMonth),
                    u.transferred,
                    u.transferQuota
                )
            }
        }
        // Title to the left of the meters' band when they are shown, full-width otherwise — the
        // meters overlay rather than reflow, so the text must measure against the free width.
        Column(
            // fillMaxHeight so the bottom-anchored title/profile stack sits at the card bottom.
            Modifier.fillMaxHeight()
                .fillMaxWidth(if (usage.value != null) 0.54f else 1f)
                .padding(S.lg),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.gps_uxSettings), style = Txt.h1, color = C.ink)
            if (acct != null) {
                // Profile line — avatar (or initial), name, handle and plan.
                Row(
                    Modifier.padding(top = S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(C.blue),
                        contentAlignment = Alignment.Center
                    ) {
                        // When no avatar URL is available, the circle shows the label's first
                        // letter on C.blue instead.
                        val avatar = RenvaTiaAuth.avatarUrl(ctx)
                        if (avatar != null) {
                            RemoteThumb(avatar, Modifier.fillMaxSize())
                        } else {
                            // take(1) then uppercase turns a label of "ada" into "A"; an empty
                            // label leaves the circle without a letter.
                            Text(
                                acct.label.take(1).uppercase(),
                                style = Txt.md, color = C.onBlue
                            )
                        }
                    }
                    Column {
                        // One line each.
                        Text(acct.label, style = Txt.body, color = C.ink,
                            maxLines = 1)
                        // With handle "jo" and plan "Pro" this reads "@jo · Pro"; maxLines = 1
                        // keeps it to one line.
                        Text("@${acct.handle} · ${acct.plan}", style = Txt.xs, color = C.muted,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Writes the body flag.
 */
private fun setSettingsBodyFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Clears the body flag by passing false to setSettingsBodyFlag.
 */
private fun clearSettingsBodyFlag(
    state: MutableState<Boolean>,
) {
    setSettingsBodyFlag(state, false)
}

/**
 * A null result means no page is open, which is the value closeSettingsPage writes.
 */
private fun settingsPage(
    state: MutableState<SetPage?>,
): SetPage? {
    return state.value
}

/**
 * Writing the state makes any composable that reads it recompose; passing null closes the page.
 */
private fun setSettingsPage(
    state: MutableState<SetPage?>,
    page: SetPage?,
) {
    state.value = page
}

private fun settingsBodyText(
    state: MutableState<String>,
): String {
    return state.value
}

/**
 * Routes null through setSettingsPage rather than writing the state directly.
 */
private fun closeSettingsPage(
    state: MutableState<SetPage?>,
) {
    setSettingsPage(state, null)
}

/*
 * Builds the settings UI in Jetpack Compose. SettingsScreen narrows the Material shape set and
 * passes its values and callbacks unchanged to SettingsBody, so the server URL, odometer value and
 * sign-in state stay with the caller and changes come back through lambdas. ToggleRow is a
 * reusable row with a label and a switch.
 */
/** Settings screen: keeps the display on and shows the settings body under the app's corner radii. */
@Composable
fun SettingsScreen(
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onLocaleChanged: () -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
    onShowLog: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    KeepScreenOn()
    // The small shapes take Radii.sm; large and extra-large stay as the theme has them.
    MaterialTheme(shapes = MaterialTheme.shapes.copy(
        extraSmall = Radii.sm, small = Radii.sm, medium = Radii.sm,
    )) {
        // The arguments are passed by position, so their order must match SettingsBody's
        // parameters. Several callbacks share the type () -> Unit, so swapping two of them would
        // still compile.
        SettingsBody(serverUrl, onServerUrlChange, odometerKm, onResetOdometer, onRequestPermissions,
            onOpenOemGuide, onLocaleChanged, onSignedIn, onSignedOut, onShowLog, onBack)
    }
}

/** A full-width row with a label on the left and a switch on the right. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch leaves free, so a long label wraps
        // instead of pushing the switch out of the row.
        Text(label, style = Txt.sm, color = C.ink, modifier = Modifier.weight(1f))
        // The switch is controlled, so it only moves when the caller passes a new checked value.
        // Only the checked colors are overridden, and the unchecked ones keep the SwitchDefaults
        // values.
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(
            checkedTrackColor = C.blue, checkedThumbColor = C.onBlue))
    }
}

/*
 * Renders the tools section of the settings screen as one flat section: a titled card header
 * followed by clickable rows. Each row forwards its tap to a callback supplied by the caller, so
 * ToolsTab holds no state beyond a cached version name.
 */
/** Clickable row with a title, a note, an optional value and a trailing chevron. */
@Composable
private fun ToolRow(
    title: String,
    note: String,
    value: String? = null,
    onClick: () -> Unit,
) {
    // The clickable modifier sits before the padding, so the touch area includes the padded edges
    // as well as the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all leftover width, which pushes the value and the
        // chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = C.ink, style = Txt.body)
            Text(note, color = C.muted, style = Txt.xs)
        }
        // The value is shown only when one is passed; here only the odometer row passes one.
        if (value != null) {
            Text(value, color = C.blueText, style = Txt.mono)
        }
        Text("\u203a", color = C.muted, style = Txt.lg)
    }
}

@Composable
internal fun ToolsTab(
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onShowLog: () -> Unit,
) {
    val ctx = LocalContext.current
    // Installed version name, "?" when it cannot be read.
    val versionName = remember {
        // Any exception from getPackageInfo becomes null, and a null versionName also falls back
        // to "?". Because remember has no keys, the lookup runs once per composition rather than
        // on every recomposition.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    FlatSection {
        CardTitle(
            icon = R.drawable.settings_ic_tools,
            title = stringResource(R.string.mobile_setToolsTitle),
            note = stringResource(R.string.mobile_setToolsNote),
        )
        // Title and note are positional, and onClick is named so that the defaulted value
        // parameter can be skipped.
        ToolRow(
            stringResource(R.string.mobile_setRequestAll),
            stringResource(R.string.mobile_setRequestAllNote),
            onClick = onRequestPermissions,
        )
        ToolRow(
            stringResource(R.string.mobile_setOemGuide),
            stringResource(R.string.mobile_setOemGuideNote),
            onClick = onOpenOemGuide,
        )
        // The reading is formatted with the default locale and one decimal, so 12.34 shows as
        // "12.3 km".
        ToolRow(
            stringResource(R.string.mobile_setResetOdo),
            stringResource(R.string.mobile_setResetOdoNote),
            "%.1f km".format(odometerKm),
            onClick = onResetOdometer,
        )
        ToolRow(
            stringResource(R.string.mobile_setShowLog),
            stringResource(R.string.mobile_setShowLogNote),
            onClick = onShowLog,
        )
        // Shows the welcome steps and the tour again (FirstUse reads the counter).
        SetRow("", stringResource(R.string.onboard_replay)) { Coach.replay.intValue++ }
        // The alarm sheet: its row tells when the next alarm rings.
        var alarms by remember { mutableStateOf(false) }
        val next = AlarmStore.flow(ctx).collectAsState().value.let { AlarmStore.next(ctx) }
        ToolRow(
            stringResource(R.string.tools_alarm),
            if (next != null) stringResource(R.string.alarm_next, alarmIn(ctx, next.second)) else stringResource(R.string.alarm_none),
            onClick = { alarms = true },
        )
        if (alarms) AlarmSheet { alarms = false }
        UpdateRow()
        Spacer(Modifier.height(S.xs))
    }
}

/*
 * The usage lines and the page titles: it draws per-service storage usage bars, it formats byte
 * counts for their captions, and it maps each SetPage to its localized title. None of the code
 * here holds state of its own.
 */
/** Uppercase label, then a thin usage bar with a "used / total" caption beside it. */
@Composable
internal fun UsageLines(label: String, used: Long, total: Long) {
    // Locale.ROOT keeps the uppercasing the same on every device, so locale rules such as the
    // Turkish dotted i cannot change the label.
    Text(label.uppercase(Locale.ROOT), color = C.muted, style = Txt.label, maxLines = 1)
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the track take whatever width the caption leaves, and the inner fill is
        // measured against that track.
        Box(Modifier.weight(1f).height(5.dp).background(C.border, RectangleShape)) {
            // Filled share of the bar; a sliver stays visible even when nothing is used.
            val fraction = if (total > 0L) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
            // Worked values: used 3 of total 4 fills 75% of the track. Used 0, or a total of zero
            // or less, gives 0, which is then raised to a 2% sliver. Used larger than total is
            // capped at 100%.
            Box(
                Modifier.fillMaxWidth(fraction.coerceAtLeast(0.02f)).height(5.dp).background(C.blue, RectangleShape),
            )
        }
        // Both sides of the caption go through humanSize, so both use the same binary units.
        Text("${humanSize(used)} / ${humanSize(total)}", color = C.ink, style = Txt.xs, maxLines = 1)
    }
}

/** Short byte formatter for the per-service usage lines (KB / MB / GB / TB). */
private fun humanSize(b: Long): String = when {
    // Thresholds are powers of two, checked from largest to smallest, so the first match wins. The
    // tiers are 1 shl 40 for TB, 1 shl 30 for GB and 1 shl 20 for MB, and anything smaller,
    // including zero and negative values, falls to KB.
    b >= 1L shl 40 -> String.format("%.1f TB", b.toDouble() / (1L shl 40))
    // Only the GB tier drops a trailing ".0". For example, exactly 2 shl 30 bytes shows as "2 GB",
    // while 1.5 GiB stays "1.5 GB".
    b >= 1L shl 30 -> String.format("%.1f GB", b.toDouble() / (1L shl 30)).replace(Regex("[.,]0 "), " ")
    // Below 1 MiB the KB tier rounds to a whole number, so 1536 bytes shows as "2 KB" and 0 shows
    // as "0 KB".
    b >= 1L shl 20 -> String.format("%.1f MB", b.toDouble() / (1L shl 20))
    else -> String.format("%.0f KB", b.toDouble() / 1024.0)
}

/**
 * The when has no else branch, so adding a SetPage value means adding a branch here or the code
 * will not compile. Several pages share resource prefixes with other screens, so rename resources
 * with care.
 */
@Composable
internal fun pageTitle(page: SetPage): String = stringResource(
    when (page) {
        SetPage.Profile -> R.string.mobile_stProfile
        SetPage.Account -> R.string.mobile_setAccount
        SetPage.Advanced -> R.string.mobile_setAdvanced
        SetPage.Tools -> R.string.gps_tabTools
        SetPage.Permissions -> R.string.gps_tabPermissions
        SetPage.Map -> R.string.mobile_setMapCard
        SetPage.Devices -> R.string.mobile_setDevices
        SetPage.OfflineMusic -> R.string.mobile_playOffline
        SetPage.Uploads -> R.string.mobile_setUploads
        SetPage.Notifications -> R.string.mobile_ntTitle
        SetPage.Pro -> R.string.mobile_proTitle
        SetPage.Appearance -> R.string.mobile_setAppearance
        SetPage.Plan -> R.string.mobile_stStorage
        SetPage.Links -> R.string.mobile_stLinks
        SetPage.Sessions -> R.string.mobile_stSessions
        SetPage.Security -> R.string.mobile_stSecurity
    },
)

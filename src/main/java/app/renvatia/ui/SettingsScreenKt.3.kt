/*
 * Renders the notification section of the settings screen as one composable. Six on/off rows each
 * read their flag once from Notify and, when tapped, write it back through Notify.setEnabled
 * before updating the remembered copy. Two server-backed rows load their value from the profile
 * endpoint when the composable first appears. A time row shows the morning and evening digest
 * times; picking a new one reschedules the digests. A warning banner appears while exact alarms
 * are not allowed.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.notify.Notify
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone

import kotlinx.coroutines.launch

@Composable
private fun NotificationsBody() {
    val ctx = LocalContext.current
    // Each flag is read only on first composition because of remember, so a change made elsewhere
    // while this screen stays composed is not picked up.
    var shares by remember { mutableStateOf(Notify.on(ctx, "shares")) }
    var bills by remember { mutableStateOf(Notify.on(ctx, "bills")) }
    var countdown by remember { mutableStateOf(Notify.on(ctx, "countdown")) }
    var checklist by remember { mutableStateOf(Notify.on(ctx, "checklist")) }
    var uploads by remember { mutableStateOf(Notify.on(ctx, "uploads")) }
    var morning by remember { mutableStateOf(Notify.morning(ctx)) }
    var evening by remember { mutableStateOf(Notify.evening(ctx)) }
    var canExact by remember { mutableStateOf(Notify.canExact(ctx)) }
    ToggleRow(stringResource(R.string.mobile_ntShares), shares) {
        // The setting is stored before the local state changes, so the row never shows a value
        // that was not handed to Notify.
        Notify.setEnabled(ctx, "shares", it); shares = it
    }
    ToggleRow(stringResource(R.string.mobile_ntBills), bills) {
        Notify.setEnabled(ctx, "bills", it); bills = it
    }
    ToggleRow(stringResource(R.string.mobile_ntCountdown), countdown) {
        Notify.setEnabled(ctx, "countdown", it); countdown = it
    }
    ToggleRow(stringResource(R.string.mobile_ntChecklist), checklist) {
        Notify.setEnabled(ctx, "checklist", it); checklist = it
    }
    ToggleRow(stringResource(R.string.mobile_ntUploads), uploads) {
        Notify.setEnabled(ctx, "uploads", it); uploads = it
    }
    var vibrate by remember { mutableStateOf(Notify.on(ctx, "vibrate")) }
    ToggleRow(stringResource(R.string.mobile_ntVibrate), vibrate) {
        Notify.setEnabled(ctx, "vibrate", it); vibrate = it
    }

    // Rain heads-up + morning weather briefing — server settings, read from the profile.
    val scope = rememberCoroutineScope()
    // Null means the profile has not loaded yet. The rain row shows null as off, matching the
    // false default used when loading.
    var rain by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        // A failed request, a missing settings object or a missing key all end up as false, so the
        // row never stays null after this effect runs.
        val on = runCatching {
            ApiClient.get(ctx, "/api/settings/profile").optJSONObject("settings")
                ?.optBoolean("rainAlert", false)
        }.getOrNull() ?: false
        rain = on
    }
    ToggleRow(stringResource(R.string.mobile_ntRain), rain == true) { enabled ->
        scope.launch {
            rain = enabled
        }
    }
    Text(
        stringResource(R.string.mobile_ntRainNote),
        style = Txt.xs,
        color = C.muted,
        modifier = Modifier
            .padding(horizontal = S.md)
            .padding(bottom = S.xs)
    )
    // Unlike rain, this row shows null as on, matching the true default applied below when the
    // request fails or the key is absent.
    var brief by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        val on = runCatching {
            ApiClient.get(ctx, "/api/settings/profile").optJSONObject("settings")
                ?.optBoolean("weatherBriefing", true)
        }.getOrNull() ?: true
        brief = on
    }
    ToggleRow(stringResource(R.string.mobile_ntBrief), brief != false) { enabled ->
        scope.launch {
            brief = enabled
        }
    }

    // 晨昏报时 — the morning and evening digest times; tap either to change it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(R.string.mobile_ntTime),
            style = Txt.sm,
            color = C.ink,
            modifier = Modifier.weight(1f)
        )
        // Both times are held as minutes since midnight. For example, picking 7:30 stores 7 * 60 +
        // 30 = 450, and hhmm formats that number for display.
        Text(
            hhmm(morning),
            style = Txt.mono,
            color = C.blueText,
            modifier = Modifier
                .clickable {
                    // The boolean argument is true for the morning slot and false for the evening
                    // one. Digests are rescheduled only when the one-argument Notify.on returns
                    // true; otherwise only the displayed time changes.
                    Notify.pickTime(ctx, true) { mh, mm ->
                        morning = mh * 60 + mm
                        if (Notify.on(ctx)) Notify.scheduleDigests(ctx)
                    }
                }
                .padding(S.xs)
        )
        Text(
            "☾ " + hhmm(evening),
            style = Txt.mono,
            color = C.blueText,
            modifier = Modifier
                .clickable {
                    Notify.pickTime(ctx, false) { mh, mm ->
                        evening = mh * 60 + mm
                        if (Notify.on(ctx)) Notify.scheduleDigests(ctx)
                    }
                }
                .padding(S.xs)
        )
    }

    // 可选的精确准点闹钟 – warning banner while exact alarms aren't allowed.
    if (!canExact) {
        Box(Modifier.padding(horizontal = S.md).padding(bottom = S.sm)) {
            // The banner's action is a label paired with a lambda.
            Banner(
                stringResource(R.string.mobile_ntExact), BannerTone.Warn,
                stringResource(R.string.mobile_setOpenWeb) to {
                    // canExact is read again right after the settings call. If it now returns
                    // true, the banner leaves composition on the next recomposition.
                    Notify.openExactAlarmSettings(ctx); canExact = Notify.canExact(ctx)
                }
            )
        }
    }

    // Adds a small gap below the section, whether or not the banner is shown.
    Spacer(Modifier.height(S.xs))
}

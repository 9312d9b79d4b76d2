/*
 * Backs a settings screen whose switches and time controls are held in Compose MutableState
 * objects, with each change written to the screen state and then handed on for storage. Each
 * handler sets the in-memory value first, so the UI shows the change at once, and then passes the
 * value to Notify or to an apply function. The two async switches launch their apply step in a
 * coroutine with both the new value and the previous one. The quiet-hours start and end are
 * minutes of the day, stepped forward by an hour and sent to Notify together. OfflineMusicBody
 * shows offline storage use, lets the user pick a limit and clears the storage.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.notify.Notify
import app.renvatia.player.Offline
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.Segmented
import kotlinx.coroutines.launch

private fun asyncSwitch(state: MutableState<Boolean?>) = state.value

private fun setAsyncSwitch(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

// 先乐观更新开关，再在协程里提交（携带旧值）
private fun onAsyncSwitchChanged(scope: kotlinx.coroutines.CoroutineScope, tPrev: MutableState<Boolean?>, ctx: android.content.Context, v: Boolean) {
    // The old value is read before the overwrite so it can still be handed to the apply step after
    // the UI already shows the new value.
    val prev = tPrev.value
    tPrev.value = v
    // The apply call gets the state holder itself, so the work in the coroutine can write it again
    // after it has finished.
    scope.launch { applyAsyncSwitch(ctx, v, prev, tPrev) }
}

private fun secondAsyncSwitch(state: MutableState<Boolean?>) = state.value

private fun setSecondAsyncSwitch(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun onSecondAsyncSwitchChanged(scope: kotlinx.coroutines.CoroutineScope, exPrev: MutableState<Boolean?>, ctx: android.content.Context, v: Boolean) {
    // Same flow as onAsyncSwitchChanged, applied to the second switch and its own apply function.
    val prev = exPrev.value
    exPrev.value = v
    scope.launch { applySecondAsyncSwitch(ctx, v, prev, exPrev) }
}

// 一天中的分钟数 → "HH:MM"
private fun hhmm(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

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
    snd.set(ctx, "shares", v)
}

private fun onBillsChanged(snd: Notify, ctx: android.content.Context, qBills: MutableState<Boolean>, v: Boolean) {
    setBillsEnabled(qBills, v)
    snd.set(ctx, "bills", v)
}

private fun onCountdownChanged(snd: Notify, ctx: android.content.Context, qCountdown: MutableState<Boolean>, v: Boolean) {
    setCountdownEnabled(qCountdown, v)
    snd.set(ctx, "countdown", v)
}

private fun onChecklistChanged(snd: Notify, ctx: android.content.Context, qChecklist: MutableState<Boolean>, v: Boolean) {
    setChecklistEnabled(qChecklist, v)
    snd.set(ctx, "checklist", v)
}

private fun onUploadsChanged(snd: Notify, ctx: android.content.Context, qUploads: MutableState<Boolean>, v: Boolean) {
    setUploadsEnabled(qUploads, v)
    snd.set(ctx, "uploads", v)
}

private fun vibrateEnabled(state: MutableState<Boolean>) = state.value

private fun setVibrateEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onVibrateChanged(snd: Notify, ctx: android.content.Context, qVibrate: MutableState<Boolean>, v: Boolean) {
    setVibrateEnabled(qVibrate, v)
    snd.set(ctx, "vibrate", v)
}

// 离线音乐设置：显示已用空间与限额，选择限额（GB），一键清空。

@Composable
private fun OfflineMusicBody() {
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

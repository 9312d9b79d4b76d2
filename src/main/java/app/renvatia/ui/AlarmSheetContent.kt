/*
 * Renders the alarm sheet body inside a column: permission warning banners, a next-fire summary,
 * an add button, and either an empty message or the history card. The caller owns all state. The
 * tick counter forces the permission checks and the next-alarm lookup to run again whenever it
 * changes. The alarms list picks between the empty text and the history. The add button only
 * writes a new alarm into editing.
 */
package app.renvatia.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import app.renvatia.alarm.Alarm
import app.renvatia.alarm.AlarmStore
import app.renvatia.core.design.R
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import java.time.LocalTime

@Composable
internal fun ColumnScope.AlarmSheetContent(
    ctx: Context,
    notifyAsk: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    tick: androidx.compose.runtime.MutableIntState,
    alarms: State<List<Alarm>>,
    editing: MutableState<Alarm?>,
) {
    tick.intValue // read so permission statuses are re-checked on each tick
    // Permission nudges.
    if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        Banner(stringResource(R.string.alarm_permNotify), BannerTone.Warn,
            action = stringResource(R.string.alarm_allow) to { notifyAsk.launch(android.Manifest.permission.POST_NOTIFICATIONS) })
    }
    // canScheduleExact is evaluated first on every recomposition, but the banner is shown only
    // from API 31 up.
    if (!AlarmStore.canScheduleExact(ctx) && Build.VERSION.SDK_INT >= 31) {
        Banner(stringResource(R.string.alarm_permExact), BannerTone.Warn,
            action = stringResource(R.string.alarm_allow) to {
                // The package URI opens this app's own page; runCatching keeps a missing settings
                // activity from crashing the tap.
                runCatching { ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:${ctx.packageName}".toUri())) }
            })
    }
    if (Build.VERSION.SDK_INT >= 34) {
        val mgr = ctx.getSystemService(android.app.NotificationManager::class.java)
        // A null manager hides the banner instead of warning.
        if (mgr != null && !mgr.canUseFullScreenIntent()) {
            Banner(stringResource(R.string.alarm_permFullScreen), BannerTone.Warn,
                action = stringResource(R.string.alarm_allow) to {
                    runCatching { ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, "package:${ctx.packageName}".toUri())) }
                })
        }
    }
    // Next-fire summary from AlarmStore.next.
    val alList = alarms.value
    // Cached across recompositions and recomputed only when the alarm list or tick changes, since
    // the lookup reads the store directly.
    val next = remember(alList, tick.intValue) { AlarmStore.next(ctx) }
    Row(Modifier.fillMaxWidth().padding(vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
        // The tint falls back to muted when no alarm is pending.
        Icon(Ph.alarm, null, tint = if (next != null) (if (C.style.terminal) C.yellow else C.blueText) else C.muted, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(S.sm))
        val line = if (next != null) stringResource(R.string.alarm_next, alarmIn(ctx, next.second)) else stringResource(R.string.alarm_none)
        Text(line, modifier = Modifier.weight(1f), style = Txt.body, fontWeight = FontWeight.SemiBold, color = C.ink)
    }
    PrimaryButton(stringResource(R.string.alarm_add), {
        // The time is read when the button is tapped, not at composition; LocalTime wraps, so
        // 23:59 becomes 00:00.
        val soon = LocalTime.now().plusMinutes(1)
        editing.value = app.renvatia.alarm.Alarm(0, soon.hour, soon.minute)
    }, modifier = Modifier.fillMaxWidth())
    // The history card is built only when at least one alarm exists.
    if (alList.isEmpty()) {
        Text(stringResource(R.string.alarm_empty), modifier = Modifier.padding(S.md), style = Txt.sm, color = C.muted)
    } else {
        SectionCard(title = stringResource(R.string.alarm_history)) { AlarmSheetHistory(alarms, editing) }
    }
}

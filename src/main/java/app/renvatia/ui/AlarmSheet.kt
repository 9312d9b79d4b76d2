/*
 * The alarm sheet that Settings › Tools opens, and the editor's pieces that the first commit's
 * alarm files call: the header, label and sound sections, save, the list of alarms, the sound
 * picker's choices and song rows, the week's order and the "in 7:05" wording of the next ring.
 * AlarmSheet holds the state: the alarms from AlarmStore, the one being edited, the permission
 * launcher and a tick that re-checks permissions when the app comes back.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.renvatia.alarm.Alarm
import app.renvatia.alarm.AlarmSound
import app.renvatia.alarm.AlarmStore
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.fieldColors
import java.time.DayOfWeek
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The days of the week in the editor's order, Monday first. */
internal val WEEK: List<DayOfWeek> = DayOfWeek.entries.toList()

/** How long until [at] (epoch millis): "25 min" under an hour, else hours and minutes ("7:05"). */
internal fun alarmIn(ctx: Context, at: Long): String {
    val minutes = ((at - System.currentTimeMillis() + 59_999) / 60_000).coerceAtLeast(0)
    return if (minutes < 60) ctx.getString(R.string.alarm_m, minutes.toString())
    else "%d:%02d".format(minutes / 60, minutes % 60)
}

/** The alarm sheet: the list and its nudges, or the editor of one alarm. */
@Composable
fun AlarmSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val tick = remember { mutableIntStateOf(0) }
    val alarms = AlarmStore.flow(ctx).collectAsState()
    val editing = remember { mutableStateOf<Alarm?>(null) }
    val notifyAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { tick.intValue++ }
    LifecycleResumeEffect(Unit) { tick.intValue++; onPauseOrDispose { } }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg, contentColor = C.ink,
    ) {
        val alarm = editing.value
        if (alarm == null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl)) {
                AlarmSheetContent(ctx, notifyAsk, tick, alarms, editing)
            }
        } else key(alarm) {
            val isNew = AlarmStore.list(ctx).none { it.id == alarm.id }
            AlarmEditorContent(
                isNew, rememberTimePickerState(alarm.hour, alarm.minute), ctx, alarm, { editing.value = null },
                remember { mutableStateOf(alarm.days) }, remember { mutableStateOf(alarm.label) },
                remember { mutableStateOf(alarm.sound.toJson().toString()) }, remember { mutableStateOf(false) },
                remember { mutableStateOf(alarm.vibrate) }, remember { mutableStateOf(alarm.gradual) },
                remember { mutableIntStateOf(alarm.snoozeMinutes) },
            )
        }
    }
}

/** Every alarm with its time, repeat days and label; a tap opens it in the editor. */
@Composable
internal fun AlarmSheetHistory(alarms: State<List<Alarm>>, editing: MutableState<Alarm?>) {
    alarms.value.sortedWith(compareBy({ it.hour }, { it.minute })).forEach { a ->
        val days = when (a.days) {
            emptySet<DayOfWeek>() -> stringResource(R.string.alarm_once)
            Alarm.EVERYDAY -> stringResource(R.string.alarm_everyday)
            Alarm.WEEKDAYS -> stringResource(R.string.alarm_weekdays)
            Alarm.WEEKEND -> stringResource(R.string.alarm_weekend)
            else -> WEEK.filter { it in a.days }.joinToString(" ") {
                it.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault())
            }
        }
        ListRow(
            title = "%02d:%02d".format(a.hour, a.minute),
            subtitle = listOf(days, a.label).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
            onClick = { editing.value = a },
        )
    }
}

@Composable
fun LazyItemScope.AlarmHeaderItem(isNew: Boolean) {
    Text(stringResource(if (isNew) R.string.alarm_add else R.string.common_edit), color = C.ink, style = Txt.h3)
}

@Composable
fun LazyItemScope.AlarmLabelItem(label: MutableState<String>) {
    OutlinedTextField(
        label.value, { label.value = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(R.string.alarm_label)) }, colors = fieldColors(),
    )
}

/** The sound (a tap opens the picker), vibration and the rising volume. [sound] holds AlarmSound's JSON. */
@Composable
fun LazyItemScope.AlarmSoundItem(
    sound: MutableState<String?>,
    soundOpen: MutableState<Boolean>,
    vibrate: MutableState<Boolean>,
    gradual: MutableState<Boolean>,
) {
    val current = AlarmSound.fromJson(sound.value?.let(::JSONObject))
    val title = when (current) {
        is AlarmSound.Default -> stringResource(R.string.alarm_soundDefault)
        is AlarmSound.Uri -> current.title
        is AlarmSound.Song -> current.title
    }
    ListRow(title = stringResource(R.string.alarm_sound), subtitle = title, onClick = { soundOpen.value = true })
    ListRow(title = stringResource(R.string.mobile_ntVibrate), trailing = { Switch(vibrate.value, { vibrate.value = it }) })
    ListRow(title = stringResource(R.string.alarm_gradual), trailing = { Switch(gradual.value, { gradual.value = it }) })
    if (soundOpen.value) {
        SoundPicker(current, { sound.value = it.toJson().toString(); soundOpen.value = false }) { soundOpen.value = false }
    }
}

/** Stores the edited alarm (a new one gets its id from the store, which schedules the next ring) and closes the editor. */
fun save(
    isNew: Boolean,
    context: Context,
    alarm: Alarm,
    time: TimePickerState,
    onDismiss: () -> Unit,
    days: MutableState<Set<DayOfWeek>>,
    label: MutableState<String>,
    sound: MutableState<String?>,
    vibrate: MutableState<Boolean>,
    snooze: MutableIntState,
    gradual: MutableState<Boolean>,
) {
    AlarmStore.put(context, alarm.copy(
        id = if (isNew) 0 else alarm.id, hour = time.hour, minute = time.minute, days = days.value,
        label = label.value.trim(), enabled = true, sound = AlarmSound.fromJson(sound.value?.let(::JSONObject)),
        vibrate = vibrate.value, snoozeMinutes = snooze.intValue, gradual = gradual.value, snoozeAt = 0,
    ))
    onDismiss()
}

/** The picker's choices: the default sound, a system ringtone, a file, or one of my songs. */
@Composable
internal fun ColumnScope.SoundPickerSectionContent(
    current: AlarmSound,
    onPick: (AlarmSound) -> Unit,
    ringtone: ManagedActivityResultLauncher<*, *>,
    scope: CoroutineScope,
    ctx: Context,
    file: ManagedActivityResultLauncher<*, *>,
    showSongs: MutableState<Boolean>,
    songs: MutableState<List<MusicApi.Track>?>,
    error: MutableState<String?>,
) {
    ListRow(title = stringResource(R.string.alarm_soundDefault), subtitle = if (current is AlarmSound.Default) "\u2713" else null,
        onClick = { onPick(AlarmSound.Default) })
    ListRow(title = stringResource(R.string.alarm_soundRingtone), onClick = {
        @Suppress("UNCHECKED_CAST")
        (ringtone as ManagedActivityResultLauncher<Intent, ActivityResult>).launch(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM))
    })
    ListRow(title = stringResource(R.string.alarm_soundFile), onClick = {
        @Suppress("UNCHECKED_CAST")
        (file as ManagedActivityResultLauncher<Array<String>, android.net.Uri?>).launch(arrayOf("audio/*"))
    })
    ListRow(title = stringResource(R.string.alarm_soundSongs), onClick = {
        showSongs.value = true
        scope.launch {
            runCatching { MusicApi.library(ctx).tracks }
                .onSuccess { songs.value = it }
                .onFailure { songs.value = emptyList(); error.value = it.message }
        }
    })
}

/** One of my songs: a tap downloads it into the app's files and picks it. */
@Composable
internal fun SoundPickerSong(
    track: MusicApi.Track,
    scope: CoroutineScope,
    ctx: Context,
    onPick: (AlarmSound) -> Unit,
    saving: MutableState<String?>,
    error: MutableState<String?>,
) {
    ListRow(title = track.title, subtitle = track.artist, onClick = {
        if (saving.value != null) return@ListRow
        saving.value = track.title
        scope.launch {
            runCatching { writeAlarmSound(ctx, track, ApiClient.bytes(ctx, track.audioUrl)) }
                .onSuccess { onPick(AlarmSound.Song(track.id, track.title, it)) }
                .onFailure { error.value = it.message }
            saving.value = null
        }
    })
}

/*
 * Shows a bottom sheet for period tracking with three tabs: today's forecast with a month
 * calendar, a list of past periods, and pill, LARC and reminder settings. CycleSheet loads the
 * CycleApi state and passes it down to every page. Pages change nothing themselves; they report a
 * date to log or a finished save through callbacks. CycleSheet then either opens DayLogSheet or
 * bumps its reload counter, which refetches the state. The pill, LARC and reminder editors post
 * their changes through CycleApi and then call onChanged, so every page redraws from freshly
 * loaded data rather than from local edits.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.cos
import kotlin.math.sin

// Symptoms and moods are fixed IDs; the VALUES are translated, the ids are not.
internal val SYMPTOM_KEYS = listOf(
    "cramps" to R.string.mobile_cycSCramps,
    "headache" to R.string.mobile_cycSHeadache,
    "bloating" to R.string.mobile_cycSBloating,
    "backache" to R.string.mobile_cycSBackache,
    "tender" to R.string.mobile_cycSTender,
    "acne" to R.string.mobile_cycSAcne,
    "fatigue" to R.string.mobile_cycSFatigue,
    "nausea" to R.string.mobile_cycSNausea,
    "cravings" to R.string.mobile_cycSCravings,
    "insomnia" to R.string.mobile_cycSInsomnia,
    "mood_swings" to R.string.mobile_cycSMoodSwings,
    "discharge" to R.string.mobile_cycSDischarge,
)
/**
 * Mood ids work like the symptom ids above, but a day holds at most one mood, so DayLogSheet keeps
 * a single nullable id instead of a set.
 */
private val MOOD_KEYS = listOf(
    "happy" to R.string.mobile_cycMHappy,
    "calm" to R.string.mobile_cycMCalm,
    "sad" to R.string.mobile_cycMSad,
    "irritable" to R.string.mobile_cycMIrritable,
    "anxious" to R.string.mobile_cycMAnxious,
    "tired" to R.string.mobile_cycMTired,
)
/**
 * Indexed directly by the flow value, so flow 0 uses the first label and flow 4 the last; flow
 * values must stay within 0..4 or the lookup fails.
 */
internal val FLOW_LABELS = listOf(
    R.string.mobile_cycFlow0, R.string.mobile_cycFlow1, R.string.mobile_cycFlow2,
    R.string.mobile_cycFlow3, R.string.mobile_cycFlow4,
)
/**
 * Pairs each stored LARC kind id with its label; the same ids are the keys of the lifespan map in
 * LarcSheet, and a stored kind not listed here gets no label on the LARC card.
 */
internal val LARC_KINDS = listOf(
    "iud_copper" to R.string.mobile_cycLarcIudCopper,
    "iud_hormonal" to R.string.mobile_cycLarcIudHormonal,
    "implant" to R.string.mobile_cycLarcImplant,
    "injection" to R.string.mobile_cycLarcInjection,
    "ring" to R.string.mobile_cycLarcRing,
    "patch" to R.string.mobile_cycLarcPatch,
    "other" to R.string.mobile_cycLarcOther,
)

/** The pages of the cycle sheet, in the order of its tabs. */
enum class CyclePage { Today, History, Pill }

/**
 * Owns the loaded state and the open sub-sheet; child pages only report what to do next through
 * callbacks.
 */
@Composable
fun CycleSheet(todayDate: LocalDate, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first successful load; a later failed reload keeps the previous state
    // and only sets error.
    var state by remember { mutableStateOf<CycleApi.State?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableStateOf(CyclePage.Today) }
    // the day being logged — null closes the sheet
    var dialogDate by remember { mutableStateOf<LocalDate?>(null) }
    // Bumped after any save so the LaunchedEffect below runs again; its value has no other
    // meaning.
    var reloads by remember { mutableIntStateOf(0) }
    // Reload whenever the shared data version changes.
    val version = dataVersion()

    // Rethrows CancellationException so a reload cancelled by a key change or by leaving
    // composition is not shown as an error; any other failure keeps the old state and stores its
    // message.
    suspend fun reload() {
        try {
            state = CycleApi.state(context)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = e.message
        }
    }
    // Restarts whenever either key changes, so a local save and an outside data change both
    // trigger a refetch.
    LaunchedEffect(reloads, version) { reload() }

    // Looked up by CyclePage ordinal, so this order must match the order of the CyclePage entries.
    val tabs = listOf(
        stringResource(R.string.mobile_cycToday),
        stringResource(R.string.mobile_cycHistory),
        stringResource(R.string.mobile_cycPill),
    )
    SheetFrame(stringResource(R.string.mobile_cycTab), onDismiss) {
        val s = state
        // Before the first load this shows the placeholder text in the muted colour; after a
        // failed first load it shows the error message in the rose colour.
        if (s == null) {
            Text(error ?: stringResource(R.string.mobile_chargePlaceholder),
                color = if (error == null) C.muted else C.rose, style = Txt.sm)
        } else {
            Segmented(tabs, tabs[page.ordinal], { page = CyclePage.entries[tabs.indexOf(it)] },
                modifier = Modifier.fillMaxWidth())
            when (page) {
                CyclePage.Today -> CycleToday(s, todayDate, onLog = { dialogDate = it })
                CyclePage.History -> CycleHistory(s, onLog = { dialogDate = it })
                // The pill page saves through its own sheets and only asks for a reload, so it
                // never opens the day-log sheet.
                CyclePage.Pill -> CyclePill(s, todayDate) { reloads++ }
            }
        }
    }

    // The sheet is composed only while a date is set, so its remembered form fields start fresh
    // each time it opens; the existing entry is matched by comparing the ISO string of the date.
    dialogDate?.let { d ->
        DayLogSheet(d, state?.days?.find { it.day == d.toString() }, { dialogDate = null }) {
            // Closing before the reload means the form disappears at once, and the refetched state
            // then repaints the calendar.
            dialogDate = null
            reloads++
        }
    }
}

/** Month pager + grid, opening on the month of `highlight`. */
@Composable
private fun CycleMonth(state: CycleApi.State, highlight: LocalDate, onLog: (LocalDate) -> Unit) {
    // Remembered without a key, so the pager stays on the month the user browsed to even if
    // highlight later changes.
    val month = remember { mutableStateOf(YearMonth.from(highlight)) }
    // Maps each ISO day string to its logged flow, and is rebuilt only when a new state object
    // arrives.
    val days = remember(state) { state.days.associate { it.day to it.flow } }
    val f = state.forecast
    val locale = Locale.getDefault()
    // The month header, the weekday row and the day grid: logged flow, the predicted period and
    // the fertile window colour the days; days up to highlight can be logged.
    SectionCard {
        CycleMonthContent(locale, month, days, f, highlight, onLog)
    }
}

/**
 * Builds the today page from the forecast alone: a ring, a headline, a logging button, the month
 * calendar and average statistics.
 */
@Composable
fun CycleToday(s: CycleApi.State, today: LocalDate, onLog: (LocalDate) -> Unit) {
    val f = s.forecast
    val d = f.daysUntilNext
    // Being on a period takes priority over the countdown. Otherwise daysUntilNext picks the
    // message: null means there is no forecast yet, 3 reads "next in 3", 0 reads "due today", and
    // -2 reads "late by 2", with the sign flipped.
    val headline = when {
        f.onPeriod && f.cycleDay != null ->
            stringResource(R.string.mobile_cycOnDay, f.cycleDay.toString())
        d == null -> stringResource(R.string.mobile_cycStart)
        d > 0 -> stringResource(R.string.mobile_cycNextIn, d.toString())
        d == 0 -> stringResource(R.string.mobile_cycDueToday)
        else -> stringResource(R.string.mobile_cycLate, (-d).toString())
    }
    // Both window bounds must parse, or the fertile line stays hidden.
    val inFertile = inRange(today, f.fertileFrom, f.fertileTo)
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(S.md),
            horizontalArrangement = Arrangement.spacedBy(S.lg)) {
            CycleRing(f, Modifier.size(112.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.xs)) {
                Text(headline, style = Txt.h3, color =
                    if (f.onPeriod) C.period else C.ink)
                f.cycleDay?.let {
                    Text(stringResource(R.string.mobile_cycCycleDay, it.toString()), style = Txt.sm, color = C.muted)
                }
                f.nextStart?.let {
                    MonoText(Mono.cycle, plannerDate(it),
                        style = Txt.mono, color = C.period)
                }
                if (inFertile) {
                    Text(stringResource(R.string.mobile_cycFertile),
                        style = Txt.sm, fontWeight = FontWeight.Bold, color = C.fertile)
                }
            }
        }
    }
    // Always logs today's date; the calendar below is used to log past days.
    PrimaryButton(stringResource(R.string.mobile_cycStart), onClick = { onLog(today) })

    // Passes today as the highlight, so the calendar opens on the current month and blocks logging
    // for days after today.
    CycleMonth(s, today, onLog)

    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        StatTile(
            value = f.avgCycle?.let { stringResource(R.string.mobile_cycDays, it.toString()) } ?: "—",
            label = stringResource(R.string.mobile_cycAvgCycle),
            modifier = Modifier.weight(1f),
        )
        StatTile(
            value = f.avgPeriod?.let { stringResource(R.string.mobile_cycDays, it.toString()) } ?: "—",
            label = stringResource(R.string.mobile_cycAvgPeriod),
            modifier = Modifier.weight(1f),
        )
        // The variation is shown with a ± sign and no day unit, unlike the two averages beside it.
        StatTile(
            value = f.variation?.let { "±$it" } ?: "—",
            label = stringResource(R.string.mobile_cycVariation),
            modifier = Modifier.weight(1f),
        )
    }
    // Only fertileFrom is checked here, so this line relies on the forecast filling fertileTo and
    // ovulation whenever fertileFrom is present.
    if (f.fertileFrom != null) {
        Text(
            "${stringResource(R.string.mobile_cycFertile)} ${plannerDate(f.fertileFrom)} – ${plannerDate(f.fertileTo)} · ${stringResource(R.string.mobile_cycOvulation)} ${plannerDate(f.ovulation)}",
            style = Txt.xs, color = C.fertile,
        )
    }
}

/**
 * Lists recorded periods from the forecast with their lengths; tapping a row reopens the day log
 * on that period's start date.
 */
@Composable
private fun CycleHistory(state: CycleApi.State, onLog: (LocalDate) -> Unit) {
    val periods = state.forecast.periods
    // The rows read the logged days of each period for its most frequent symptoms.
    val days = remember(state) { state.days.associateBy { it.day } }
    SectionCard(title = stringResource(R.string.mobile_cycStats)) {
        CycleHistoryContent(periods, onLog, days)
    }
}

/** Logs one day; the form opens prefilled from `existing` when that day was logged before. */
@Composable
private fun DayLogSheet(
    date: LocalDate, existing: CycleApi.Day?, onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new entry defaults to flow 3 and pain 0; an existing entry fills every field from its
    // stored values.
    val flow = remember { mutableIntStateOf(existing?.flow ?: 3) }
    val pain = remember { mutableFloatStateOf((existing?.pain ?: 0).toFloat()) }
    val symptoms = remember { mutableStateOf(existing?.symptoms?.toSet() ?: emptySet()) }
    // A day holds at most one mood: the set is empty or holds that one id.
    val mood = remember { mutableStateOf(setOfNotNull(existing?.mood)) }
    val note = remember { mutableStateOf(existing?.note ?: "") }
    val error = remember { mutableStateOf<String?>(null) }

    SheetFrame("${stringResource(R.string.mobile_cycStart)} · ${plannerDate(date.toString())}", onDismiss) {
        DayLogSheetBody(error, flow, pain, symptoms, mood, note, existing, scope, context, date, onSaved)
    }
}

/** The symptom chips of the day log; each toggles its id in [symptoms]. */
@Composable
internal fun DaySymptomChips(symptoms: MutableState<Set<String>>) {
    // Toggling builds a new set each time so the state object changes and the chips
    // recompose; the stored values are the untranslated ids.
    SYMPTOM_KEYS.forEach { (id, label) ->
        Chip(stringResource(label), selected = id in symptoms.value,
            onClick = { symptoms.value = if (id in symptoms.value) symptoms.value - id else symptoms.value + id })
    }
}

/** The mood chips of the day log: one mood at most. */
@Composable
internal fun DayMoodChips(mood: MutableState<Set<String>>) {
    // Tapping the selected mood clears it, so the saved mood can be null.
    MOOD_KEYS.forEach { (id, label) ->
        Chip(stringResource(label), selected = id in mood.value,
            onClick = { mood.value = if (id in mood.value) emptySet() else setOf(id) })
    }
}

/**
 * Sends the whole form in one call; on failure the sheet stays open with the message, and only
 * success calls onSaved. The slider's float is truncated, so 6.8 is sent as 6.
 */
internal suspend fun saveDayLog(
    ctx: Context, d: LocalDate, flow: MutableIntState, pain: MutableFloatState,
    symptoms: MutableState<Set<String>>, mood: MutableState<Set<String>>, note: MutableState<String>,
    onSaved: () -> Unit, error: MutableState<String?>,
) {
    runCatching {
        CycleApi.saveDay(ctx, CycleApi.Day(d.toString(), flow.intValue, pain.floatValue.toInt(),
            symptoms.value.toList(), mood.value.firstOrNull(), note.value))
    }.onSuccess { onSaved() }.onFailure { error.value = it.message }
}

/** Removes the day's entry; like a save, a failure stays in the sheet as its message. */
internal suspend fun deleteDayLog(ctx: Context, d: LocalDate, onSaved: () -> Unit, error: MutableState<String?>) {
    runCatching { CycleApi.deleteDay(ctx, d.toString()) }
        .onSuccess { onSaved() }.onFailure { error.value = it.message }
}

/** Pill and LARC cards, followed by the reminder settings. */
@Composable
fun CyclePill(s: CycleApi.State, today: LocalDate, onChanged: () -> Unit) {
    // Manages two independent editors; each one is composed only while its flag is set, so its
    // form state resets on every opening.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    // the LARC opened for editing
    val viaLinkedState = remember { mutableStateOf<CycleApi.Larc?>(null) }
    var viaLinked by viaLinkedState
    var larcEditing by remember { mutableStateOf(false) }
    val pill = s.pill

    // The header edit icon appears only once a pill is set up, so the setup button below is the
    // only way in for a new user.
    SectionCard(
        title = stringResource(R.string.mobile_cycPill),
        trailing = if (pill != null) {
            {
                IconButton(onClick = { editing = true }) {
                    Icon(Icons.Default.Edit, stringResource(R.string.mobile_edit), tint = C.muted)
                }
            }
        } else null,
    ) {
        // Today's place in the pack with its "taken" switch, the streak, and one dot per day.
        CyclePillContent(pill, editingState, scope, context, today, onChanged)
    }

    // The add icon is always shown, so a new LARC can be entered while one already exists; it
    // opens the blank form.
    SectionCard(
        title = stringResource(R.string.mobile_cycLarc),
        trailing = {
            IconButton(onClick = { larcEditing = true }) {
                Icon(Icons.Default.Add, stringResource(R.string.mobile_cycLarc), tint = C.muted)
            }
        },
    ) {
        // One row per record with its countdown to expiry; a row opens its editor.
        CyclePillContent(s, today, viaLinkedState)
    }

    // Reminder settings save on every step change and share the same onChanged reload.
    ReminderCard(s, onChanged)

    if (editing) {
        PillSheet(pill, today, { editing = false }) {
            editing = false; onChanged()
        }
    }
    // Both close paths clear both flags, so the next add or edit starts from a clean choice
    // between a blank and a prefilled form.
    if (larcEditing || viaLinked != null) {
        LarcSheet(viaLinked, today, { larcEditing = false; viaLinked = null }) {
            larcEditing = false; viaLinked = null; onChanged()
        }
    }
}

/** Long-acting-contraceptive lifecycle. */
@Composable
private fun LarcSheet(
    larc: CycleApi.Larc?, date: LocalDate, onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank form defaults to an implant that starts today and expires three years later, which
    // matches the 36-month implant lifespan below.
    val kind = remember { mutableStateOf(larc?.kind ?: "implant") }
    val started = remember { mutableStateOf(larc?.started ?: date.toString()) }
    val expires = remember { mutableStateOf(larc?.expires ?: date.plusYears(3).toString()) }
    val note = remember { mutableStateOf(larc?.note ?: "") }
    val error = remember { mutableStateOf<String?>(null) }

    // Default lifespan per kind, in months.
    val months = mapOf("iud_copper" to 120L, "iud_hormonal" to 60L, "implant" to 36L,
        "injection" to 3L, "ring" to 1L, "patch" to 1L)
    // The editor moves the expiry by days from the start date: each lifespan counted from it, so
    // an implant started on 2025-01-31 expires on 2028-01-31.
    val from = day(started.value) ?: date
    val life = months.mapValues { ChronoUnit.DAYS.between(from, from.plusMonths(it.value)) }
    SheetFrame(stringResource(R.string.mobile_cycLarc), onDismiss) {
        LarcSheetContent(error, kind, life, started, expires, note, larc, scope, context, onSaved)
    }
}

@Composable
private fun PillSheet(
    pill: CycleApi.Pill?, date: LocalDate, onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new pill defaults to a pack starting today with 21 active days, 7 placebo days and a 21:00
    // reminder.
    val packStart = remember { mutableStateOf(pill?.packStart ?: date.toString()) }
    val activeDays = remember { mutableStateOf((pill?.activeDays ?: 21).toString()) }
    val placeboDays = remember { mutableStateOf((pill?.placeboDays ?: 7).toString()) }
    val remindAt = remember { mutableStateOf(pill?.remindAt ?: "21:00") }
    // Reminders start on for a new pill or when one is already set, and off when an existing pill
    // has none.
    val remindOn = remember { mutableStateOf(pill?.remindAt != null || pill == null) }
    val error = remember { mutableStateOf<String?>(null) }

    SheetFrame(stringResource(R.string.mobile_cycPillSetup), onDismiss) {
        PillSheetContent(pill, packStart, activeDays, placeboDays, remindAt, remindOn, error, scope, context, onSaved)
    }
}

/**
 * Saves the pack. The reminder time is sent only when the switch is on and the text is not
 * blank; otherwise null is sent.
 */
internal suspend fun savePill(
    ctx: Context, start: MutableState<String>, active: MutableState<String>, placebo: MutableState<String>,
    time: MutableState<String>, remind: MutableState<Boolean>, onSaved: () -> Unit, error: MutableState<String?>,
) {
    runCatching {
        CycleApi.savePill(ctx, start.value, active.value.toIntOrNull() ?: 21, placebo.value.toIntOrNull() ?: 0,
            time.value.takeIf { remind.value && it.isNotBlank() })
    }.onSuccess { onSaved() }.onFailure { error.value = it.message }
}

/** Removes the pack and its taken days. */
internal suspend fun deletePill(ctx: Context, onSaved: () -> Unit, error: MutableState<String?>) {
    runCatching { CycleApi.removePill(ctx) }.onSuccess { onSaved() }.onFailure { error.value = it.message }
}

/** Ticks or unticks [date] as taken; the card redraws from the reloaded pill. */
internal suspend fun markPillTaken(ctx: Context, date: LocalDate, taken: Boolean, onChanged: () -> Unit) {
    try {
        CycleApi.takePill(ctx, date.toString(), taken)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // The switch shows the stored state, so a failed tick leaves it where it was.
        return
    }
    onChanged()
}

/** [iso] moved by [days]; text that is not a date stays as it is. */
internal fun cycleAddDays(iso: String, days: Long): String = day(iso)?.plusDays(days)?.toString() ?: iso

/**
 * Edits two reminder offsets in days and saves them on every step, with no separate save button.
 */
@Composable
private fun ReminderCard(state: CycleApi.State, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on state, so a reload replaces any local value with the stored one.
    val period = remember(state) { mutableIntStateOf(state.periodReminderDays) }
    val larc = remember(state) { mutableIntStateOf(state.larcReminderDays) }

    SectionCard(title = stringResource(R.string.mobile_cycReminders)) {
        // Each step saves both offsets; a value of 0 shows as a dash.
        ReminderCardContent(period, scope, context, larc, onChanged)(this)
        Text(stringResource(R.string.mobile_cycRemindOn),
            style = Txt.xs, color = C.muted)
    }
}

/** Saves both reminder offsets; onChanged runs only when the save succeeded. */
internal fun reminderCardSave(
    scope: CoroutineScope, ctx: Context, period: MutableIntState, larc: MutableIntState, onChanged: () -> Unit,
) {
    scope.launch {
        try {
            CycleApi.saveSettings(ctx, period.intValue, larc.intValue)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed save is dropped without any message, and the stepper keeps the local
            // value until the next reload.
            return@launch
        }
        onChanged()
    }
}

/** A labelled −/+ stepper kept within `range`; 0 shows as a dash. */
@Composable
internal fun Stepper(label: String, value: Int, range: IntRange, step: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm)
        // Clamps to the range, so pressing minus at 0 with range 0..14 sends 0 again instead of
        // -1.
        Text("−", Modifier.clip(CircleShape).clickable {
            onChange((value - step).coerceIn(range))
        }.padding(horizontal = S.md, vertical = S.xs),
            color = C.blueText, style = Txt.h3)
        // Zero is shown as a dash even where 0 is a valid setting.
        Text(if (value == 0) "—" else value.toString(), Modifier.width(36.dp),
            textAlign = TextAlign.Center,
            color = C.ink, style = Txt.mono)
        Text("+", Modifier.clip(CircleShape).clickable {
            onChange((value + step).coerceIn(range))
        }.padding(horizontal = S.md, vertical = S.xs),
            color = C.blueText, style = Txt.h3)
    }
}

/** Parses an ISO date; null or unparseable input gives null. */
internal fun day(iso: String?): LocalDate? =
    iso?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/**
 * Includes both ends of the window; a missing or unparseable bound gives false.
 */
internal fun inRange(date: LocalDate, from: String?, to: String?): Boolean {
    val a = day(from) ?: return false
    val b = day(to) ?: return false
    return !date.isBefore(a) && !date.isAfter(b)
}

/** A read-only date field; tapping it opens a date picker. */
@Composable
internal fun DateBox(value: String, label: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val colors = fieldColors()
    // Disabled and read-only with an ignored onValueChange, so the value can only change through
    // the date picker callback.
    OutlinedTextField(
        value = value, onValueChange = {}, label = { Text(label, style = Txt.sm) },
        modifier = modifier.fillMaxWidth().clickable {
            // Opens on the stored date, or on today when the field is blank or cannot be parsed.
            val d = day(value) ?: today(context)
            // The platform picker uses months counted from 0, so the month is shifted down by one
            // when opening and back up by one in the callback.
            DatePickerDialog(pickerContext(context), { _, y, m, dd ->
                onChange(LocalDate.of(y, m + 1, dd).toString())
            }, d.year, d.monthValue - 1, d.dayOfMonth).show()
        }, enabled = false, readOnly = true, textStyle = Txt.mono, singleLine = true, colors = colors,
    )
}

// The forecast as a ring: the period, the fertile window and today's place in the cycle.
@Composable
private fun CycleRing(forecast: CycleApi.Forecast, modifier: Modifier) {
    // Falls back to a 28-day cycle and a 5-day period, clamps the cycle to 15..60 days, and never
    // lets the period exceed the cycle.
    val cycle = (forecast.avgCycle ?: 28).coerceIn(15, 60)
    val period = (forecast.avgPeriod ?: 5).coerceIn(1, cycle)
    // The dot is clamped onto the ring, so cycle day 35 in a 28-day cycle sits on day 28.
    val day = forecast.cycleDay?.coerceIn(1, cycle)
    // the fertile window opens 19 days before the next period and lasts 7 days
    val fertileFrom = cycle - 19
    Box(modifier, contentAlignment = Alignment.Center) {
        // Angles start at -90 degrees so day 1 begins at the top and the ring runs clockwise. Each
        // day gets 360 divided by the cycle length, about 12.86 degrees for 28 days.
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 11 percent of the smaller side, and arcs are inset by half the stroke
            // so the line stays inside the canvas.
            val stroke = size.minDimension * 0.11f
            val inset = stroke / 2
            val arc = Size(size.width - stroke, size.height - stroke)
            val step = 360f / cycle
            fun seg(fromDeg: Float, length: Float, color: Color, cap: StrokeCap) {
                drawArc(color, fromDeg, length, useCenter = false,
                    topLeft = Offset(inset, inset), size = arc, style = Stroke(stroke, cap = cap))
            }
            seg(0f, 360f, C.border, StrokeCap.Butt)                           // the whole cycle
            seg(-90f, step * period, C.period, StrokeCap.Round)               // menses
            // The fertile arc is drawn only when it starts after the period ends. For 28 days it
            // starts at day 9, about 25.7 degrees, and spans 90 degrees; with a 20-day cycle it
            // would start at day 1 and is skipped.
            if (fertileFrom > period)
                seg(step * fertileFrom - 90f, step * 7, C.fertile, StrokeCap.Round)
            // Where "now" stands, as a dot on the ring.
            day?.let {
                // The dot sits at the middle of its day; day 14 of 28 gives 13.5 times 12.86 minus
                // 90, about 83.6 degrees, just right of the bottom.
                val angle = Math.toRadians((it - 0.5) * step - 90.0)
                val r = (size.minDimension - stroke) / 2
                drawCircle(C.ink, radius = stroke * 0.55f,
                    center = Offset(center.x + (r * cos(angle)).toFloat(),
                        center.y + (r * sin(angle)).toFloat()))
            }
        }
        // The centre shows the clamped cycle day over the cycle length, with a dash when no cycle
        // day is known.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(day?.toString() ?: "—", style = Txt.h1, color = C.ink)
            Text("/ $cycle", style = Txt.xs, color = C.muted)
        }
    }
}

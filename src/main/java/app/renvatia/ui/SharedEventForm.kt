/*
 * Supplies the Compose pieces of the shared planner: lookups from keys to labels and icons,
 * day-list sorting, date shifting, form rows, member faces, day and upcoming lists, and the
 * shared-event edit form. Data flows one way: callers pass in activities, notes, members and a
 * ZoneId, and every edit comes back as a new SharedCalendarApi.Note through a change callback, so
 * nothing here holds the edited state. Dates travel as ISO local dates and times as ISO instants,
 * and each view turns instants into a time of day in the zone it was given. SharedEventFields
 * builds its form from FormGroup, FormRow, FormDivider, ValuePill, MemberStack and WhoChoice. It
 * opens platform date and time pickers whose results go back through moveSharedEvent or a copy of
 * the note.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import coil.compose.AsyncImage
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Category keys in the order the edit form shows them as tiles. plannerLabel handles every key
 * here, and plannerIcon gives note the same icon it uses for unknown keys.
 */
internal val plannerCategories = listOf(
    "note", "event", "birthday", "anniversary", "wedding", "relationship", "appointment", "travel", "payment", "custom",
)

/**
 * Resolves a key to localized text. A single table serves lower-case categories, upper-case
 * frequency words such as the YEARLY in the FREQ=YEARLY rule set below, and status words. Matching
 * is exact and case-sensitive, and any other key, including an empty one, shows the mobile_spNone
 * string.
 */
@Composable
internal fun plannerLabel(key: String): String {
    // The StringRes annotation lets lint check that every branch yields a string resource id.
    @androidx.annotation.StringRes val res = when (key) {
        "WEEKLY" -> R.string.mobile_spWeekly
        "YEARLY" -> R.string.mobile_spYearly
        "appointment" -> R.string.mobile_spAppointment
        "completed" -> R.string.mobile_spCompleted
        "custom" -> R.string.mobile_spCustom
        "anniversary" -> R.string.mobile_spAnniversary
        "travel" -> R.string.mobile_spTravel
        "confirmed" -> R.string.mobile_spConfirmed
        "payment" -> R.string.mobile_spPayment
        "planned" -> R.string.mobile_spPlanned
        "relationship" -> R.string.mobile_spRelationship
        "note" -> R.string.mobile_spNote
        "DAILY" -> R.string.mobile_spDaily
        "event" -> R.string.mobile_spEvent
        "cancelled" -> R.string.mobile_spCancelled
        "birthday" -> R.string.mobile_spBirthday
        "wedding" -> R.string.mobile_spWedding
        "MONTHLY" -> R.string.mobile_spMonthly
        else -> R.string.mobile_spNone
    }
    // The lookup happens during composition, so the text follows the current configuration's
    // language.
    return stringResource(res)
}

/**
 * Unlike plannerLabel this accepts null. Null, note and any unknown key all get the else icon, and
 * anniversary shares its icon with relationship.
 */
internal fun plannerIcon(category: String?): ImageVector = when (category) {
    "appointment" -> Ph.clock
    "custom" -> Ph.bookmarkSimple
    "anniversary" -> Ph.heart
    "travel" -> Ph.suitcase
    "payment" -> Ph.money
    "relationship" -> Ph.heart
    "event" -> Ph.calendarDots
    "birthday" -> Ph.cake
    "wedding" -> Ph.star
    else -> Ph.notePencil
}

/** The planner entries of a day: all-day ones first, then by time. */
internal fun plannerDay(activities: List<CalendarApi.Activity>): List<CalendarApi.Activity> =
    activities
        .filter { listOf("sharednote", "sharedevent", "shareddate").contains(it.type) }
        .sortedWith(compareBy<CalendarApi.Activity> { !it.allDay }.thenBy { it.time ?: "" })

/** Moves the event so that it starts on [on], keeping its length and times of day. */
internal fun moveSharedEvent(n: SharedCalendarApi.Note, on: String, zone: ZoneId): SharedCalendarApi.Note {
    // The count is taken between the two local dates, so a move from the 10th to the 13th of a
    // month gives 3 and a move earlier gives a negative count. Both strings must be ISO dates, or
    // parse throws.
    val days = ChronoUnit.DAYS.between(LocalDate.parse(n.startsOn), LocalDate.parse(on))
    // Shifts an instant by calendar days in zone rather than by 24-hour blocks. A 09:00 start
    // therefore stays at 09:00 local time even when a daylight-saving change falls between the old
    // and new day. Unset times stay null.
    fun shift(iso: String?): String? =
        if (iso != null) Instant.parse(iso).atZone(zone).plusDays(days).toInstant().toString() else null
    // endsOn moves by the same count, so a three-day event stays three days long. The copy leaves
    // every other field as it was.
    return n.copy(
        startsOn = on,
        endsOn = LocalDate.parse(n.endsOn).plusDays(days).toString(),
        startsAt = shift(n.startsAt),
        endsAt = shift(n.endsAt),
    )
}

// ── form building blocks ──────────────────────────────────────────────

@Composable
internal fun FormGroup(content: @Composable ColumnScope.() -> Unit) {
    // Stacks rows full width inside a chunky(16.dp) container. Callers place FormDivider between
    // rows themselves.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chunky(16.dp),
        content = content,
    )
}

@Composable
internal fun FormDivider() {
    // The start inset equals FormRow's horizontal padding, plus its 20.dp icon, plus its
    // icon-to-label gap. The line therefore begins under the label text, not under the icon.
    HorizontalDivider(
        modifier = Modifier.padding(start = S.md + 20.dp + S.sm),
        color = C.border,
    )
}

@Composable
internal fun FormRow(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    value: @Composable RowScope.() -> Unit,
) {
    // The 52.dp minimum keeps rows the same height whether the trailing value is text, pills or
    // faces. The caller's modifier comes first, so a clickable passed in covers the whole padded
    // row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = S.md, vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = C.iconTone)
        // weight(1f) gives the label the leftover width and pushes the value content to the
        // trailing edge.
        Text(label, modifier = Modifier.weight(1f), color = C.ink, maxLines = 1, style = Txt.body)
        // value runs in this RowScope, so a caller can place several items, such as two pills for
        // start and end time.
        value()
    }
}

@Composable
internal fun FormMenuRow(
    icon: ImageVector,
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Open state lives only in this composition and resets if the row leaves the tree.
    var open by remember { mutableStateOf(false) }
    Box {
        // The whole row opens the menu. When disabled it ignores taps and hides the caret but
        // still shows the current choice.
        FormRow(icon, label, Modifier.clickable(enabled = enabled) { open = true }) {
            // Shows the text paired with the selected key. If no option has that key, the value
            // area is empty.
            Text(
                options.firstOrNull { it.first == selected }?.second ?: "",
                color = C.muted,
                maxLines = 1,
                style = Txt.sm,
            )
            if (enabled) {
                Icon(Ph.caretDown, null, modifier = Modifier.size(16.dp), tint = C.iconTone)
            }
        }
        // Declared inside the same Box as the row, so the menu is anchored to it.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(C.surface),
        ) {
            // Each option is a key and display text pair. The current key is shown bold, and a
            // choice reports the key, not the text, then closes the menu. Picking the current key
            // again still calls onSelect.
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text,
                            color = C.ink,
                            fontWeight = if (key == selected) FontWeight.Bold else null,
                            style = Txt.sm,
                        )
                    },
                    onClick = {
                        onSelect(key)
                        open = false
                    },
                )
            }
        }
    }
}

@Composable
internal fun ValuePill(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: clip before background rounds the fill, and clickable before
    // padding makes the whole padded pill tappable. With enabled false the value still shows but
    // taps do nothing.
    Text(
        text,
        modifier = Modifier
            .clip(Radii.md)
            .background(C.raise)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = S.sm, vertical = 6.dp),
        color = C.ink,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        style = Txt.sm,
    )
}

@Composable
internal fun PlannerChoice(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = C.muted, style = Txt.xs)
        // Chips stay on one line that scrolls sideways instead of wrapping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // When disabled, taps still reach each chip, but this lambda drops them, so the
            // selection never changes.
            options.forEach { (key, text) ->
                Chip(text, key == selected, { if (enabled) onSelect(key) })
            }
        }
    }
}

/**
 * Empty-state block: a ThemeArt picture by resource id above a message, which defaults to
 * mobile_ptEmpty, all centered.
 */
@Composable
internal fun PlannerEmpty(art: Int, text: String = stringResource(R.string.mobile_ptEmpty)) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ThemeArt(art, Modifier.size(104.dp))
        Text(text, color = C.muted, style = Txt.sm)
    }
}

// ── members ───────────────────────────────────────────────────────────

@Composable
internal fun MemberFace(m: SharedCalendarApi.Member, size: Dp) {
    // clip runs before background and border, so both are circular. The 1.5.dp ring separates
    // faces where MemberStack overlaps them.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(C.raise)
            .border(1.5.dp, C.surface, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A picture loads only when avatarUrl is set. Its content description falls back from name
        // to handle.
        if (m.avatarUrl != null) {
            AsyncImage(
                model = m.avatarUrl,
                contentDescription = m.name ?: m.handle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The first character of name, or of handle when name is null, is upper-cased with
            // Locale.ROOT so the result does not depend on the device language. An empty non-null
            // name leaves the circle blank. Faces of 40.dp or larger use the bigger text style.
            Text(
                (m.name ?: m.handle).take(1).uppercase(Locale.ROOT),
                color = C.ink,
                style = if (size >= 40.dp) Txt.h3 else Txt.xs,
            )
        }
    }
}

/** Up to three overlapping member faces. */
@Composable
internal fun MemberStack(members: List<SharedCalendarApi.Member>, size: Dp) {
    // Negative spacing overlaps each face by 40% of its size. For example, 24.dp faces start
    // 14.4.dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(-(size * 0.4f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first three members in list order are drawn, and no count of the rest is shown.
        members.take(3).forEach { MemberFace(it, size) }
    }
}

// ── day lists ─────────────────────────────────────────────────────────

@Composable
internal fun SharedDayList(
    activities: List<CalendarApi.Activity>,
    members: List<SharedCalendarApi.Member>,
    zone: ZoneId,
    labels: Map<String, String>,
    reactions: Map<String, List<SharedPlannerApi.Reaction>> = emptyMap(),
    onReact: ((CalendarApi.Activity, String, Boolean) -> Unit)? = null,
    onOpen: (CalendarApi.Activity) -> Unit,
) {
    // One card per activity, in the order given, with no sorting. Planner types get a time and a
    // category label, while other shared types get a fixed icon and a label looked up in labels by
    // type.
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        activities.forEach { a ->
            val planner = listOf("sharednote", "sharedevent", "shareddate").contains(a.type)
            // Known non-planner types map to fixed icons. Every other type, planner entries
            // included, falls back to the category icon.
            val icon = when (a.type) {
                "sharedbill" -> Ph.receipt
                "sharedtask" -> Ph.listChecks
                "sharedtrip" -> Ph.suitcase
                "sharedwish" -> Ph.gift
                "sharedshopping" -> Ph.shoppingCart
                "sharedsaving" -> Ph.piggyBank
                "sharedmoney" -> Ph.money
                else -> plannerIcon(a.category)
            }
            // Non-planner activities show no time.
            val time = if (planner) {
                if (a.allDay) {
                    stringResource(R.string.mobile_spAllDay)
                } else {
                    // a.time is read as an ISO instant and shown as a time of day in zone. For
                    // example, 07:30 UTC shows as 09:30 in a zone two hours ahead. Text that does
                    // not parse is shown raw instead of failing.
                    a.time?.let { t -> runCatching { Instant.parse(t).atZone(zone).toLocalTime().toString() }.getOrDefault(t) }
                }
            } else {
                null
            }
            // For non-planner types, a type missing from labels gives null, which listOfNotNull
            // below drops.
            val kind = if (planner) plannerLabel(a.category) else labels[a.type]
            // Completed or cancelled entries are dimmed and struck through.
            val closed = listOf("completed", "cancelled").contains(a.status)
            // Reactions are keyed by activity id. Zero-count ones are removed, so an activity
            // whose counts are all zero shows no reaction row.
            val shown = (reactions[a.id] ?: emptyList()).filter { it.count > 0 }
            // The whole card opens the activity through chunky's onClick.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .chunky(16.dp, onClick = { onOpen(a) })
                    .padding(S.sm),
                verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(C.raise),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(icon, null, modifier = Modifier.size(20.dp), tint = C.iconTone)
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A null title renders as empty text, and long titles stop at two lines.
                        Text(
                            a.title ?: "",
                            color = if (closed) C.muted else C.ink,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = if (closed) TextDecoration.LineThrough else null,
                            maxLines = 2,
                            style = Txt.body,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The lock appears only when visibility is exactly 'private'.
                            if (a.visibility == "private") {
                                Icon(Ph.lock, null, modifier = Modifier.size(12.dp), tint = C.muted)
                            }
                            // Joins the time and kind with a separator, and either part may be
                            // missing. Only timed planner entries use C.blueText.
                            Text(
                                listOfNotNull(time, kind).joinToString(" \u00b7 "),
                                color = if (!a.allDay && planner) C.blueText else C.muted,
                                maxLines = 1,
                                style = Txt.xs,
                            )
                        }
                    }
                    // Faces come from members whose userId is in assignees, in members order.
                    // Assignee ids with no matching member are not drawn.
                    val assigned = members.filter { a.assignees.contains(it.userId) }
                    if (assigned.isNotEmpty()) {
                        MemberStack(assigned, 24.dp)
                    }
                    Icon(Ink.chevronRight, null, modifier = Modifier.size(16.dp), tint = C.muted)
                }
                // The reaction row appears only when the caller passes onReact and at least one
                // count is positive. Each callback is forwarded with this activity attached.
                if (onReact != null && shown.isNotEmpty()) {
                    PlannerReactions(shown, true) { emoji, on -> onReact(a, emoji, on) }
                }
            }
        }
    }
}

@Composable
internal fun SharedPlannerDay(
    activities: List<CalendarApi.Activity>,
    zone: ZoneId,
    onOpen: (CalendarApi.Activity) -> Unit,
) {
    // Keeps only planner types via plannerDay: all-day entries come first, then timed ones ordered
    // by their raw time text.
    plannerDay(activities).forEach { a ->
        val time = if (a.allDay) {
            stringResource(R.string.mobile_spAllDay)
        } else {
            // Same instant-to-local-time conversion as SharedDayList, with the raw text shown when
            // parsing fails.
            a.time?.let { t -> runCatching { Instant.parse(t).atZone(zone).toLocalTime().toString() }.getOrDefault(t) }
        }
        // toggleable with a fixed false value acts as a button: every tap calls onOpen, nothing is
        // stored, and Role.Button tells accessibility services what it is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radii.md)
                .background(C.surface)
                .border(1.dp, C.border, Radii.md)
                .toggleable(value = false, role = Role.Button, onValueChange = { onOpen(a) })
                .padding(horizontal = S.sm, vertical = S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 56.dp column keeps titles aligned across rows. A null time leaves it
            // blank.
            Text(
                time ?: "",
                modifier = Modifier.width(56.dp),
                color = if (a.allDay) C.muted else C.blueText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = Txt.xs,
            )
            Icon(plannerIcon(a.category), null, modifier = Modifier.size(18.dp), tint = C.iconTone)
            Text(a.title ?: "", modifier = Modifier.weight(1f), color = C.ink, maxLines = 2, style = Txt.sm)
        }
    }
}

// ── shared-event fields (edit) ────────────────────────────────────────

@Composable
internal fun SharedEventFields(
    n: SharedCalendarApi.Note,
    members: List<SharedCalendarApi.Member>,
    me: String,
    canEdit: Boolean,
    change: (SharedCalendarApi.Note) -> Unit,
) {
    // Nothing is edited in place here. Each interaction builds a new Note and passes it to change,
    // so the form updates only when the caller feeds that note back in as n.
    val context = LocalContext.current
    // Times are shown and built in the zone from RenvaTiaAuth.timeZoneId. A picked 09:00 is
    // therefore stored as the instant that is 09:00 in that zone.
    val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(LocalContext.current))
    // Keyed on the note id, so switching to another note collapses the people picker, while edits
    // to the same note keep it open.
    var expanded by remember(n.id) { mutableStateOf(false) }
    // Formats an ISO date as day, short month and year in the device locale. Text that is not an
    // ISO date is shown as is.
    val formatDate = remember {
        { d: String ->
            runCatching { LocalDate.parse(d).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())) }
                .getOrDefault(d)
        }
    }
    // Shows an instant's time of day in zone, or --:-- when unset. The lambda is rebuilt only when
    // zone changes.
    val formatTime = remember(zone) {
        { iso: String? -> iso?.let { Instant.parse(it).atZone(zone).toLocalTime().toString() } ?: "--:--" }
    }

    // Opens the date picker preset to current, or to today in zone when current is not an ISO
    // date, and reports the pick as an ISO date.
    fun pickDate(current: String, onPick: (String) -> Unit) {
        val date = runCatching { LocalDate.parse(current) }.getOrElse { LocalDate.now(zone) }
        // The dialog's months are 0-based, hence the -1 going in and the +1 coming back. For
        // example, June is passed as 5, returned as 5, and stored as month 6.
        DatePickerDialog(
            pickerContext(context),
            { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day).toString()) },
            date.year,
            date.monthValue - 1,
            date.dayOfMonth,
        ).show()
    }

    // end picks endsAt and endsOn; otherwise startsAt and startsOn are used. Both times are edited
    // the same way.
    fun pickTime(end: Boolean) {
        val iso = if (end) n.endsAt else n.startsAt
        // An unset time opens the picker at 09:00 for the start and 10:00 for the end.
        val current = iso?.let { Instant.parse(it).atZone(zone).toLocalTime() } ?: LocalTime.of(if (end) 10 else 9, 0)
        // The final true puts the dialog in 24-hour mode.
        TimePickerDialog(
            context,
            { _, hour, minute ->
                val at = LocalDate.parse(if (end) n.endsOn else n.startsOn)
                    .atTime(hour, minute).atZone(zone).toInstant().toString()
                // The chosen hour and minute are joined to the event's own start or end date in
                // zone and stored as an ISO instant. Only that one field is replaced, and the
                // other time and both dates stay as they were.
                change(if (end) n.copy(endsAt = at) else n.copy(startsAt = at))
            },
            current.hour,
            current.minute,
            true,
        ).show()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(S.md),
    ) {
        // Category tiles scroll sideways in plannerCategories order, and the selected tile uses
        // C.press colors.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            plannerCategories.forEach { cat ->
                val on = n.category == cat
                Column(
                    modifier = Modifier
                        .width(68.dp)
                        .clip(Radii.md)
                        .background(if (on) C.press else C.surface)
                        .border(1.dp, if (on) C.press else C.border, Radii.md)
                        .clickable(enabled = canEdit) {
                            // Yearly occasions repeat every year unless a rule was already set.
                            val yearly = listOf("birthday", "anniversary", "wedding", "relationship").contains(cat)
                            // Other categories leave rrule untouched, so a note switched away from
                            // birthday keeps FREQ=YEARLY.
                            change(n.copy(category = cat, rrule = if (yearly && n.rrule == null) "FREQ=YEARLY" else n.rrule))
                        }
                        .padding(vertical = S.sm),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(plannerIcon(cat), null, modifier = Modifier.size(22.dp), tint = if (on) C.onPress else C.iconTone)
                    // The label is cut with an ellipsis to fit the 68.dp tile.
                    Text(
                        plannerLabel(cat),
                        color = if (on) C.onPress else C.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Txt.xs,
                    )
                }
            }
        }
        FormGroup {
            FormRow(Ph.calendarDots, stringResource(R.string.mobile_ptDate)) {
                ValuePill(formatDate(n.startsOn), canEdit) {
                    // moveSharedEvent keeps the length. For example, an event spanning the 1st and
                    // 2nd, moved to the 5th, ends on the 6th with both times shifted by four days.
                    pickDate(n.startsOn) { d -> change(moveSharedEvent(n, d, zone)) }
                }
            }
            FormDivider()
            // One row holds both pills: the first edits the start time, the second the end time.
            FormRow(Ph.clock, stringResource(R.string.mobile_spTime)) {
                ValuePill(formatTime(n.startsAt), canEdit) { pickTime(false) }
                ValuePill(formatTime(n.endsAt), canEdit) { pickTime(true) }
            }
        }
        FormGroup {
            // Tapping the row toggles the member picker below. When canEdit is false the row
            // ignores taps.
            FormRow(
                Ph.listChecks,
                stringResource(R.string.mobile_ptPeople),
                Modifier.clickable(enabled = canEdit) { expanded = !expanded },
            ) {
                // The summary shows at most three assigned faces through MemberStack.
                val picked = members.filter { n.assignees.contains(it.userId) }
                if (picked.isNotEmpty()) {
                    MemberStack(picked, 24.dp)
                }
                if (canEdit) {
                    Icon(Ph.caretDown, null, modifier = Modifier.size(16.dp), tint = C.iconTone)
                }
            }
            // The picker lists every member as a WhoChoice on one line that scrolls sideways.
            if (expanded) {
                FormDivider()
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                ) {
                    // The member whose userId equals me comes first. sortedByDescending is stable,
                    // so the others keep their order.
                    members.sortedByDescending { it.userId == me }.forEach { m ->
                        val on = n.assignees.contains(m.userId)
                        // Tapping removes the id from assignees when present and adds it
                        // otherwise, so an id is only added when absent.
                        WhoChoice(
                            m.name ?: m.handle,
                            selected = on,
                            enabled = canEdit,
                            onClick = {
                                change(n.copy(assignees = if (on) n.assignees - m.userId else n.assignees + m.userId))
                            },
                        ) { MemberFace(m, 48.dp) }
                    }
                }
            }
        }
    }
}

// ── upcoming ──────────────────────────────────────────────────────────

@Composable
internal fun SharedUpcoming(
    entries: List<SharedCalendarApi.Upcoming>,
    onOpen: (SharedCalendarApi.Upcoming) -> Unit,
) {
    // Returns early with nothing drawn, not even the header, when there are no entries.
    if (entries.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ph.star, null, modifier = Modifier.size(16.dp), tint = C.iconTone)
        Text(stringResource(R.string.mobile_spUpcoming), color = C.muted, style = Txt.label)
    }
    // The section scrolls within a fixed height when long.
    Column(
        modifier = Modifier
            .heightIn(max = 220.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        entries.forEach { e ->
            val `when` = stringResource(
                when (e.daysUntil) {
                    // Zero and one use fixed strings, and any other count, negatives included,
                    // uses mobile_spInDays. The count is passed to every choice, and a string
                    // without a placeholder ignores it; for example, daysUntil 5 gives the in-days
                    // text with 5.
                    0 -> R.string.mobile_spToday
                    1 -> R.string.mobile_spTomorrow
                    else -> R.string.mobile_spInDays
                },
                e.daysUntil.toString(),
            )
            // Shows the next date as weekday, day and short month in the device locale, or the raw
            // text when it is not an ISO date.
            val date = runCatching {
                LocalDate.parse(e.nextOn).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
            }.getOrDefault(e.nextOn)
            // Entries due today or tomorrow (daysUntil at most 1) get the C.press badge; later
            // ones get the C.raise badge.
            val far = e.daysUntil <= 1
            // Same fixed-false toggleable as SharedPlannerDay, so each tap opens the entry.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radii.md)
                    .background(C.surface)
                    .border(1.dp, C.border, Radii.md)
                    .toggleable(value = false, role = Role.Button, onValueChange = { onOpen(e) })
                    .padding(horizontal = S.sm, vertical = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(plannerIcon(e.category), null, modifier = Modifier.size(20.dp), tint = C.iconTone)
                Column(modifier = Modifier.weight(1f)) {
                    Text(e.title, color = C.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, style = Txt.sm)
                    Text(date, color = C.muted, style = Txt.xs)
                }
                Text(
                    `when`,
                    modifier = Modifier
                        .clip(Radii.round)
                        .background(if (far) C.press else C.raise)
                        .padding(horizontal = S.sm, vertical = 2.dp),
                    color = if (far) C.onPress else C.ink,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
        }
    }
}

/**
 * A selectable tile: a caller-supplied picture over a one-line label. Width is held between 56.dp
 * and 80.dp, so long names are cut short instead of widening the row.
 */
@Composable
internal fun WhoChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    picture: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .widthIn(min = 56.dp, max = 80.dp)
            .clip(Radii.md)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 2.5.dp ring is always drawn, fully transparent when unselected, so selecting does
        // not shift the layout. Padding inside the ring leaves a gap around the picture.
        Box(
            modifier = Modifier
                .height(58.dp)
                .widthIn(min = 58.dp)
                .clip(Radii.round)
                .border(2.5.dp, if (selected) C.press else C.surface.copy(alpha = 0f), Radii.round)
                .padding(5.dp),
            contentAlignment = Alignment.Center,
        ) {
            picture()
            // Drawn after the picture in the same Box, so the check badge sits on top at the
            // bottom-right corner.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(C.press),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ph.check, null, modifier = Modifier.size(12.dp), tint = C.onPress)
                }
            }
        }
        // Selected labels switch to C.ink and bold, and unselected ones stay muted.
        Text(
            label,
            color = if (selected) C.ink else C.muted,
            fontWeight = if (selected) FontWeight.Bold else null,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Txt.xs,
        )
    }
}

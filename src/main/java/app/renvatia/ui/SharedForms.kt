/*
 * The small pieces the shared planner's screens are built from: its text field, the sheet its forms
 * open in, a one-of choice row, the tool bar over a tool's list, a note's card, a space's liveliness
 * ring, role labels, member names, the wish form's fields and the planner's guides.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.ui.kit.AppGuide
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors

/** A text field of the planner's forms; [lines] above 1 lets the text wrap, [error] marks it red. */
@Composable
internal fun SharedField(
    value: String,
    onChange: (String) -> Unit,
    label: String? = null,
    enabled: Boolean = true,
    lines: Int = 1,
    style: TextStyle = Txt.body,
    placeholder: String? = null,
    error: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Unspecified,
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = style,
        label = label?.let { { Text(it, style = Txt.sm) } },
        placeholder = placeholder?.let { { Text(it, color = C.muted, style = Txt.sm) } },
        isError = error,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = lines == 1,
        minLines = lines,
        colors = fieldColors(),
    )
}

/** A field of the wish forms: a [SharedField] with a label. */
@Composable
internal fun OutlinedField(
    value: String?,
    onChange: (String) -> Unit,
    label: String,
    error: Boolean = false,
    enabled: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
) = SharedField(value.orEmpty(), onChange, label, enabled, minLines, placeholder = placeholder, error = error, keyboardType = keyboardType)

/**
 * The sheet a planner form opens in: its title, the fields, and [actions] under them. It is always
 * a sheet of its own, also where the shared calendar draws its tools inline.
 */
@Composable
internal fun SharedCalendarForm(
    title: String,
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    CompositionLocalProvider(LocalToolInline provides false) {
        SheetFrame(title, onDismiss, footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) { actions() }
        }, content = content)
    }
}

/** One of [options] (key to label); the chosen key goes to [onSelect]. */
@Composable
internal fun SharedChoices(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        options.forEach { (key, label) -> Chip(label, key == selected) { onSelect(key) } }
    }
}

/** The row over a tool's list: what it shows on the left, an action on the right. */
@Composable
internal fun ToolBar(leading: @Composable RowScope.() -> Unit, trailing: (@Composable () -> Unit)?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) { leading() }
        trailing?.invoke()
    }
}

/** A shared note in the all-notes list: its title, dates and the start of its text. */
@Composable
internal fun SharedNoteCard(note: SharedCalendarApi.Note, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().chunky(16.dp, onClick = onClick).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(note.title, color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(
            listOfNotNull(plannerDate(note.startsOn), plannerDate(note.endsOn).takeIf { note.endsOn != note.startsOn }, plannerLabel(note.category))
                .joinToString(" · "),
            color = C.muted, style = Txt.xs,
        )
        if (note.body.isNotBlank()) Text(note.body, color = C.ink, style = Txt.sm, maxLines = 2)
    }
}

/** How lively a space is ([strength], 0 to 1), as a small ring. */
@Composable
internal fun StrengthProgress(strength: Float) {
    CircularProgressIndicator(
        progress = { strength.coerceIn(0f, 1f) },
        modifier = Modifier.size(28.dp),
        color = C.accent,
        trackColor = C.raise,
        strokeWidth = 4.dp,
    )
}

/** The label of a member's role in a space; any other role reads as viewer. */
internal fun roleRes(role: String?): Int = when (role) {
    "owner" -> R.string.mobile_csOwner
    "editor" -> R.string.mobile_csEditor
    else -> R.string.mobile_csViewer
}

/** A member's name (or handle) by user id; [former] for someone no longer in the space. */
internal fun memberName(members: List<SharedCalendarApi.Member>, former: String, id: String?): String =
    members.firstOrNull { it.userId == id }?.let { it.name ?: it.handle } ?: former

@JvmName("memberNameOf")
internal fun List<SharedCalendarApi.Member>.memberName(former: String, id: String?): String = memberName(this, former, id)

/** One change of a money entry: what it was then, and who changed it when. */
internal fun historySummary(h: SharedFinanceApi.History, members: List<SharedCalendarApi.Member>, former: String): String =
    "v${h.version} · ${h.title} · ${sharedMoney(h.amountMinor)} · ${plannerDate(h.date)}\n" +
        "${memberName(members, former, h.changedBy)} · ${plannerAgo(h.changedAt)}"

/** A stored bill as an editable draft; claims on it lock its amounts. */
internal fun editBill(bill: SharedFinanceApi.Bill, claims: List<SharedFinanceApi.Claim>) = FinanceDraft(
    id = bill.id,
    title = bill.title,
    date = bill.date,
    note = bill.note,
    category = bill.category ?: "",
    members = bill.members,
    items = bill.items.map {
        FinanceLineDraft(label = it.label, amount = java.math.BigDecimal.valueOf(it.amountMinor, 2).toPlainString(), memberIds = it.memberIds)
    },
    version = bill.version,
    promptpay = bill.promptpay,
    locked = claims.any { it.billId == bill.id && it.status in listOf("pending", "confirmed") },
    receiptPreview = bill.receiptUrl,
    receiptFileId = bill.receiptFileId,
    receiptBase = bill.receiptFileId,
)

/** A form's unsaved input, kept while the app runs: reopening the same wish brings it back. */
private val formDrafts = mutableStateMapOf<String, SharedCalendarApi.Wish>()

@Composable
internal fun CalendarFormDrafts(
    w: SharedCalendarApi.Wish,
    change: (SharedCalendarApi.Wish) -> Unit,
    content: @Composable (SharedCalendarApi.Wish) -> Unit,
) {
    LaunchedEffect(w.id) { formDrafts[w.id]?.takeIf { it != w && it.version == w.version }?.let(change) }
    LaunchedEffect(w) { formDrafts[w.id] = w }
    content(w)
}

/** The place of a wish: its name, and its coordinates typed as "lat, lng". */
@Composable
internal fun LocationFields(
    placeText: String,
    lat: Double?,
    lng: Double?,
    enabled: Boolean,
    setPlaceText: (String) -> Unit,
    setCoords: (Double?, Double?) -> Unit,
    note: String,
    setNote: (String) -> Unit,
) {
    OutlinedField(placeText, { setPlaceText(it.take(200)) }, stringResource(R.string.mobile_spLocation), enabled = enabled)
    var coords by remember { mutableStateOf(if (lat != null && lng != null) "$lat, $lng" else "") }
    val parsed = coords.split(',').map { it.trim().toDoubleOrNull() }
    val ok = coords.isBlank() || parsed.size == 2 && parsed[0]?.let { it in -90.0..90.0 } == true && parsed[1]?.let { it in -180.0..180.0 } == true
    OutlinedField(coords, {
        coords = it
        val p = it.split(',').map { v -> v.trim().toDoubleOrNull() }
        if (it.isBlank()) setCoords(null, null) else if (p.size == 2 && p[0]?.let { a -> a in -90.0..90.0 } == true && p[1]?.let { b -> b in -180.0..180.0 } == true) setCoords(p[0], p[1])
    }, stringResource(R.string.mobile_spMapUrl), error = !ok, enabled = enabled, placeholder = "13.7563, 100.5018")
    if (note.isNotEmpty()) OutlinedField(note, setNote, stringResource(R.string.mobile_csBody), enabled = enabled)
}

/** The guide of a planner tool, its texts named mobile_guide<section>Intro, S1 to S4 and Tip. */
@Composable
internal fun plannerGuide(section: String, title: String): AppGuide {
    val context = LocalContext.current
    fun word(part: String) = context.getString(context.resources.getIdentifier("mobile_guide$section$part", "string", context.packageName))
    return AppGuide(title, word("Intro"), (1..4).map { word("S$it") }, word("Tip"), R.drawable.game_shared_tasks)
}

/** Kinds of a search hit's row. */
object SharedPlannerOps {
    object Type {
        const val FOLDER = "folder"
    }
}

/** Text colours of the search results' secondary lines. */
internal val MutedText: Color @Composable get() = C.muted
internal val SecondaryText: Color @Composable get() = C.ink

/** A dated row of the overview: its mark, title and when; [trailing] text at its end. */
@Composable
internal fun EntryRow(
    key: String,
    mark: app.renvatia.core.kernel.ReminderMark,
    title: String,
    sub: String?,
    trailing: String?,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().testTag(key).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (mark == app.renvatia.core.kernel.ReminderMark.Task) Ph.calendarDots else Ph.star,
            null, Modifier.size(18.dp), tint = C.iconTone,
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, style = Txt.sm, maxLines = 1)
            if (sub != null) Text(sub, color = C.muted, style = Txt.xs, maxLines = 1)
        }
        if (trailing != null) Text(trailing, color = C.muted, style = Txt.xs)
    }
}

/** When a yyyy-MM-dd day is, from today: today, tomorrow, in n days, or the date. */
@Composable
internal fun relLabel(on: String): String {
    val days = runCatching { java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.parse(on.take(10))) }
        .getOrNull() ?: return on
    return when {
        days == 0L -> stringResource(R.string.mobile_spToday)
        days == 1L -> stringResource(R.string.mobile_spTomorrow)
        days > 1L -> stringResource(R.string.mobile_spInDays, days.toString())
        else -> plannerDate(on)
    }
}

/** The tools of an open space, as a strip of tabs; [onChoose] gets the chosen tool's key. */
@Composable
internal fun SharedPlannerToolTabs(tool: String, onChoose: (String) -> Unit) {
    val tools = listOf(
        "note" to stringResource(R.string.tools_notes),
        "summary" to stringResource(R.string.mobile_phSummary),
        "timeline" to stringResource(R.string.mobile_plTimeline),
        "activity" to stringResource(R.string.mobile_phActivity),
        "trip" to stringResource(R.string.mobile_phTrips),
        "saving" to stringResource(R.string.mobile_sgTitle),
        "wish" to stringResource(R.string.mobile_swTitle),
        "task" to stringResource(R.string.mobile_ptTasks),
        "list" to stringResource(R.string.mobile_swList),
        "money" to stringResource(R.string.mobile_calCatMoney),
        "bill" to stringResource(R.string.tools_bills),
    )
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = S.xs)) {
        SharedPlannerToolTabsContent(tools.firstOrNull { it.first == tool }?.first ?: "note", tools, onChoose)(this)
    }
}

/** The picture of the "everyone" choice: the members' faces. */
@Composable
internal fun allMembersLabel(members: List<SharedCalendarApi.Member>) = MemberStack(members, 28.dp)

/** The picture of one member's choice: their face. */
@Composable
internal fun memberLabel(member: SharedCalendarApi.Member) = MemberFace(member, 48.dp)

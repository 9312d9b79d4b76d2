/*
 * Renders the home screen's day stream and its share cards. WeekGroups buckets days by their
 * Monday, sums each week's spend, distance and photo count into a header, and lays the days out
 * either as a plain column or as a two-per-row timeline hanging off a drawn centre line. Each day
 * goes through DayRow to HomeDayWidget. DayLines, PhotoStrip and MemoriesCard render entries
 * inside a day, and the share rows and cards turn HomeApi inbox and given records into rows with a
 * status pill. amount, km and whenOf format the figures and timestamps shown throughout.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.SmallButton
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Lists a day's entries, capped at limit until the user expands them; a toggle line appears only
 * when there are more lines than the limit.
 */
@Composable
internal fun DayLines(lines: List<HomeApi.Entry>, limit: Int, onOpen: (HomeApi.Entry) -> Unit, onOpenDay: () -> Unit) {
    // Keyed on lines, so a new list collapses back to the limit instead of keeping the previous
    // list's expanded state.
    var expanded by remember(lines) { mutableStateOf(false) }
    // With 5 lines and limit 3, collapsed shows 3 rows and the toggle offers the 2 hidden ones;
    // expanded shows all 5 and the toggle closes them.
    lines.take(if (expanded) lines.size else limit).forEach { e ->
        val open = e.songUrl != null || e.kind == "life" || e.thumbUrl != null || e.mediaUrl != null
        // Entries that carry a song, media, a thumbnail or the "life" kind open themselves; any
        // other entry falls through to opening the whole day.
        Row(
            Modifier.fillMaxWidth().clickable { if (open) onOpen(e) else onOpenDay() },
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A thumbnail wins over the icon; without one, the icon comes from sharedKind when
            // set, otherwise from kind.
            if (e.thumbUrl != null)
                Thumb(e.thumbUrl, Modifier.size(24.dp).clip(Radii.sm))
            else
                MonoIcon(Mono.of(e.sharedKind ?: e.kind), size = 14.dp, tint = C.iconTone)
            // Title falls back to body, then to the kind's label, so the row is never blank.
            Column(Modifier.weight(1f)) {
                Text(
                    e.title ?: e.body ?: kindLabel(e.kind), color = C.ink, style = Txt.sm,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The "shared by" line appears only for entries that carry a sharer.
                e.sharedBy?.let { by -> Text(stringResource(R.string.shares_sharedBy, by), color = C.muted, style = Txt.xs, maxLines = 1) }
            }
            // Only entries with a song URL get the play control.
            if (e.songUrl != null) SongButton(e)
        }
    }
    // The hidden count is computed from limit, not from what is currently shown, so it stays the
    // same while expanded.
    if (lines.size > limit) Text(
        if (expanded) stringResource(R.string.common_close)
        else stringResource(R.string.mobile_hmMoreItems, (lines.size - limit).toString()),
        color = C.blueText, style = Txt.xs,
        modifier = Modifier.clickable { expanded = !expanded }.padding(vertical = S.xs),
    )
}

/**
 * Wraps HomeDayWidget for one day of a week group, passing the day with its date string rewritten
 * from the parsed LocalDate.
 */
@Composable
private fun DayRow(
    date: LocalDate,
    day: HomeApi.Day,
    onOpen: (HomeApi.Entry) -> Unit,
    onOpenDay: () -> Unit,
    onTally: (String) -> Unit,
    onAdd: () -> Unit,
) {
    HomeDayWidget(
        day.copy(date = date.toString()),
        onOpen = onOpen,
        onOpenDay = onOpenDay,
        onTally = onTally,
        onPhotos = onAdd,
    )
}

/**
 * Places days in pairs around a vertical centre line, the first to the left and the second to the
 * right and lower, and draws a branch and dot for each.
 */
@Composable
private fun DayTimeline(
    list: List<Pair<LocalDate, HomeApi.Day>>,
    content: @Composable (LocalDate, HomeApi.Day) -> Unit,
) {
    // Colours are read here, in composition, because the drawBehind lambda cannot read composition
    // locals.
    val line = C.border
    val dot = C.accent
    Column(Modifier.fillMaxWidth()) {
        // An odd count leaves a final chunk of one day, which gets only the left branch and dot.
        list.chunked(2).forEach { pair ->
            Layout(
                content = {
                    pair.forEach { (date, day) -> key(day.date) { Box { content(date, day) } } }
                },
                modifier = Modifier.fillMaxWidth().drawBehind {
                    // Branches start at the horizontal centre, the same x that WeekGroups uses for
                    // its full-height line, so they join it.
                    val x = size.width / 2f
                    // The first branch sits at a fixed 24dp from the top of the pair, level with
                    // the top of the left day.
                    val cy = 24.dp.toPx()
                    val inset = S.lg.toPx()
                    val w = 2.dp.toPx()
                    // Branch from the centre line to each day, with a dot where it meets.
                    drawLine(line, Offset(x, cy), Offset(x - inset, cy), strokeWidth = w)
                    // Dot radius 5dp on top of the branch end at the centre line.
                    drawCircle(dot, radius = 5.dp.toPx(), center = Offset(x, cy))
                    // The second branch is shifted down by S.xxxl, the same amount the layout
                    // below drops the right day, so the two stay aligned.
                    if (pair.size > 1) {
                        val cy2 = cy + S.xxxl.toPx()
                        drawLine(line, Offset(x, cy2), Offset(x + inset, cy2), strokeWidth = w)
                        drawCircle(dot, radius = 5.dp.toPx(), center = Offset(x, cy2))
                    }
                },
            ) { measurables, constraints ->
                // First day left of the centre line, second day right of it and lower down.
                val half = constraints.maxWidth / 2
                // Each day is kept S.lg away from the centre line on its side.
                val gap = S.lg.roundToPx()
                // Children get at most half the width minus the gap; at 400px wide with a 16px gap
                // each day is limited to 184px, and narrow widths clamp to 0 rather than going
                // negative.
                val child = constraints.copy(minWidth = 0, maxWidth = (half - gap).coerceAtLeast(0), minHeight = 0)
                // The same constraints measure both days, so each pair splits the width evenly
                // whatever their content.
                val placeables = measurables.map { it.measure(child) }
                // Vertical offset of the right-hand day, in pixels.
                val drop = S.xxxl.roundToPx()
                // The row is as tall as the taller of the left day and the dropped right day; a
                // left day of 100px and a right day of 80px with a 48px drop give 128px.
                val height = placeables.mapIndexed { i, p -> p.height + if (i == 1) drop else 0 }.maxOrNull() ?: 0
                // Width is the full maximum, so the centre line lands at half.
                layout(constraints.maxWidth, height) {
                    // The left day is right-aligned against half minus gap; the right day starts
                    // at half plus gap.
                    placeables.forEachIndexed { i, p ->
                        if (i == 0) p.place(half - gap - p.width, 0) else p.place(half + gap, drop)
                    }
                }
            }
        }
    }
}

/**
 * Shows memories newest first in a bordered card, handing the whole sorted list to onOpen
 * alongside the tapped entry.
 */
@Composable
internal fun MemoriesCard(items: List<HomeApi.Entry>, limit: Int = 1, height: Dp = 64.dp, onOpen: (HomeApi.Entry, List<HomeApi.Entry>) -> Unit) {
    // Sorting happens once here, so the strip and the list passed to onOpen share the same order.
    val sorted = items.sortedByDescending { it.at }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radii.lg)
            .background(C.surface)
            .border(1.dp, C.border, Radii.lg)
            .padding(vertical = S.sm)
    ) {
        // limit and height pass straight through to the strip.
        OnThisDayStrip(sorted, { onOpen(it, sorted) }, limit, height)
    }
}

/**
 * Shows media thumbnails in one row; when they do not all fit, the last slot becomes a "+n" tile
 * that calls onMore.
 */
@Composable
internal fun PhotoStrip(media: List<HomeApi.Entry>, side: Dp, onOpen: (HomeApi.Entry) -> Unit, onMore: () -> Unit = {}, moreTag: String = "home-photos-more") {
    // No media draws nothing at all, not even the empty row.
    if (media.isEmpty()) return
    // BoxWithConstraints provides the available width used to count slots.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // As many thumbnails as fit the width; the last slot opens the rest.
        val gap = S.xs
        // Slots are (width + gap) / (side + gap) rounded down, since n tiles need n sides and n −
        // 1 gaps; 300dp width with 64dp tiles and 4dp gaps gives 304 / 68 = 4.47, so 4 slots, and
        // never fewer than 1.
        val fit = ((maxWidth + gap) / (side + gap)).toInt().coerceAtLeast(1)
        // With 4 slots and 6 items, 3 thumbnails show and the fourth slot reads "+3"; with exactly
        // 4 items all show and no tile is added.
        val shown = if (media.size > fit) media.take(fit - 1) else media
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            shown.forEach { m ->
                Thumb(m.thumbUrl ?: m.mediaUrl, Modifier.size(side).clip(Radii.sm).clickable { onOpen(m) })
            }
            // The tile appears only when something was held back; with a single slot and several
            // items the row is just the tile.
            if (media.size > shown.size) Box(
                Modifier.size(side).clip(Radii.sm).background(C.raise).testTag(moreTag).clickable { onMore() },
                contentAlignment = Alignment.Center,
            ) {
                // Counts every item not shown as a thumbnail.
                Text("+${media.size - shown.size}", color = C.ink, style = Txt.sm)
            }
        }
    }
}

/**
 * Draws a share's cover in a box of the given width, choosing the frame from the URL.
 */
@Composable
private fun ShareCover(url: String?, size: Dp) {
    // URLs under the movie art path get a portrait poster frame; anything else, including null,
    // gets a square.
    val art = url != null && "/api/movies/art/" in url
    Box(Modifier.width(size), contentAlignment = Alignment.Center) {
        // The poster frame is 0.72 by 1.08 of size, 60 by 91 dp at 84dp, centred in the full-width
        // box.
        if (art) Thumb(url, Modifier.width(size * 0.72f).height(size * 1.08f).clip(Radii.sm))
        else Thumb(url, Modifier.size(size).clip(Radii.md))
    }
}

/**
 * Card for an incoming share offer, with its details, an optional quoted message and Accept and
 * Decline buttons.
 */
@Composable
internal fun ShareOfferCard(item: HomeApi.Inbox, onAccept: () -> Unit, onDecline: () -> Unit) {
    // The test tag carries the offer id so each offer can be found on its own.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radii.lg)
            .background(C.surface)
            .border(1.5.dp, C.yellowText.copy(alpha = 0.6f), Radii.lg)
            .padding(S.md)
            .testTag("share-offer-" + item.id),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.Top) {
            // The cover falls back to the sender's avatar when the share has no thumbnail.
            ShareCover(item.thumbUrl ?: item.fromAvatarUrl, 84.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    item.title ?: shareTypeLabel(item.targetType, item.mediaKind), color = C.ink, style = Txt.body,
                    fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    MonoIcon(Mono.of(item.targetType), size = 13.dp, tint = C.iconTone)
                    Text(shareTypeLabel(item.targetType, item.mediaKind), color = C.muted, style = Txt.xs)
                }
                // The sender reads "Name (@handle)" when a name is set, otherwise just "@handle".
                Text(
                    stringResource(R.string.shares_from) + " " + (item.fromName?.let { "$it (@${item.fromHandle})" } ?: "@${item.fromHandle}"),
                    color = C.ink, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(whenOf(item.createdAt), color = C.muted, style = Txt.xs)
            }
        }
        // A message made only of whitespace is treated as absent and no quote box is drawn.
        item.message?.takeIf { it.isNotBlank() }?.let { m ->
            Text(
                "“$m”", color = C.ink, style = Txt.sm,
                modifier = Modifier.fillMaxWidth().clip(Radii.md).background(C.raise).padding(S.sm),
            )
        }
        // Both buttons take equal weight, so each fills half the row.
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            SmallButton(
                stringResource(R.string.shares_accept), onAccept,
                modifier = Modifier.weight(1f).testTag("share-accept"),
                selected = true, icon = Ink.check
            )
            SmallButton(
                stringResource(R.string.shares_decline), onDecline,
                modifier = Modifier.weight(1f), icon = Ink.close
            )
        }
    }
}

/** Compact coloured pill for a share status. */
@Composable
internal fun SharePill(status: String) {
    // "taken_back" and "revoked" share one label; an unknown status is shown as its raw text in
    // the muted colour.
    val (label, color) = when (status) {
        "accepted" -> stringResource(R.string.mobile_shStatusAccepted) to C.green
        "pending" -> stringResource(R.string.mobile_shStatusPending) to C.yellowText
        "declined" -> stringResource(R.string.mobile_shStatusDeclined) to C.muted
        "taken_back", "revoked" -> stringResource(R.string.mobile_shStatusRevoked) to C.muted
        else -> status to C.muted
    }
    // The pill's background is its text colour at 12% alpha, so each status tints its own pill.
    Text(
        label,
        color = color,
        style = Txt.xs,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .clip(Radii.round)
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = S.sm, vertical = 2.dp),
    )
}

/** One row of a received share: cover, title, sender, time and status. */
@Composable
internal fun ShareReceivedRow(item: HomeApi.Inbox, onOpen: (HomeApi.Inbox) -> Unit, onBlock: (() -> Unit)?) {
    // Only accepted shares can be opened; the row's click is disabled for every other status.
    val accepted = item.status == "accepted"
    // The click is applied before padding, so the padded area is part of the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = accepted) { onOpen(item) }.padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same avatar fallback as the offer card, at the smaller row size.
        ShareCover(item.thumbUrl ?: item.fromAvatarUrl, 56.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                item.title ?: shareTypeLabel(item.targetType, item.mediaKind),
                color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MonoIcon(Mono.of(item.targetType), size = 12.dp, tint = C.iconTone)
                Text(
                    "${shareTypeLabel(item.targetType, item.mediaKind)} · ${item.fromName ?: "@${item.fromHandle}"}",
                    color = C.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            Text(whenOf(item.createdAt), color = C.muted, style = Txt.xs)
        }
        // The right column always shows the status pill; below it goes the block link when onBlock
        // is given, otherwise an open hint for accepted shares.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(S.xs)) {
            SharePill(item.status)
            // The block link takes precedence, so an accepted row with onBlock shows no open hint.
            if (onBlock != null) Text(
                stringResource(R.string.mobile_hmBlock), color = C.redText,
                style = Txt.xs, modifier = Modifier.clickable { onBlock() }.padding(2.dp)
            )
            else if (accepted) Text(
                stringResource(R.string.mobile_shOpen) + " ›",
                color = C.blueText, style = Txt.xs
            )
        }
    }
}

/** One row of a sent share: recipient, when it was sent, when they replied, and
 *  optional play/stop and withdraw controls. */
@Composable
internal fun ShareSentRow(
    g: HomeApi.Given,
    playing: Boolean,
    onPlay: (() -> Unit)?,
    onWithdraw: (() -> Unit)?,
    onStop: (() -> Unit)?,
    onResend: (() -> Unit)? = null,
) {
    // The row is tappable only when onPlay is given; otherwise no clickable is added.
    Row(
        Modifier.fillMaxWidth().then(if (onPlay != null) Modifier.clickable { onPlay() } else Modifier)
            .padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sent shares use previewUrl with no avatar fallback, so a null URL goes to ShareCover as
        // is.
        ShareCover(g.previewUrl, 56.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                g.title ?: shareTypeLabel(g.targetType),
                color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MonoIcon(Mono.of(g.targetType), size = 12.dp, tint = C.iconTone)
                Text(
                    "${shareTypeLabel(g.targetType)} · " + stringResource(R.string.mobile_shTo) + " " + (g.toName ?: "@${g.toHandle}"),
                    color = C.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            Text(whenOf(g.createdAt), color = C.muted, style = Txt.xs, maxLines = 1)
            // The reply time line appears only after the recipient has responded.
            g.respondedAt?.let {
                Text(
                    stringResource(R.string.mobile_shReplied, whenOf(it)),
                    color = C.muted, style = Txt.xs, maxLines = 1
                )
            }
        }
        // Controls appear independently: the stop button when onStop is given and the withdraw
        // button when onWithdraw is given, and either, both or neither may show.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(S.xs)) {
            SharePill(g.status)
            // The label is picked from playing, while the click always calls onStop.
            if (onStop != null) SmallButton(
                stringResource(if (playing) R.string.mobile_hmPlay else R.string.mobile_hmStop),
                onStop
            )
            // Withdraw is styled as a danger action.
            if (onWithdraw != null) SmallButton(
                stringResource(R.string.mobile_shWithdraw), onWithdraw, danger = true
            )
            // A declined share can be offered to the same person again.
            if (onResend != null) SmallButton(stringResource(R.string.recovery_resend), onResend)
        }
    }
}

/**
 * Maps a share target type to a label; "file" and "files" show the photos label when kind is
 * "image", and unmatched types fall back to kindLabel.
 */
@Composable
internal fun shareTypeLabel(type: String, kind: String? = null): String = when (type) {
    "movie" -> stringResource(R.string.play_movie)
    "series" -> stringResource(R.string.play_series)
    "gps" -> "GPS · " + stringResource(R.string.place_title)
    "anime" -> stringResource(R.string.play_anime)
    "file", "files" -> stringResource(if (kind == "image") R.string.nav_photos else R.string.nav_files)
    else -> kindLabel(type)
}

/**
 * Thin entry point for today's day card that keeps the day widget's defaults for content and add.
 */
@Composable
internal fun TodayCard(
    day: HomeApi.Day,
    onOpen: (HomeApi.Entry) -> Unit,
    onOpenDay: () -> Unit,
    onTally: (String) -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
    highlighted: Boolean = false,
    onAdd: () -> Unit = onOpenDay,
) {
    // The widget's highlighted flag is always set here; the caller's highlighted value is passed
    // on as selected.
    HomeDayWidget(
        day,
        isToday = true,
        onOpen = onOpen,
        onOpenDay = onOpenDay,
        onTally = onTally,
        onPhotos = onAdd,
        content = content,
    )
}

/**
 * Groups days into Monday-started weeks, each with a header giving the week's label and totals,
 * followed by its days.
 */
@Composable
internal fun WeekGroups(
    days: List<HomeApi.Day>,
    today: LocalDate,
    day: HomeApi.Day?,
    onOpen: (HomeApi.Entry, List<HomeApi.Entry>) -> Unit,
    onOpenDay: (String) -> Unit,
    onTally: (String, String) -> Unit,
    showTimeline: Boolean = false,
    onAdd: (String) -> Unit = onOpenDay,
) {
    // previousOrSame keeps a Monday as it is and moves any later weekday back to its Monday, so a
    // Sunday goes back six days.
    val weekOf = { d: LocalDate -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }
    val thisMonday = weekOf(today)
    // LinkedHashMap keeps weeks in the order their first day appears in days, so the input's order
    // decides the week order.
    val grouped = LinkedHashMap<LocalDate, MutableList<Pair<LocalDate, HomeApi.Day>>>()
    days.forEach { dd ->
        val date = runCatching { LocalDate.parse(dd.date) }.getOrNull() ?: return@forEach
        grouped.getOrPut(weekOf(date)) { mutableListOf() }.add(date to dd)
    }
    // Formats follow the device locale; only the range's end date carries the year.
    val fmt = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
    val fmtY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
    // Read in composition for use inside drawBehind.
    val line = C.border
    Column(
        Modifier.fillMaxWidth().then(
            if (showTimeline) Modifier.drawBehind {
                // Centre line the timeline days branch from.
                drawLine(
                    line, Offset(size.width / 2f, 0f), Offset(size.width / 2f, size.height),
                    strokeWidth = 2.dp.toPx()
                )
            } else Modifier
        )
    ) {
        // Totals are built per week from DayFigures, so the header matches what the day widgets
        // are given.
        grouped.forEach { (monday, list) ->
            // The totals add the current day's figures to this week's group.
            val all = list.map { DayFigures(it.second) }.toMutableList()
            // The current day counts only toward the week containing today; other weeks total
            // their own days.
            if (day != null && monday == thisMonday) all.add(DayFigures(day))
            val spent = all.sumOf { it.spent }
            val dist = all.sumOf { it.km }
            val photos = all.sumOf { it.media.size }
            // Weeks other than this one and the one before show a Monday-to-Sunday range built
            // from the Monday plus six days.
            val label = when (monday) {
                thisMonday -> stringResource(R.string.mobile_hmThisWeek)
                thisMonday.minusWeeks(1) -> stringResource(R.string.mobile_hmLastWeek)
                else -> "${monday.format(fmt)} – ${monday.plusDays(6).format(fmtY)}"
            }
            // Zero figures are dropped, so a week with nothing spent, no distance and no photos
            // gets an empty summary.
            val summary = listOfNotNull(
                // The baht sign before amount's text: 1234.0 gives ฿1,234 and 12.5 gives ฿12.50.
                ("฿" + amount(spent)).takeIf { spent > 0 },
                km(dist).takeIf { dist > 0 },
                stringResource(R.string.mobile_hmPhotos, photos.toString()).takeIf { photos > 0 },
            ).joinToString(" · ")
            // The timeline header is a centred pill that hides an empty summary; the plain header
            // is a row that always draws the summary text.
            if (showTimeline) {
                Box(Modifier.fillMaxWidth().padding(vertical = S.sm), contentAlignment = Alignment.Center) {
                    Column(
                        Modifier
                            .clip(Radii.round)
                            .background(C.surface)
                            .border(1.dp, C.border, Radii.round)
                            .padding(horizontal = S.md, vertical = S.xs),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(label, color = C.ink, style = Txt.sm, fontWeight = FontWeight.Bold)
                        if (summary.isNotEmpty()) Text(summary, color = C.muted, style = Txt.xs, maxLines = 1)
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(start = S.xs, top = S.md, end = S.xs, bottom = S.xs),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(label, Modifier.weight(1f), color = C.ink, style = Txt.sm, fontWeight = FontWeight.Bold)
                    Text(summary, color = C.muted, style = Txt.xs, maxLines = 1)
                }
            }
            // Both layouts wire each day's callbacks to that day's date, and opening an entry also
            // passes that day's entries.
            if (showTimeline) {
                // Two days per row along the centre line.
                DayTimeline(list) { date, d ->
                    DayRow(
                        date = date,
                        day = d,
                        onOpen = { e -> onOpen(e, d.entries) },
                        onOpenDay = { onOpenDay(d.date) },
                        onTally = { k -> onTally(d.date, k) },
                        onAdd = { onAdd(d.date) },
                    )
                }
            } else {
                // Plain layout stacks the days with S.sm between them.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                    list.forEach { (date, d) ->
                        DayRow(
                            date = date,
                            day = d,
                            onOpen = { e -> onOpen(e, d.entries) },
                            onOpenDay = { onOpenDay(d.date) },
                            onTally = { k -> onTally(d.date, k) },
                            onAdd = { onAdd(d.date) },
                        )
                    }
                }
            }
        }
    }
}

// Whole amounts drop the decimals.
private fun amount(d: Double): String = String.format(if (d % 1.0 == 0.0) "%,.0f" else "%,.2f", d)
/**
 * Distances of 100 or more are whole and grouped, so 150.6 gives 151 km, while shorter ones keep
 * one decimal, so 12.34 gives 12.3 km.
 */
private fun km(d: Double): String = String.format(if (d >= 100) "%,.0f" else "%.1f", d) + " km"

/**
 * Builds the day's summary sentences in a fixed order: spend, travel, tallies in their given
 * order, then photos.
 */
@Composable
internal fun stats(day: HomeApi.Day, f: DayFigures, showPhotos: Boolean): List<Stat> = buildList {
    // A day with counted expenses shows the spend sentence even when the total is zero.
    if (f.spentCount > 0 || f.spent > 0) add(Stat("expense", stringResource(R.string.mobile_hmSentenceSpent, amount(f.spent))))
    if (f.km > 0) add(Stat("gps", stringResource(R.string.mobile_hmSentenceTravel, km(f.km))))
    // Only these five tally kinds produce a sentence; any other kind is ignored.
    day.tallies.forEach { t ->
        when (t.kind) {
            "gym" -> add(Stat(t.kind, stringResource(R.string.mobile_hmSentenceGym, t.count.toString())))
            "debt" -> add(Stat(t.kind, stringResource(R.string.mobile_hmSentenceBills, amount(t.amount?.toDoubleOrNull() ?: 0.0))))
            "files" -> add(Stat(t.kind, stringResource(R.string.mobile_hmSentenceFiles, t.count.toString())))
            "music" -> add(Stat(t.kind, stringResource(R.string.mobile_hmSentenceMusic, t.count.toString())))
            "checklist" -> add(Stat(t.kind, stringResource(R.string.mobile_hmSentenceChecklist, t.count.toString())))
        }
    }
    // Photos are listed only when the caller asks and the day has media.
    if (showPhotos && f.media.isNotEmpty()) add(Stat("photos", stringResource(R.string.mobile_hmPhotos, f.media.size.toString())))
}

/**
 * Turns an ISO instant string into "d MMM yyyy · HH:mm" in the user's zone, returning an empty
 * string for null or blank input.
 */
@Composable
internal fun whenOf(s: String?): String {
    // Returning early keeps the fallback below from ever turning blank input into text.
    if (s.isNullOrBlank()) return ""
    // Shown in the zone RenvaTiaAuth reports; unparsable input falls back to its first 16 characters.
    val zone = RenvaTiaAuth.timeZoneId(LocalContext.current)
    // An unknown zone id makes ZoneId.of throw, which also takes the 16-character fallback.
    return runCatching {
        java.time.Instant.parse(s).atZone(java.time.ZoneId.of(zone))
            .format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", Locale.getDefault()))
    }.getOrDefault(s.take(16))
}

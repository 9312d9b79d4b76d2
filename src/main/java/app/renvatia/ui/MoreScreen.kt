/*
 * Builds the More screen: an account strip showing avatar, handle, plan and storage usage,
 * followed by category shelves of app tiles, each of which opens a destination through FeatureNav.
 * MoreScreen builds MoreApp records into Shelf groups. When a workspace presentation is provided
 * it hands them to Board as WorkspaceCards; otherwise it lays them out as a scrolling column of
 * Strip sections. Each shelf's index in the list is passed down as the group, so MoreAppMark can
 * pick that section's accent. The game tile swaps the whole screen for GameWebScreen until it is
 * closed.
 */
package app.renvatia.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.ui.kit.CountBadge
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.coachTarget
import app.renvatia.ui.kit.Screen
import java.util.Locale

// The badge is a thunk, so the count is read when the tile composes.
class MoreApp(@StringRes val label: Int, @DrawableRes val mark: Int, val open: () -> Unit) {
    /**
     * Defaults to zero; only the chat tile replaces it. AppTile invokes it during composition, so
     * the state it reads is read by the tile.
     */
    var badge: () -> Int = { 0 }
}

/**
 * The shelf's position in MoreScreen's shelves list, not anything stored here, becomes the accent
 * group for its tiles.
 */
class Shelf(@StringRes val title: Int, val apps: List<MoreApp>)

@Composable
private fun AccountStrip(onOpen: () -> Unit) {
    val context = LocalContext.current
    /**
     * The `?: return` sits outside remember, so with no account the strip draws nothing at all,
     * not even Strip's top spacer. The lookup has no keys, so it runs once while the strip stays
     * in composition.
     */
    val account = remember { RenvaTiaAuth.account(context) } ?: return
    /**
     * Remembered the same way; null selects the letter avatar below.
     */
    val portrait = remember { RenvaTiaAuth.avatarUrl(context) }

    // Usage is fetched separately; a failure leaves it out of the strip.
    var usage by remember { mutableStateOf<SettingsApi.Usage?>(null) }
    /**
     * Runs once when the strip enters composition. Any thrown failure becomes null, which keeps
     * the usage bar hidden while the rest of the strip still shows.
     */
    LaunchedEffect(Unit) { usage = runCatching { SettingsApi.usage(context) }.getOrNull() }

    /**
     * A null title gives a small spacer instead of a header and no extra vertical padding inside
     * the section.
     */
    Strip(title = null) {
        Row(
            Modifier.fillMaxWidth().pressable(onClick = onOpen).padding(horizontal = S.lg, vertical = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar: the uploaded picture, else the first letter of the label.
            Box(Modifier.size(52.dp).coachTarget("avatar").clip(CircleShape).background(C.blue), contentAlignment = Alignment.Center) {
                if (portrait != null) {
                    RemoteThumb(portrait, Modifier.fillMaxSize())
                } else {
                    // An empty label gives an empty initial, leaving a plain blue circle.
                    val initial = account.label.take(1).uppercase(Locale.ROOT)
                    Text(initial, color = C.onBlue, fontWeight = FontWeight.Bold, style = Txt.h3)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(account.label, color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.h3, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Blank parts are dropped, and so is a bare "@" from an empty handle. Handle
                // "user1" with plan "" gives "@user1", while handle "" with plan "Pro" gives just
                // "Pro".
                val line = listOf("@${account.handle}", account.plan).filter { it.isNotBlank() && it != "@" }.joinToString(" · ")
                Text(line, color = C.muted, style = Txt.xs, maxLines = 1)
                usage?.let { u ->
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f).height(5.dp).background(C.border)) {
                            // Example: used 3 GiB of a 10 GiB quota gives 0.3. A zero quota gives
                            // 0, and usage above quota is clamped to 1.
                            val fraction = if (u.quota > 0) (u.used.toFloat() / u.quota).coerceIn(0f, 1f) else 0f
                            // A 2% floor keeps a visible sliver of fill even at zero usage.
                            Box(Modifier.fillMaxWidth(fraction.coerceAtLeast(0.02f)).height(5.dp).background(C.blue))
                        }
                        // Both numbers go through size below, so they use the same unit rules.
                        Text("${size(u.used)} / ${size(u.quota)}", color = C.muted, style = Txt.xs, maxLines = 1)
                    }
                }
            }
            Icon(Ink.chevronRight, contentDescription = null, tint = C.muted, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
private fun Strip(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        if (title != null) {
            Text(
                title.uppercase(Locale.ROOT),
                modifier = Modifier.padding(start = S.lg, top = S.md, bottom = S.xs),
                color = C.muted,
                style = Txt.label
            )
        } else {
            Spacer(Modifier.height(S.sm))
        }
        // Read once during composition and captured by the draw lambda, which draws the top and
        // bottom hairlines.
        val border = C.border
        Column(
            Modifier.fillMaxWidth().background(C.surface).drawBehind {
                // top + bottom hairlines
                drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
                drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
            }
                .padding(vertical = if (title != null) S.xs else 0.dp)
        ) {
            content()
        }
    }
}

@Composable
fun AppTile(app: MoreApp, modifier: Modifier, group: Int) {
    Column(
        modifier.pressable(onClick = app.open).padding(horizontal = 2.dp, vertical = S.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The badge thunk is evaluated here on each composition of the tile.
        MoreAppMark(app.mark, app.badge(), group)
        // A fixed width with minLines = 2 gives every label two lines of height, so tiles in a row
        // stay aligned whether their label wraps or not.
        Text(stringResource(app.label), modifier = Modifier.width(76.dp), color = C.ink, fontWeight = FontWeight.Medium, style = Txt.xs, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
    }
}

/**
 * Also usable outside this file. The default group 0 takes the first section accent when section
 * colours are on.
 */
@Composable
fun MoreAppMark(mark: Int, count: Int, group: Int = 0) {
    // With section colours on, the tile gets a light tint of the group's
    // accent and the glyph its full colour; otherwise the neutral surface
    // and icon tone are used.
    val accent = if (C.style.sectionColors) SectionAccents.forGroup(group).main else null
    Box(Modifier.size(76.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(64.dp).chunky(radius = 20.dp, surface = accent?.copy(alpha = 0.10f) ?: C.surface, lip = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            MarkIcon(mark, 30.dp, tint = accent ?: C.iconTone)
        }
        // The badge is aligned to the top-end corner of the 76dp box, which is 6dp larger on each
        // side than the 64dp tile.
        CountBadge(count, modifier = Modifier.align(Alignment.TopEnd))
    }
}

@Composable
fun MoreScreen(nav: FeatureNav) {
    // While this is true the function returns before any shelf is built. Closing the game resets
    // it and the shelves compose again.
    var showWeb by remember { mutableStateOf(false) }
    // The game replaces the whole screen while it is open.
    if (showWeb) {
        GameWebScreen(onClose = { showWeb = false })
        return
    }
    // Keyed on nav, this remembers a factory that turns a tool id into a click handler. For
    // example, openTool("debts") yields a lambda calling nav.openCalendarTool("debts").
    val openTool: (String) -> () -> Unit = remember(nav) { { t -> { nav.openCalendarTool(t) } } }
    // MoreApp objects are rebuilt on every recomposition. The badge is a var, so it is attached
    // after construction with also.
    val chatApp = MoreApp(R.string.chat_title, R.drawable.nav_chat, { nav.openChat() }).also { app ->
        app.badge = { TabRequests.chatUnread.intValue }
    }
    val talk = Shelf(R.string.mobile_moreCatTalk, listOf(chatApp))
    val money = Shelf(
        R.string.mobile_moreCatMoney,
        listOf(
            MoreApp(R.string.tools_expenses, R.drawable.tool_ic_expenses, openTool("expenses")),
            MoreApp(R.string.tools_debts, R.drawable.tool_ic_debts, openTool("debts")),
            MoreApp(R.string.tools_bills, R.drawable.tool_ic_bills, openTool("bills")),
            MoreApp(R.string.tools_portfolio, R.drawable.tool_ic_portfolio, openTool("portfolio")),
        )
    )
    // Pen opens through openApp rather than as a calendar tool.
    val penApp = MoreApp(R.string.pen_title, R.drawable.more_ic_pen) { nav.openApp("pen") }
    val daily = Shelf(
        R.string.mobile_moreCatDaily,
        listOf(
            MoreApp(R.string.tools_checklist, R.drawable.tool_ic_checklist, openTool("checklist")),
            MoreApp(R.string.tools_notes, R.drawable.tool_ic_notes, openTool("notes")),
            penApp,
            MoreApp(R.string.tools_lifecount, R.drawable.tool_ic_lifecount, openTool("countdown")),
            MoreApp(R.string.tools_plans, R.drawable.tool_ic_plans, openTool("plans")),
        )
    )
    val records = Shelf(
        R.string.mobile_moreCatRecords,
        listOf(
            MoreApp(R.string.tools_contacts, R.drawable.tool_ic_contacts, openTool("contacts")),
            MoreApp(R.string.tools_assets, R.drawable.tool_ic_assets, openTool("assets")),
        )
    )
    // Null opens the file browser unfiltered; the other tiles pass a category string.
    val files = Shelf(
        R.string.mobile_moreCatFiles,
        listOf(
            MoreApp(R.string.nav_files, R.drawable.more_ic_files) { nav.openFiles(null) },
            MoreApp(R.string.mobile_filesImages, R.drawable.more_ic_photos) { nav.openFiles("images") },
            MoreApp(R.string.mobile_filesVideos, R.drawable.more_ic_video) { nav.openFiles("videos") },
            MoreApp(R.string.mobile_filesAudio, R.drawable.more_ic_audio) { nav.openFiles("audio") },
            MoreApp(R.string.mobile_filesDocs, R.drawable.more_ic_docs) { nav.openFiles("documents") },
        )
    )
    val game = Shelf(
        R.string.game_shelf,
        listOf(
            MoreApp(R.string.game_title, R.drawable.more_ic_road) { showWeb = true },
        )
    )
    val gps = Shelf(
        R.string.mobile_moreCatTracking,
        listOf(
            MoreApp(R.string.gps_uxTravel, R.drawable.more_ic_travel) { nav.openTravel() },
            MoreApp(R.string.gps_uxRideMode, R.drawable.more_ic_ride) { nav.openRide() },
            MoreApp(R.string.gps_uxWorkouts, R.drawable.more_ic_workout) { nav.openWorkout() },
            MoreApp(R.string.gps_uxSettings, R.drawable.more_ic_settings) { nav.openSettings() },
        )
    )
    // This order fixes the group indices: talk is 0, money 1, daily 2, records 3, files 4, game 5
    // and gps 6.
    val shelves = listOf(talk, money, daily, records, files, game, gps)
    Screen(
        title = stringResource(R.string.mobile_moreTitle),
        subtitle = stringResource(R.string.mobile_moreNote),
        headerPill = R.drawable.more_header_light to R.drawable.more_header_dark,
        headerIcon = R.drawable.game_head_more,
    ) {
        // A non-null presentation selects the board layout. Otherwise the plain column further
        // down is used.
        val board = LocalWorkspacePresentation.current
        if (board != null) {
            // The account card always comes first. Shelf card keys combine the numeric title
            // resource id with "shelf:", so they stay distinct as long as shelf titles differ.
            val cards = listOf(WorkspaceCard("account") { AccountStrip(onOpen = nav::openAccount) }) +
                shelves.mapIndexed { groupIndex, shelf ->
                    WorkspaceCard("${shelf.title}shelf:") {
                        Strip(stringResource(shelf.title)) {
                            // 4-column grid; short rows are padded so tiles keep their width.
                            shelf.apps.chunked(4).forEach { rowApps ->
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = S.xs),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // chunked(4) splits five apps into rows of 4 and 1. The short
                                    // row then gets three weighted spacers, so its single tile
                                    // keeps a quarter of the width.
                                    rowApps.forEach { app -> AppTile(app, Modifier.weight(1f), groupIndex) }
                                    repeat(4 - rowApps.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                }
            board.Board(cards)
            // Returning here keeps the column layout from also composing.
            return@Screen
        }

        // Full-width strips separated by hairlines, without outer padding.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 0.dp, bottom = S.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Same strip as the account card in the board branch.
            AccountStrip(onOpen = nav::openAccount)
            shelves.forEachIndexed { groupIndex, shelf ->
                Strip(stringResource(shelf.title)) {
                    // 4-column grid; short rows are padded so tiles keep their width.
                    shelf.apps.chunked(4).forEach { rowApps ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = S.xs),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The same grid as the board branch, so a change to tile layout must
                            // be made in both places.
                            rowApps.forEach { app -> AppTile(app, Modifier.weight(1f), groupIndex) }
                            repeat(4 - rowApps.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

/** Formats a byte count for display. */
private fun size(bytes: Long): String = when {
    // Thresholds are binary: 1L shl 40, 30 and 20 are TiB, GiB and MiB. For example, 1.5 GiB
    // (1610612736 bytes) formats as "1.5 GB".
    bytes >= 1L shl 40 -> "%.1f TB".format(bytes / (1L shl 40).toDouble())
    // Only the GB branch strips a trailing ".0", so exactly 2 GiB shows as "2 GB".
    bytes >= 1L shl 30 -> "%.1f GB".format(Locale.ROOT, bytes / (1L shl 30).toDouble()).replace(".0 ", " ")
    // MB keeps one decimal even when it is zero: 5 MiB shows as "5.0 MB". Below 1 MiB the value is
    // rounded to whole KB, so 0 bytes gives "0 KB".
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    else -> "%.0f KB".format(bytes / 1024.0)
}

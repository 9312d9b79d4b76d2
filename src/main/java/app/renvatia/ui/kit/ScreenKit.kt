/*
 * Builds the shared screen scaffold and the reusable widgets that pages place inside it. Screen
 * stacks the app header over a content column that takes the remaining height, and the other
 * composables are drawn into that content slot. Every widget is stateless: selection, visibility,
 * progress and clicks come in as parameters, so the caller must feed new state back in before
 * anything on screen changes. The three full-size buttons share one private body, KitButton, and
 * differ only in the colours and border flags they pass to it.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.ui.AppHeader
import app.renvatia.ui.C
import app.renvatia.ui.EmptyScene
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ink
import app.renvatia.ui.LocalWorkspaceFlow
import app.renvatia.ui.Radii
import app.renvatia.ui.RemoteThumb
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable
import app.renvatia.ui.termPress

@Composable
fun Screen(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    backLabel: String = title,
    headerTrailing: @Composable RowScope.() -> Unit = {},
    onHeaderClick: (() -> Unit)? = null,
    headerExtra: (@Composable () -> Unit)? = null,
    headerPill: Pair<Int, Int>? = null,
    headerPillSize: Pair<Float, Float> = 0.34f to 0.26f,
    headerIcon: Int? = null,
    guide: AppGuide? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column fills the whole screen, so the header keeps its natural height and the
    // weighted inner column below takes the rest.
    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg, RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A back button is only shown when the screen has somewhere to go back to.
        val back: (@Composable RowScope.() -> Unit)? =
            if (onBack != null) ({ HeaderIconBtn(Ink.back, onBack, label = backLabel) }) else null
        // Arguments are positional, so their order must match the AppHeader parameter list
        // exactly; moving one silently shifts every argument after it.
        AppHeader(
            title,
            subtitle,
            headerTrailing,
            back,
            onHeaderClick,
            headerExtra,
            // a header icon replaces the header pill
            if (headerIcon != null) null else headerPill,
            headerPillSize,
            headerIcon,
            headerPill?.let { headerBand(it.first) },
            guide,
        )
        // weight(1f) gives the content all height left under the header, so a content column that
        // scrolls or fills the screen stays bounded by the screen.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * Formats a byte count with the largest unit it reaches, checking from GB down. Only GB keeps one
 * decimal place: 1_610_612_736 gives "1.5 GB", 3_000_000 gives "3 MB", and 500 gives "500 B".
 * format uses the default locale, so the decimal separator can be a comma.
 */
private fun bytes(b: Long): String = when {
    b >= 1073741824 -> "%.1f GB".format(b / 1_073_741_824.0)
    b >= 1048576 -> "%.0f MB".format(b / 1_048_576.0)
    b >= 1024 -> "%.0f KB".format(b / 1024.0)
    else -> "$b B"
}

@Composable
fun KeyValue(key: String, value: String, modifier: Modifier = Modifier) {
    // The key takes all spare width through its weight and the value keeps its natural width at
    // the right edge, so a long value squeezes the key rather than wrapping itself.
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(key, Modifier.weight(1f), color = C.muted, style = Txt.label)
        Text(value, color = C.ink, style = Txt.mono)
    }
}

// Tone-tinted wash; under the terminal style a bordered panel on the background instead.
@Composable
fun Banner(
    text: String,
    tone: BannerTone = BannerTone.Info,
    action: Pair<String, () -> Unit>? = null,
    modifier: Modifier = Modifier,
) {
    // fg is the text colour for the non-terminal style and for the action label in both styles;
    // tint is only used as the faint background wash.
    val fg = when (tone) {
        BannerTone.Info -> C.blueText
        BannerTone.Warn -> C.yellowText
        BannerTone.Danger -> C.redText
        BannerTone.Ok -> C.greenText
        BannerTone.Neutral -> C.muted
    }
    val tint = when (tone) {
        BannerTone.Info -> C.blue
        BannerTone.Warn -> C.yellow
        BannerTone.Danger -> C.red
        BannerTone.Ok -> C.green
        BannerTone.Neutral -> C.muted
    }
    // Warn and Danger banners are reported to the UI log sink once per text.
    if (tone == BannerTone.Warn || tone == BannerTone.Danger) {
        // Keyed on text, so the effect runs again whenever the text changes or the banner
        // re-enters composition. Danger logs as "ERR" and Warn as "WARN", only the first 300
        // characters are sent, and nothing is logged while no sink is set.
        LaunchedEffect(text) {
            UiLog.sink?.invoke(if (tone == BannerTone.Danger) "ERR" else "WARN", "banner: ${text.take(300)}")
        }
    }
    val terminal = C.style.terminal
    Row(
        modifier
            .fillMaxWidth()
            .then(
                if (terminal) {
                    // In the terminal style only Danger gets a red border; Info and Warn share the
                    // notice rule colour.
                    Modifier
                        .background(C.bg, Radii.sm)
                        .border(
                            1.dp,
                            if (tone == BannerTone.Danger) C.red else C.noticeRule,
                            Radii.sm,
                        )
                } else {
                    Modifier.background(tint.copy(alpha = 0.1f), Radii.sm)
                },
            )
            .padding(S.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The message takes the spare width so that the action label stays at the right edge.
        Text(text, Modifier.weight(1f), color = if (terminal) C.noticeInk else fg, style = Txt.xs)
        if (action != null) {
            // The action label gets extra padding only in the terminal style, which makes its
            // pressed area larger there.
            Text(
                action.first,
                Modifier
                    .padding(start = S.sm)
                    .clickable(onClick = action.second)
                    .termPress()
                    .padding(
                        horizontal = if (terminal) S.sm else 0.dp,
                        vertical = if (terminal) 4.dp else 0.dp,
                    ),
                color = fg, style = Txt.sm,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheet(visible: Boolean, onDismiss: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    // Nothing is composed while visible is false. Dismissing the sheet only calls onDismiss, so
    // the caller has to set visible to false or the sheet stays up.
    if (visible) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            shape = Radii.xl,
            containerColor = C.surface,
            contentColor = C.ink,
        ) {
            Column(Modifier.fillMaxWidth().padding(S.lg)) {
                Text(title, color = C.ink, style = Txt.h3)
                Spacer(Modifier.height(S.md))
                content()
            }
        }
    }
}

@Composable
fun ChipBar(options: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // A chip is highlighted when its text equals selected, so duplicate options light up together
    // and a selected value missing from the list highlights none.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        for (opt in options) {
            val on = opt == selected
            Text(
                opt,
                Modifier
                    .background(if (on) C.blue else C.surface, RectangleShape)
                    .border(1.dp, if (on) C.blue else C.border, RectangleShape)
                    .pressable { onSelect(opt) }
                    .padding(horizontal = S.md, vertical = S.sm),
                color = if (on) C.onAccent else C.ink,
                style = Txt.xs,
            )
        }
    }
}

@Composable
fun Segmented(options: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier, height: Dp = 38.dp) {
    // Options match selected by string equality, as in ChipBar. The 3dp inner padding keeps the
    // raised selected segment inside the pill outline.
    Row(
        modifier
            .clip(Radii.pill)
            .background(C.raise, RectangleShape)
            .border(1.5.dp, C.edge, Radii.pill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (opt in options) {
            val on = opt == selected
            // Every segment has weight 1f, so the row's width is split equally between options
            // whatever their label lengths.
            Box(
                Modifier.weight(1f).height(height).then(
                    if (on) {
                        // the selected segment is drawn as a raised chunky key
                        Modifier.chunky(height / 2, lip = 3.dp) { onSelect(opt) }
                    } else {
                        Modifier
                            .clip(Radii.pill)
                            .pressable { onSelect(opt) }
                    },
                ),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps every segment at the fixed height even when a label is too
                // long for its equal share of the width.
                Text(
                    opt, color = if (on) C.ink else C.muted,
                    style = Txt.sm, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun Avatar(initial: String, badge: Int = 0, photoUrl: String? = null, onClick: () -> Unit) {
    // The outer 38dp box is 4dp larger than the circle, which leaves room for the badge at its
    // top-end corner.
    Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(C.blue, RectangleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // A photo URL takes precedence over the initial. The blue fill stays behind the
            // thumbnail, and the circle clip applies to both.
            if (photoUrl != null) {
                RemoteThumb(photoUrl, Modifier.size(34.dp))
            } else {
                Text(initial, color = C.onBlue, fontWeight = FontWeight.Bold, style = Txt.md)
            }
        }
        // Zero or negative counts draw no badge at all.
        if (badge > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(16.dp)
                    .border(1.dp, C.badgeRule, Radii.round)
                    .background(C.badge, Radii.round),
                contentAlignment = Alignment.Center,
            ) {
                // counts above nine are shown as 9
                Text(badge.coerceAtMost(9).toString(), color = C.onBadge, fontWeight = FontWeight.Bold, style = Txt.xs)
            }
        }
    }
}

@Composable
fun EmptyState(
    sceneLight: Int,
    sceneDark: Int,
    text: String,
    action: Pair<String, () -> Unit>? = null,
    modifier: Modifier = Modifier,
    themeArt: Int? = null,
) {
    // The illustration and message are centred horizontally. The action, when present, is drawn as
    // a secondary button.
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // With themeArt set, the scene is wrapped in a 180dp-high ThemeArt block with top padding;
        // otherwise the scene is drawn at its own size.
        if (themeArt != null) {
            ThemeArt(themeArt, Modifier.fillMaxWidth().height(180.dp).padding(top = S.md)) {
                EmptyScene(sceneLight, sceneDark)
            }
        } else {
            EmptyScene(sceneLight, sceneDark)
        }
        Text(text, Modifier.padding(S.md), color = C.muted, style = Txt.sm)
        if (action != null) {
            SecondaryButton(action.first, action.second)
        }
    }
}

@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    done: Boolean = false,
    tone: RowTone = RowTone.Plain,
) {
    // Rows have a fixed 52dp height, which is why the title and subtitle are capped to one line
    // each. Without onClick no clickable modifier is added, so the row gets no press feedback.
    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .then(if (tone == RowTone.Pill) Modifier.padding(vertical = 4.dp).clip(Radii.pill).background(C.blueSoft) else Modifier)
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
            .padding(horizontal = S.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.md),
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f)) {
            // A done row is muted and struck through, while keeping the same text size as an open
            // row.
            Text(
                title,
                color = if (done) C.muted else if (tone == RowTone.Plain) C.ink else C.blueText,
                style = if (done) Txt.sm.copy(textDecoration = TextDecoration.LineThrough) else Txt.sm,
                maxLines = 1,
            )
            if (subtitle != null) {
                Text(subtitle, color = C.muted, style = Txt.xs, maxLines = 1)
            }
        }
        trailing?.invoke()
    }
}

@Composable
fun Meter(label: String, used: Long, total: Long, modifier: Modifier = Modifier) {
    Column(modifier) {
        // Both ends use bytes(), so a label reads like "2 MB / 1.5 GB".
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = C.muted, style = Txt.label)
            Text("${bytes(used)} / ${bytes(total)}", color = C.muted, style = Txt.xs)
        }
        Box(Modifier.fillMaxWidth().height(6.dp).background(C.border, Radii.pill)) {
            // The fill fraction is used / total clamped to 0..1. For example, 3 of 4 gives 0.75,
            // used above total gives a full bar, negative used gives an empty one, and total of
            // zero or less gives 0 so nothing is divided by zero.
            Box(
                Modifier
                    .fillMaxWidth(if (total > 0L) (used.toFloat() / total).coerceIn(0f, 1f) else 0f)
                    .height(6.dp)
                    .background(C.blue, Radii.pill),
            )
        }
    }
}

@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    // not read by the layout
    compact: Boolean = false,
    radius: Dp = 20.dp,
    /** A titled card that folds its content away when the title row is tapped. */
    collapsible: Boolean = false,
    /** A mark before the title. */
    icon: (@Composable () -> Unit)? = null,
    /** A line that tells what the card is for, above its content. */
    info: String? = null,
    /** False: the card starts folded (and folds). */
    defaultOpen: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val collapsible = collapsible || !defaultOpen
    var open by remember { mutableStateOf(defaultOpen) }
    // Inside a workspace flow the card is tagged with the "workspace-card" layout id, which a
    // parent custom layout can use to find it.
    val workspace = LocalWorkspaceFlow.current
    // propagateMinConstraints passes the box's minimum size on to the inner column, so a sized
    // card stretches its content instead of leaving empty space.
    Box(
        (if (workspace) modifier.layoutId("workspace-card") else modifier).chunky(radius),
        propagateMinConstraints = true,
    ) {
        Column {
            // A header row is drawn when either a title or a trailing slot is given; with only
            // trailing, that slot sits at the start of the row because nothing takes the weighted
            // space.
            if (title != null || trailing != null) {
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (collapsible) Modifier.clickable { open = !open } else Modifier)
                        .padding(S.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    icon?.let { Box(Modifier.padding(end = S.sm)) { it() } }
                    if (title != null) {
                        Text(title, Modifier.weight(1f), color = C.ink, style = Txt.label)
                    }
                    trailing?.invoke()
                    if (collapsible) Icon(if (open) Ink.expandLess else Ink.expandMore, null, Modifier.size(18.dp), tint = C.iconTone)
                }
            }
            if (open || !collapsible) {
                if (info != null) Text(info, Modifier.padding(horizontal = S.md), color = C.muted, style = Txt.xs)
                content()
            }
        }
    }
}

@Composable
fun StatTile(icon: Painter? = null, value: String, label: String, modifier: Modifier = Modifier) {
    Row(
        modifier.chunky(16.dp, lip = 3.dp).padding(S.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        if (icon != null) {
            // The icon has no content description, so screen readers announce only the value and
            // the label.
            Image(icon, null, Modifier.size(18.dp))
        }
        Column {
            AnimatedFigure(value, Txt.figure, C.ink)
            Text(label, color = C.muted, style = Txt.xs, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

@Composable
fun DangerButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false, modifier: Modifier = Modifier) =
    KitButton(text, onClick, enabled, loading, C.dangerPress, C.onDanger, false, modifier, C.redHover)

@Composable
fun SmallButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, enabled: Boolean = true, icon: ImageVector? = null, danger: Boolean = false) {
    // In each of these choices danger is checked first, so a button that is both danger and
    // selected is drawn as danger.
    val bg = when {
        danger -> C.dangerPress
        selected -> C.press
        else -> C.surface
    }
    val fg = when {
        danger -> C.onDanger
        selected -> C.onPress
        else -> C.ink
    }
    // Only the resting fill changes when the button is disabled; the rim colour stays the same.
    val resting = if (enabled) bg else C.raise
    val rim = when {
        danger -> C.redHover
        selected -> C.pressEdge
        else -> C.edge
    }
    // plain buttons get the control rule outline
    val plain = !selected && !danger
    // defaultMinSize lets the button grow taller for larger content while never shrinking below
    // 34dp.
    Row(
        modifier
            .defaultMinSize(minHeight = 34.dp)
            .chunky(
                radius = 17.dp,
                surface = resting,
                edge = rim,
                lip = 2.dp,
                border = if (plain) C.controlRule() else null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = S.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) fg else C.muted)
        }
        // Single line with an ellipsis, so a long label is cut off instead of making the button
        // taller.
        Text(text, color = if (enabled) fg else C.muted, style = Txt.xs, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false, modifier: Modifier = Modifier) =
    KitButton(text, onClick, enabled, loading, C.press, C.onPress, false, modifier)

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false, modifier: Modifier = Modifier) =
    KitButton(text, onClick, enabled, loading, C.surface, C.ink, true, modifier, outlined = true)

// Shared body of the primary, secondary and danger buttons.
@Composable
private fun KitButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    loading: Boolean,
    bg: Color,
    fg: Color,
    bordered: Boolean,
    modifier: Modifier,
    activeKnob: Color = if (bordered) C.edge else C.pressEdge,
    outlined: Boolean = false,
) {
    // A loading button counts as inactive, so chunky receives enabled = false both while loading
    // and while disabled.
    val active = enabled && !loading
    // Built as a var so the chunky styling is layered on top of the caller's modifier, followed by
    // the horizontal padding.
    var shape = modifier.defaultMinSize(minHeight = 48.dp)
    // a disabled button at rest fades to the raise fill; a loading one keeps its face
    shape = shape.chunky(
        radius = 24.dp,
        surface = if (active || loading) bg else C.raise,
        edge = activeKnob,
        lip = 4.dp,
        border = if (bordered) C.controlRule() else null,
        enabled = active,
        onClick = onClick,
    )
    // While loading, a spinner in the foreground colour replaces the label, so the button keeps
    // its minimum size but shows no text. The muted label colour therefore only shows on disabled
    // buttons.
    Box(shape.padding(horizontal = S.lg), contentAlignment = Alignment.Center) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), fg, strokeWidth = 2.dp)
        } else {
            Text(text, color = if (active) fg else C.muted, style = Txt.sm, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Colours for outlined text fields: focus turns the border, label and cursor blue, and the text
 * keeps the ink colour in both states.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = C.ink,
    unfocusedTextColor = C.ink,
    focusedBorderColor = C.blue,
    unfocusedBorderColor = C.border,
    focusedLabelColor = C.blue,
    unfocusedLabelColor = C.muted,
    cursorColor = C.blue,
)

// Maps a light header drawable to its game band art.
private fun headerBand(header: Int): Int? = when (header) {
    // Each of the eight light header drawables maps to one band. Any other drawable falls to null,
    // which leaves AppHeader with no band.
    R.drawable.home_header_light -> R.drawable.game_band_home
    R.drawable.calendar_header_light -> R.drawable.game_band_calendar
    R.drawable.stories_header_light -> R.drawable.game_band_stories
    R.drawable.gps_header_light -> R.drawable.game_band_gps
    R.drawable.play_header_light -> R.drawable.game_band_play
    R.drawable.files_header_light -> R.drawable.game_band_files
    R.drawable.life_header_light -> R.drawable.game_band_life
    R.drawable.more_header_light -> R.drawable.game_band_more
    else -> null
}

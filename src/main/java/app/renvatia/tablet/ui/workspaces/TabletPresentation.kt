/*
 * Renders the workspace pieces of the tablet layout: toolbar, tab rows, staggered board, form
 * dialogs, scrolling flows and side panels with an optional music pane. Each width-sensitive piece
 * measures its own space with BoxWithConstraints and switches to a compact layout below 600dp, so
 * one screen can mix compact and wide pieces. The music pane's visibility is held in a
 * MutableState owned by the caller; this class only reads it, so flipping that state recomposes
 * whatever rendered the pane. Tabs and panels hand their destinations' taps to each
 * destination's onSelect, and RenderFlow marks its content through LocalWorkspaceFlow.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.Chip
import app.renvatia.ui.Ink
import app.renvatia.ui.LocalWorkspaceFlow
import app.renvatia.ui.RemoteThumb
import app.renvatia.ui.Txt
import app.renvatia.ui.WorkspaceAction
import app.renvatia.ui.WorkspaceCard
import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.WorkspacePresentation
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.GameTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.themeLabel
import androidx.compose.ui.res.stringResource

/** Tablet workspace renderer: staggered board grid, day timeline, side panels
 *  and a music pane whose visibility is shared through [musicVisibility]. */
class TabletPresentation(
    override val widthDp: Float,
    override val heightDp: Float,
    internal val musicVisibility: MutableState<Boolean>,
) : WorkspacePresentation {

    /**
     * Reads the shared state on every access, so a composable that checks this value subscribes to
     * it and recomposes when the owner changes it; only the music panels write it.
     */
    override val musicPaneVisible: Boolean get() = musicVisibility.value

    @Composable
    override fun MusicPlayer() {
        // RenderPanels calls this only in wide layouts while musicPaneVisible is true.
        TabletMusicPlayer()
    }

    @Composable
    override fun Toolbar(
        query: String,
        onQueryChange: (String) -> Unit,
        placeholder: String,
        actions: List<WorkspaceAction>,
        onClose: (() -> Unit)?,
    ) = BoxWithConstraints(Modifier.fillMaxWidth().padding(12.dp)) {
        // maxWidth is measured inside the 12dp padding, so a 620dp-wide slot gives 596dp and is
        // treated as compact.
        val compact = maxWidth < 600.dp
        if (compact) {
            // This state exists only in the compact branch, so crossing into the wide layout
            // discards it and the sheet comes back closed.
            val sheetOpen = remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TabletSearchField(query, onQueryChange, placeholder, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // With no actions there is no menu button, so the sheet can never open and stays
                // empty.
                if (actions.isNotEmpty()) {
                    IconButton(onClick = { sheetOpen.value = true }, modifier = Modifier.size(36.dp)) {
                        Icon(Ink.menu, null, tint = C.ink)
                    }
                }
                if (onClose != null) {
                    IconButton(onClick = onClose, modifier = Modifier.size(36.dp)) {
                        Icon(Ink.back, null, tint = C.ink)
                    }
                }
            }
            // Each action is a full-width chip; tapping one closes the sheet first and then runs
            // the action.
            if (sheetOpen.value) Dialog(onDismissRequest = { sheetOpen.value = false }) {
                SectionCard(Modifier.fillMaxWidth().padding(16.dp)) {
                    // The card adds no inset of its own, so the chips get 16dp inside it.
                    Column(Modifier.padding(16.dp)) {
                        actions.forEach { a ->
                            Box(Modifier.fillMaxWidth()) {
                                Chip(a.title, false) {
                                    sheetOpen.value = false; a.onClick()
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        } else {
            // The wide layout shows every action inline and never uses the sheet; the search field
            // takes whatever width the actions leave.
            ToolbarContent(query, onQueryChange, placeholder, onClose, actions)(this)
        }
    }

    @Composable
    override fun RenderBoard(cards: List<WorkspaceCard>, modifier: Modifier) {
        // Column width grows with the font scale so cards stay readable.
        val fontScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
        // The minimum column width is 320dp times the clamped scale. After the 24dp of padding and
        // the 16dp gaps, a 1400dp-wide board fits four columns at scale 1 but only two at scale
        // 1.5. Scales below 1 never shrink columns, and the width stops growing at 640dp.
        LazyVerticalStaggeredGrid(columns = StaggeredGridCells.Adaptive(320.dp * fontScale),
            modifier = modifier.fillMaxSize().padding(12.dp),
            verticalItemSpacing = 16.dp, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Keys must be unique within the list because lazy layouts reject duplicate keys;
            // stable keys also keep each item's state with its card when the list reorders.
            val cell = RenderBoardCards(cards)
            items(count = cards.size, key = { cards[it].key }) { index -> cell(this, index) }
        }
    }

    @Composable
    override fun RenderTimeline(cards: List<WorkspaceCard>, modifier: Modifier) {
        TabletDayTimeline(cards, modifier)
    }

    @Composable
    override fun Tabs(
        main: List<WorkspaceDestination>,
        sub: List<WorkspaceDestination>,
        modifier: Modifier,
    ) = BoxWithConstraints(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The two tracks sit side by side or stacked, by the width measured inside the padding;
        // each tab reports its tap through its own onSelect.
        TabletTabsContent(sub, main)(this)
    }

    @Composable
    override fun Preview(
        title: String?,
        subtitle: String?,
        thumb: String?,
        actionLabel: String,
        onOpen: () -> Unit,
    ) {
        // Padding is applied after verticalScroll, so it scrolls together with the content instead
        // of staying fixed.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start) {
            // A thumbnail URL gets a 240dp image; without one, theme art fills a shorter 160dp
            // slot.
            if (thumb != null) {
                RemoteThumb(thumb,
                    Modifier.fillMaxWidth().height(240.dp))
            } else {
                ThemeArt(R.drawable.game_head_files, Modifier.fillMaxWidth().height(160.dp))
            }
            // A null title shows the no-selection placeholder, and the open button below is then
            // left out, so the placeholder cannot be opened.
            Text(title ?: stringResource(R.string.mobile_tabletNoSelection),
                style = Txt.h3, color = C.ink)
            if (subtitle != null) {
                Text(subtitle, style = Txt.sm, color = C.muted)
            }
            if (title != null) {
                PrimaryButton(actionLabel, onOpen)
            }
        }
    }

    @Composable
    override fun ThemePreview() {
        // This shows a sample of controls in the current theme. Every callback is empty, so
        // nothing here reacts to taps.
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.mobile_setAppearance), style = Txt.h3, color = C.ink)
            ThemeArt(R.drawable.game_head_settings, Modifier.fillMaxWidth().height(180.dp))
            Text(stringResource(themeLabel(AppPrefs.theme)), style = Txt.h2, color = C.ink)
            // The sample line covers several scripts so the active theme's fonts can be checked
            // for each.
            Text("Aa · ไทย · 日本語 · 中文 · Русский",
                style = Txt.body, color = C.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                GameButton(stringResource(R.string.mobile_playPlayAll), Ink.play,
                    tone = GameTone.Primary, modifier = Modifier.weight(1f), onClick = {})
                GameButton(stringResource(R.string.common_save), Ink.check, modifier = Modifier.weight(1f), onClick = {})
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Chip(stringResource(R.string.stories_photos), true, onClick = {})
                Chip(stringResource(R.string.nav_clips), false, onClick = {})
                Chip(stringResource(R.string.mobile_stVideos), false, onClick = {})
            }
            SectionCard(title = stringResource(R.string.mobile_dtWhen)) {
                Text(stringResource(R.string.mobile_liveYouInformation), style = Txt.body, color = C.ink)
            }
            // The loading indicator is drawn with a fixed 0.6f value.
            GameLoading(Modifier.fillMaxWidth(), 0.6f, null)
        }
    }

    @Composable
    override fun RenderForm(
        title: String,
        onDismiss: () -> Unit,
        actions: (@Composable RowScope.() -> Unit)?,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // Turning off the platform default width lets the SectionCard decide how wide the dialog
        // is.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            SectionCard(title = title) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The form content comes first and the actions row goes below it; when actions
                    // is null the row is left out entirely.
                    content()
                    if (actions != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.fillMaxWidth()) {
                            actions()
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun RenderFlow(
        modifier: Modifier,
        scroll: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // The font scale is clamped to the same 1 to 2 range as the board before it is handed to
        // RenderFlowContent.
        val fontScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
        // With scroll on, the column fills the height and scrolls inside it; with scroll off, it
        // fills only the width and is as tall as its content.
        val scrollMod = if (scroll) modifier.fillMaxWidth().fillMaxHeight().verticalScroll(rememberScrollState()) else modifier.fillMaxWidth()
        Column(scrollMod.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Everything composed inside content sees LocalWorkspaceFlow as true, which lets
            // descendants tell they are inside a flow.
            CompositionLocalProvider(LocalWorkspaceFlow provides true) { RenderFlowContent(fontScale, content, this)() }
        }
    }

    @Composable
    override fun RenderPanels(
        key: String,
        modifier: Modifier,
        destinations: List<WorkspaceDestination>,
        side: (@Composable () -> Unit)?,
        sideWidth: Float,
        primaryWidth: Float?,
        compact: (@Composable () -> Unit)?,
        onSideChange: ((Boolean) -> Unit)?,
        content: @Composable () -> Unit,
    ) {
        // Padding is applied before measuring, so the pane plan works on the space left inside
        // it; the music pane's visibility follows the "music" panels' side pane.
        Box(modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
            RenderPanelsContent(key, this@TabletPresentation, destinations, compact, content, side,
                sideWidth, primaryWidth, onSideChange)
        }
    }
}

// One navigation entry: raised chunky surface when selected, flat otherwise.
@Composable fun WorkspaceNavigationRow(destination: WorkspaceDestination) {
    // Modifier order matters here. The padding comes after chunky, so the 12.dp inset sits inside
    // the drawn, clickable surface. heightIn keeps rows at least 56.dp tall even without a detail
    // line.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .chunky(
                14.dp,
                if (destination.selected) C.raise else C.surface,
                lip = if (destination.selected) 3.dp else 0.dp,
                onClick = destination.onSelect,
            )
            .padding(12.dp)
            .testTag("workspace-destination-${destination.key}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(destination.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = C.iconTone)
            // weight(1f) gives the title all the leftover width, which pushes any badge to the
            // trailing edge.
            Text(destination.title, modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm)
            // The badge appears only for counts above zero, so zero or negative counts show
            // nothing.
            if (destination.badge > 0) Text(destination.badge.toString(), color = C.muted, style = Txt.xs)
        }
        // This line is drawn only when detail is non-null. An empty string still adds a Text with
        // its 4.dp top padding.
        destination.detail?.let { Text(it, color = C.muted, style = Txt.xs, modifier = Modifier.padding(top = 4.dp)) }
    }
}

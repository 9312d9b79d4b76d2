/*
 * Renders the workspace pieces of the tablet layout: toolbar, tab rows, staggered board, form
 * dialogs, scrolling flows and side panels with an optional music pane. Each width-sensitive piece
 * measures its own space with BoxWithConstraints and switches to a compact layout below 600dp, so
 * one screen can mix compact and wide pieces. The music pane's visibility is held in a
 * MutableState owned by the caller; this class only reads it, so flipping that state recomposes
 * whatever rendered the pane. Tab chips navigate through LocalWorkspaceNav, panel chips report
 * through onSelect, and RenderFlow marks its content through LocalWorkspaceFlow.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.Chip
import app.renvatia.ui.Ink
import app.renvatia.ui.LocalWorkspaceFlow
import app.renvatia.ui.LocalWorkspaceNav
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
import app.renvatia.ui.themeLabel
import androidx.compose.ui.res.stringResource

/** Tablet workspace renderer: staggered board grid, day timeline, side panels
 *  and a music pane whose visibility is shared through [musicVisibility]. */
class TabletPresentation(
    override val widthDp: Float,
    override val heightDp: Float,
    private val musicVisibility: MutableState<Boolean>,
) : WorkspacePresentation {

    /**
     * Reads the shared state on every access, so a composable that checks this value subscribes to
     * it and recomposes when the owner changes it; nothing in this class ever writes it.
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
        searchLabel: String,
        actions: List<WorkspaceAction>,
        extraActions: (() -> Unit)?,
    ) = BoxWithConstraints(Modifier.fillMaxWidth().padding(12.dp)) {
        // maxWidth is measured inside the 12dp padding, so a 620dp-wide slot gives 596dp and is
        // treated as compact.
        val compact = maxWidth < 600.dp
        if (compact) {
            // This state exists only in the compact branch, so crossing into the wide layout
            // discards it and the sheet comes back closed.
            val sheetOpen = remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TabletSearchField(query, onQueryChange, searchLabel, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // With no actions there is no menu button, so the sheet can never open and stays
                // empty.
                if (actions.isNotEmpty()) {
                    IconButton(onClick = { sheetOpen.value = true }, modifier = Modifier.size(36.dp)) {
                        Icon(Ink.menu, null, tint = C.ink)
                    }
                }
                if (extraActions != null) {
                    IconButton(onClick = extraActions, modifier = Modifier.size(36.dp)) {
                        Icon(Ink.more, null, tint = C.ink)
                    }
                }
            }
            // Each action is a full-width chip; tapping one closes the sheet first and then runs
            // the action.
            if (sheetOpen.value) Dialog(onDismissRequest = { sheetOpen.value = false }) {
                SectionCard(Modifier.fillMaxWidth().padding(16.dp), pad = 16.dp) {
                    actions.forEach { a ->
                        Box(Modifier.fillMaxWidth()) {
                            Chip(a.label, false) {
                                sheetOpen.value = false; a.onClick()
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        } else {
            // The wide layout shows every action inline and never uses the sheet; the search field
            // takes whatever width the chips leave.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TabletSearchField(query, onQueryChange, searchLabel, Modifier.weight(1f))
                actions.forEach { a ->
                    Chip(a.label, false, a.onClick)
                }
                if (extraActions != null) {
                    IconButton(onClick = extraActions) {
                        Icon(Ink.more, null, tint = C.ink)
                    }
                }
            }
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
            items(count = cards.size, key = { cards[it].key }) { index -> RenderBoardItem(cards[index]) }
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
        // This uses the same 600dp threshold, measured inside the horizontal padding.
        val compact = maxWidth < 600.dp
        // When no navigator is provided this is null, and the chips render but do nothing when
        // tapped.
        val nav = LocalWorkspaceNav.current
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The row scrolls sideways, so any number of destinations stays on one line; the chips
            // are never shown as selected.
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                main.forEach { d ->
                    Chip(d.label, false) { nav?.workspaceNavigate(d.key) }
                }
            }
            // Sub-destinations get their own row only when there is room for it.
            if (!compact && sub.isNotEmpty()) {
                // Compact layouts do not show sub-destinations anywhere in this method.
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sub.forEach { d ->
                        Chip(d.label, false) { nav?.workspaceNavigate(d.key) }
                    }
                }
            }
        }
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
            CompositionLocalProvider(LocalWorkspaceFlow provides true) { RenderFlowContent(fontScale, content) }
        }
    }

    @Composable
    override fun RenderPanels(
        key: String,
        modifier: Modifier,
        navigation: List<WorkspaceDestination>,
        panelTitle: (@Composable () -> Unit)?,
        panelWidth: Float,
        panelOffsetDp: Float?,
        panelContent: (@Composable () -> Unit)?,
        onSelect: ((String) -> Unit)?,
        primary: @Composable () -> Unit,
    ) {
        // Padding is applied before measuring, so the 600dp threshold applies to the space left
        // inside it.
        BoxWithConstraints(modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
            val compact = maxWidth < 600.dp
            Row(Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Compact layouts drop the whole side panel, including its navigation chips, so
                // onSelect cannot be reached and only primary is shown.
                if (!compact) {
                    // Side panel: optional title, destination list and extra content.
                    Column(Modifier.width(panelWidth.dp).fillMaxHeight()
                        .padding(top = (panelOffsetDp ?: 0f).dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        panelTitle?.invoke()
                        // A chip is selected only when its key equals key; if no destination
                        // matches, none is highlighted, and with a null onSelect the chips do
                        // nothing.
                        navigation.forEach { d ->
                            Chip(d.label, key == d.key) { onSelect?.invoke(d.key) }
                        }
                        panelContent?.invoke()
                    }
                }
                // The primary content takes all the width left after the side panel, the music
                // pane and the 12dp gaps.
                Box(Modifier.weight(1f).fillMaxHeight()) { primary() }
                // Reading musicPaneVisible here subscribes this panel layout to the shared state,
                // so toggling it adds or removes the pane without the caller passing anything new.
                if (!compact && musicPaneVisible) {
                    MusicPlayer()
                }
            }
        }
    }
}

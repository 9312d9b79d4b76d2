/*
 * Declares the drawing surface a workspace screen renders through, exposing its size and
 * music-pane flag alongside composable slots that take titles, destinations, cards and callbacks
 * from the caller. Implementers must supply most slots, while flow and timeline layouts fall back
 * to simple defaults unless overridden.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface WorkspacePresentation {
    val widthDp: Float
    val heightDp: Float
    val musicPaneVisible: Boolean

    @Composable
    fun MusicPlayer()

    @Composable
    fun ThemePreview()

    @Composable
    fun Toolbar(
        query: String,
        onQueryChange: (String) -> Unit,
        placeholder: String,
        actions: List<WorkspaceAction>,
        onClose: (() -> Unit)?,
    )

    @Composable
    fun Tabs(
        main: List<WorkspaceDestination>,
        sub: List<WorkspaceDestination>,
        modifier: Modifier,
    )

    /**
     * The side width is required but the primary width is nullable, and whether the side pane is
     * shown is reported through onSideChange.
     */
    @Composable
    fun RenderPanels(
        key: String,
        modifier: Modifier,
        destinations: List<WorkspaceDestination>,
        side: (@Composable () -> Unit)?,
        sideWidth: Float,
        primaryWidth: Float?,
        compact: (@Composable () -> Unit)?,
        onSideChange: ((Boolean) -> Unit)?,
        content: @Composable () -> Unit,
    )

    @Composable
    fun RenderFlow(
        modifier: Modifier,
        scroll: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // By default the content is laid out as a plain vertical column that carries the given
        // modifier.
        Column(modifier = modifier) {
            content()
        }
    }

    @Composable
    fun RenderBoard(
        cards: List<WorkspaceCard>,
        modifier: Modifier,
    )

    @Composable
    fun RenderTimeline(
        cards: List<WorkspaceCard>,
        modifier: Modifier,
    ) {
        // By default the timeline reuses the board rendering, so it looks like the board unless
        // overridden.
        RenderBoard(cards, modifier)
    }

    @Composable
    fun Preview(
        title: String?,
        subtitle: String?,
        thumb: String?,
        actionLabel: String,
        onOpen: () -> Unit,
    )

    @Composable
    fun RenderForm(
        title: String,
        onDismiss: () -> Unit,
        actions: (@Composable RowScope.() -> Unit)?,
        content: @Composable ColumnScope.() -> Unit,
    )
}

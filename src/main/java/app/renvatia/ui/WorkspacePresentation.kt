/*
 * Declares the drawing surface a workspace screen renders through, exposing its size and
 * music-pane flag alongside composable slots that take titles, destinations, cards and callbacks
 * from the caller. Implementers must supply most slots, while flow and timeline layouts fall back
 * to simple defaults unless overridden.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
        title: String,
        onTitleChange: (String) -> Unit,
        subtitle: String?,
        actions: List<WorkspaceAction>,
        onBack: () -> Unit,
    )

    @Composable
    fun Tabs(
        primary: List<WorkspaceDestination>,
        secondary: List<WorkspaceDestination>,
        modifier: Modifier,
    )

    /**
     * Width is required but height is nullable, and size changes are reported through onResize as
     * a single Float.
     */
    @Composable
    fun RenderPanels(
        title: String,
        modifier: Modifier,
        destinations: List<WorkspaceDestination>,
        toolbar: @Composable () -> Unit,
        widthDp: Float,
        heightDp: Float?,
        content: @Composable () -> Unit,
        onResize: (Float) -> Unit,
        footer: @Composable () -> Unit,
    )

    @Composable
    fun RenderFlow(
        modifier: Modifier,
        observed: Boolean,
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
        key: String,
        title: String,
        detail: String,
        caption: String,
        onStartDrag: () -> Unit,
    )

    @Composable
    fun RenderForm(
        title: String,
        onSubmit: () -> Unit,
        content: @Composable ColumnScope.() -> Unit,
        footer: @Composable ColumnScope.() -> Unit,
    )
}

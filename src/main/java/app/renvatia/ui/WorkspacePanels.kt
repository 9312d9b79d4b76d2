/*
 * The forms feature screens use to draw through a workspace presentation: Panels (navigation
 * column, primary pane, side pane), Flow (a scrolling card flow) and Board (a card board). Each
 * fills in the presentation's Render* slot with the usual defaults.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * [content] is the primary pane; [side] sits beside it when there is room, and [compact] replaces
 * the primary pane when the side pane does not fit. [onSideChange] hears whether the side pane shows.
 */
@Composable
fun WorkspacePresentation.Panels(
    key: String,
    modifier: Modifier = Modifier,
    destinations: List<WorkspaceDestination> = emptyList(),
    side: (@Composable () -> Unit)? = null,
    sideWidth: Float = 320f,
    primaryWidth: Float? = null,
    compact: (@Composable () -> Unit)? = null,
    onSideChange: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) = RenderPanels(key, modifier, destinations, side, sideWidth, primaryWidth, compact, onSideChange, content)

/** A scrolling flow of cards. */
@Composable
fun WorkspacePresentation.Flow(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = RenderFlow(modifier, true, content)

/** A board of cards. */
@Composable
fun WorkspacePresentation.Board(cards: List<WorkspaceCard>, modifier: Modifier = Modifier) =
    RenderBoard(cards, modifier)

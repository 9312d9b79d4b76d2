/*
 * Lays out a day view in which a sliding panel covers a header. The panel's vertical position is
 * one offset, in pixels, from the top. At 0 the panel is fully open and covers the header. At
 * collapsedOffset it rests below the header, and at least DisclosureSummaryHeight of it stays
 * visible. The drag handle, the nested-scroll connection on the panel's content, the back handler
 * and the settle animation all read and write that same offset, so whichever acts last decides the
 * position.
 */
package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Height of the panel that stays visible at the bottom even when collapsed. */
private val DisclosureSummaryHeight = 160.dp

/**
 * coach turns on the drag coach mark; header and content are composable slots, and label is the
 * handle's title text.
 */
internal class CalendarDayPanelCompactContent(
    private val coach: Boolean,
    private val header: @Composable ColumnScope.() -> Unit,
    private val content: @Composable BoxScope.() -> Unit,
    private val label: String,
) {
    /**
     * Written as an extension on BoxWithConstraintsScope because maxHeight is needed to limit how
     * far down the panel may rest.
     */
    @Composable fun BoxWithConstraintsScope.Content() {
        val scope = rememberCoroutineScope()
        var sheetHeight by remember { mutableIntStateOf(0) }
        var expanded by rememberSaveable { mutableStateOf(false) }
        // -1 until a position is set; the panel then rests at the collapsed offset.
        var offset by remember { mutableFloatStateOf(-1f) }
        // The running settle animation, if any, so a newer settle or drag can stop it.
        var settleJob by remember { mutableStateOf<Job?>(null) }

        val density = LocalDensity.current
        // Example: maxHeight 800dp at density 2 gives (800 − 160) × 2 = 1280px. A screen shorter
        // than 160dp gives 0.
        val available = with(density) { (maxHeight - DisclosureSummaryHeight).toPx() }.coerceAtLeast(0f)
        // With a 600px header, collapsedOffset is 600. With a 1500px header it is capped at 1280,
        // which keeps 160dp of the panel on screen.
        val collapsedOffset = min(sheetHeight.toFloat(), available)

        val context = LocalContext.current

        // Opens or closes the panel and animates it to the matching position.
        fun settle(open: Boolean) {
            expanded = open
            // Opening with coaching on makes the same SharedCoach.dragged call as the bubble's
            // action.
            if (open && coach) SharedCoach.dragged(context)
            settleJob?.cancel()
            settleJob = scope.launch {
                // expanded flips before the animation starts, so the icon and the back handler
                // change at once while the offset is still moving.
                animate(if (offset < 0f) collapsedOffset else offset, if (open) 0f else collapsedOffset) { value, _ ->
                    offset = value
                }
            }
        }

        LaunchedEffect(coach) { if (coach) SharedCoach.load(context) }
        // On first composition sheetHeight is 0, so collapsedOffset and offset are 0. Once the
        // header is measured, this effect reruns and moves the panel to its resting point.
        // expanded survives recreation but offset does not, so this also restores the position.
        LaunchedEffect(sheetHeight) { offset = if (expanded) 0f else collapsedOffset }

        BackHandler(enabled = expanded) {
            settle(false)
        }

        // Rebuilt whenever collapsedOffset changes, so the clamps below use the current limit.
        // offset is read through state, so it is always current.
        val connection = remember(collapsedOffset) {
            object : NestedScrollConnection {
                // Upward scrolls first pull the panel open.
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    val current = if (offset < 0f) collapsedOffset else offset
                    // Only upward movement (negative y) is taken, and only while the panel is not
                    // yet fully open.
                    if (available.y >= 0f || current <= 0f) return Offset.Zero
                    // Example: current 600 and available −100 give next 500, and all of it is
                    // consumed. With available −700, only −600 is consumed and the content scrolls
                    // the remaining −100.
                    val next = (current + available.y).coerceIn(0f, collapsedOffset)
                    offset = next
                    return Offset(0f, next - current)
                }

                // Downward scrolls left over by the content push the panel back down.
                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    val current = if (offset < 0f) collapsedOffset else offset
                    // Only downward scroll that the content left over moves the panel, so the
                    // content scrolls back to its top before the panel drops.
                    if (available.y <= 0f || current >= collapsedOffset) return Offset.Zero
                    val next = (current + available.y).coerceIn(0f, collapsedOffset)
                    offset = next
                    return Offset(0f, next - current)
                }

                /**
                 * A fling in mid-travel snaps the panel to an end and consumes all velocity, so
                 * the content does not fling as well. A velocity of exactly 0 closes it.
                 */
                override suspend fun onPreFling(available: Velocity): Velocity {
                    val current = if (offset < 0f) collapsedOffset else offset
                    if (current <= 0f || current >= collapsedOffset) {
                        if (collapsedOffset > 0f && expanded != (current <= 0f)) settle(current <= 0f)
                        return Velocity.Zero
                    }
                    settle(available.y < 0f)
                    return available
                }
            }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Measured so that its height drives collapsedOffset. It is drawn first, so the panel
            // paints over it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { sheetHeight = it.height },
            ) {
                header()
            }

            // Before a position is set the panel sits at the collapsed offset.
            val layoutOffset = if (offset < 0f) collapsedOffset else offset

            // The offset moves the panel down, and the bottom padding of the same size keeps its
            // content inside the visible part of the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { IntOffset(x = 0, y = layoutOffset.toInt()) }
                    .padding(bottom = with(density) { layoutOffset.toDp() })
                    .background(C.bg)
                    .nestedScroll(connection),
            ) {
                // Handle: tap toggles the panel, vertical drags move it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(C.surface)
                        .draggable(
                            state = rememberDraggableState { delta ->
                                offset = (offset + delta).coerceIn(0f, collapsedOffset)
                            },
                            orientation = Orientation.Vertical,
                            onDragStarted = { settleJob?.cancel() },
                            onDragStopped = { velocity ->
                                settle(if (velocity != 0f) velocity < 0f else offset < collapsedOffset / 2f)
                            },
                        )
                        .clickable { settle(!expanded) }
                        .padding(start = S.md, top = S.xs, end = S.sm, bottom = S.sm)
                        .testTag("calendar-day-handle"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(modifier = Modifier.width(56.dp).height(6.dp).clip(Radii.pill).background(C.borderStrong))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = S.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, modifier = Modifier.weight(1f), color = C.ink, fontWeight = FontWeight.Bold, style = Txt.body)
                        Box(
                            modifier = Modifier.size(36.dp).clip(Radii.round).background(C.raise),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Points down while expanded and up while collapsed.
                            Icon(
                                imageVector = if (expanded) Ink.expandMore else Ink.expandLess,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = C.iconTone,
                            )
                        }
                    }
                }

                // The weight gives the content all the height left below the handle.
                Box(modifier = Modifier.fillMaxWidth().weight(weight = 1f, fill = true), contentAlignment = Alignment.TopStart) {
                    content()
                }
            }

            // Hidden once the panel is open; the coach bubble can also be dismissed through its
            // action.
            if (coach && SharedCoach.drag && !expanded) {
                // Drag coach mark, placed just above the panel's top edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset {
                            IntOffset(
                                x = 0,
                                y = (layoutOffset - with(density) { 132.dp.toPx() }).toInt().coerceAtLeast(0),
                            )
                        },
                ) {
                    CoachBubble(
                        drawable = R.drawable.game_coach_swipe,
                        text = stringResource(R.string.mobile_csCoachDrag),
                        modifier = Modifier.align(Alignment.Center),
                        action = { SharedCoach.dragged(context) },
                    )
                }
            }
        }
    }
}

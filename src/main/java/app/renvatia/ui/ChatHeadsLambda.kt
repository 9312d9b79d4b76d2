/*
 * Draws a draggable stack of conversation avatars inside a BoxWithConstraints, each with a pulsing
 * red ring and with a small red dot on the stack's top-right. A long press starts a drag that
 * moves a remembered position. While dragging, a circular target appears near the bottom centre,
 * and releasing within 1.4 head widths of it marks every shown conversation as dismissed in the
 * shared map. A tap opens the first conversation's id through onOpen. Pulse and ring alpha arrive
 * as states owned by the caller.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.renvatia.net.ChatApi

internal class ChatHeadsLambda(
    private val density: Density,
    private val heads: List<ChatApi.Conversation>,
    private val onOpen: (String) -> Unit,
    private val dismissed: SnapshotStateMap<String, Boolean>,
    private val me: String?,
    private val pulse: State<Float>,
    private val ringAlpha: State<Float>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val widthPx = with(density) { scope.maxWidth.toPx() }
        val heightPx = with(density) { scope.maxHeight.toPx() }
        val headPx = with(density) { HEAD.toPx() }
        // Starts 16 px in from the right edge and 28% down, e.g. width 1080 and head 168 px give x
        // = 896. It is remembered without keys, so later size changes leave it where it is.
        val pos = remember { mutableStateOf(Offset(widthPx - headPx - 16f, heightPx * 0.28f)) }
        val drag = remember { mutableStateOf(false) }
        // Recomputed on each composition: centred horizontally and 2.2 heads above the bottom,
        // e.g. height 2000 and head 168 give y = 1630.4.
        val endPos = Offset(widthPx / 2f - headPx / 2f, heightPx - headPx * 2.2f)
        // Uses the same 1.4-head radius as the drop test in onDragEnd, so the highlight matches
        // what release will do.
        val dragOver: Boolean = drag.value && pos.value.minus(endPos).getDistance() < headPx * 1.4f
        val endTarget = rememberUpdatedState(endPos)
        val headSize = rememberUpdatedState(headPx)
        // Drop target shown while a head is dragged; dropping on it dismisses the heads
        if (drag.value) {
            Box(
                modifier = Modifier.offset {
                    IntOffset(
                        endPos.x.toInt(),
                        endPos.y.toInt()
                    )
                }.size(HEAD).clip(CircleShape).background(if (dragOver) C.red else C.navy.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Ink.close,
                    contentDescription = null,
                    modifier = Modifier.size(if (dragOver) 34.dp else 26.dp),
                    tint = C.onBlue,
                )
            }
        }
        // The offset lambda reads pos during placement, so dragging moves the stack without
        // recomposing it.
        val dragMod = Modifier.offset {
            IntOffset(
                pos.value.x.toInt(),
                pos.value.y.toInt()
            )
        }.pointerInput(heads.map { it.id }) { detectDragGesturesAfterLongPress(
            onDragStart = { drag.value = true },
            onDrag = { change, delta -> change.consume()
                pos.value = pos.value.plus(delta) },
            onDragEnd = endPos@{ drag.value = false
                // A drop inside the radius dismisses every head in the stack, not only one.
                if (Offset(
                        pos.value.x - endTarget.value.x,
                        pos.value.y - endTarget.value.y
                    ).getDistance() < headSize.value * 1.4f
                ) { heads.forEach { dismissed[it.id] = true } } },
            onDragCancel = { drag.value = false },
        ) }
        // heads must be non-empty here, since first() throws on an empty list.
        Box(
            modifier = dragMod.clickable { onOpen(heads.first().id) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn in reverse so the first conversation lands on top. Each earlier-drawn head
            // shifts 10 dp further left, e.g. with three heads the offsets are -20, -10 and 0 dp.
            heads.asReversed().forEachIndexed index@{ i: Int, c: ChatApi.Conversation ->
                c.others(me).firstOrNull()?.person
                Box(
                    modifier = Modifier.offset(((heads.size - 1 - i) * -10).dp, 0.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.size(HEAD + 8.dp).graphicsLayer { scaleX = pulse.value
                            scaleY = pulse.value }.border(3.dp, C.red.copy(alpha = ringAlpha.value), CircleShape)
                    )
                    Box(modifier = Modifier.shadowCircle()) {
                        ChatRoomAvatar(conv = c, me = me, size = HEAD)
                    }
                }
            }
            // Aligned to the outer box's top-right corner and drawn after the avatars, so it sits
            // above them.
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp).clip(CircleShape).background(C.red).border(2.dp, C.surface, CircleShape))
        }
    }
}

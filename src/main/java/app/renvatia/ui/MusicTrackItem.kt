/*
 * Renders one entry of a track list by index: a TrackRow, then the track's shared message in curly
 * quotes underneath if that message is not blank. The class holds the tracks, the current playback
 * state and three caller-owned mutable states. invoke reads justAdded and freshIds while
 * composing, so changing either one recomposes the entry with the new highlight. menuFor is only
 * handed to the menu action.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class MusicTrackItem(
    private val items: List<app.renvatia.net.MusicApi.Track>,
    private val now: app.renvatia.player.Music.Now,
    private val ctx: android.content.Context,
    private val list: List<app.renvatia.net.MusicApi.Track>,
    private val menuFor: androidx.compose.runtime.MutableState<app.renvatia.net.MusicApi.Track?>,
    private val justAdded: androidx.compose.runtime.MutableState<String?>,
    private val freshIds: androidx.compose.runtime.MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(index: Int) {
            // index must lie within items; items[index] throws for any index outside its bounds.
            val t = items[index]
            // The play and menu lambdas are remembered with their inputs as keys, so a new lambda
            // is built only when ctx, list or t changes. The highlight is on when the track id
            // equals justAdded or appears in freshIds. For example, with justAdded null and
            // freshIds {"a"}, only track "a" is highlighted.
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier,
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
                content = {
                    TrackRow(
                        track = t,
                        isPlaying = now.id == t.id,
                        onClick = remember(ctx, list, t) { trackPlayAction(ctx, list, t) },
                        onMore = remember(t) { trackMenuAction(t, menuFor) },
                        isNew = t.id == justAdded.value || freshIds.value.contains(t.id)
                    )
                    val message = t.sharedMessage?.takeIf { it.isNotBlank() }
                    if (message != null) {
                        // The message is shown only when it is non-null and not blank. A message
                        // of "   " therefore shows nothing, while "hi" is shown as “hi”, padded
                        // 52dp from the start.
                        androidx.compose.material3.Text(
                            text = "\u201c" + message + "\u201d",
                            modifier = androidx.compose.ui.Modifier.padding(start = 52.dp, top = 1.dp, bottom = 2.dp),
                            color = C.muted,
                            style = Txt.xs
                        )
                    }
                }
            )
    }
}

/*
 * The playback state for composables. It reads Music.now and, while a song plays, refreshes it
 * twice a second so positions move. It never connects to the player, so with nothing playing it
 * only returns the idle state.
 */
package app.renvatia.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/** The current Music.Now, kept fresh while playing. */
@Composable
fun rememberPlayerNow(): Music.Now {
    val now = Music.now.value
    LaunchedEffect(now.playing) {
        while (now.playing) {
            delay(500)
            Music.refresh()
        }
    }
    return now
}

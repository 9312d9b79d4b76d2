/*
 * What the video host shows over the app: the movie opened from a shared link or a shelf (null
 * when none), and whether the activity is in picture-in-picture. Both are Compose state.
 */
package app.renvatia.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renvatia.net.MusicApi

/** The open movie and the picture-in-picture flag. */
object VideoHost {
    /** The movie being shown; null closes it. */
    var movie: MusicApi.Movie? by mutableStateOf(null)

    /** True while the activity is in picture-in-picture mode. */
    var pip: Boolean by mutableStateOf(false)
}

/*
 * Decides what the music pane of the Today widget shows beside the song: a moving wave while the
 * player plays, a still one while it is paused, nothing when no song is loaded or when the last
 * layout drawn had no music pane. follow reads WidgetPlayback (the application calls it on every
 * playback change, before the widget refresh that draws the result), hidden is called by the
 * layouts that have no music pane, and install takes the state of the player at start.
 */
package app.renvatia.widget

import android.app.Application
import android.content.Context
import app.renvatia.player.WidgetPlayback

/** The widget's playback wave. */
object WidgetWave {
    /** What the wave shows. */
    enum class Shown { None, Still, Moving }

    /** The wave the next layout draws. */
    @Volatile
    var shown: Shown = Shown.None
        private set

    fun install(app: Application) {
        follow(app)
    }

    /** Follows the published playback: moving while it plays, still while paused, none without it. */
    @Suppress("UNUSED_PARAMETER")
    fun follow(ctx: Context) {
        val playback = WidgetPlayback.state.value
        shown = when {
            playback == null -> Shown.None
            playback.playing -> Shown.Moving
            else -> Shown.Still
        }
    }

    /** The drawn layout has no music pane, so no wave is shown until the next follow. */
    fun hidden() {
        shown = Shown.None
    }
}

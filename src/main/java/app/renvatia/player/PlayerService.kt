/*
 * The music player of the process: an ExoPlayer inside a Media3 MediaSessionService, which Music
 * reaches through a MediaController and the system through its media notification. Audio goes
 * through the SoundEq equaliser. Requests to the app's own host carry the signed-in user's bearer
 * token. Every player change is published to WidgetPlayback for the Today widget, under the
 * signed-in user as owner. The service ends with the task when nothing is playing.
 */
package app.renvatia.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.renvatia.net.RenvaTiaAuth
import kotlinx.coroutines.runBlocking

/** Hosts the music player and its media session. */
@UnstableApi
class PlayerService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        SoundEq.load(this)
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(SoundEq.processor())).build()
        }
        val player = ExoPlayer.Builder(this, renderers)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, authorized(this))))
            .build()
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                WidgetPlayback.publish(player, RenvaTiaAuth.userId(this@PlayerService))
            }
        })
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: android.content.Intent?) {
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        session?.let {
            it.player.release()
            it.release()
        }
        session = null
        WidgetPlayback.clear()
        super.onDestroy()
    }

    private companion object {
        const val APP_HOST = "app-host.example"

        /** HTTP for the player: the bearer token is added to HTTPS requests for the app's host only. */
        fun authorized(ctx: Context): ResolvingDataSource.Factory =
            ResolvingDataSource.Factory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)) { spec ->
                if (spec.uri.scheme != "https" || spec.uri.host != APP_HOST) return@Factory spec
                val token = runBlocking { RenvaTiaAuth.accessToken(ctx) } ?: return@Factory spec
                spec.withAdditionalHeaders(mapOf("Authorization" to "Bearer $token"))
            }
    }
}

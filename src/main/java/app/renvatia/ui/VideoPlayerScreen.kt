/*
 * Shows a full-screen player for one catalogue movie and builds the VideoSource it plays.
 * Subtitles load in the background, and a new source is built when they arrive. Playback callbacks
 * report the stored position to the server and keep the adult idle timer fresh.
 * catalogueVideoSource builds the source for this screen.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.renvatia.net.AdultApi
import app.renvatia.net.AdultIdle
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.VideoSource
import app.renvatia.player.VideoSubtitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The full-screen video player for a catalogue movie: streams the original file,
 * offers its subtitles, and remembers where you stopped so the next play can resume.
 */
@Composable
fun VideoPlayerScreen(movie: MusicApi.Movie, onClose: () -> Unit, adult: Boolean = false) {
    val context = LocalContext.current
    val userId = RenvaTiaAuth.userId(context)
    // Subtitles come from the catalogue; an adult movie loads none.
    var subs by remember(userId, movie.fileId) { mutableStateOf<List<VideoSubtitle>>(emptyList()) }
    // The effect restarts when the user, file or adult flag changes. Adult movies return at once,
    // so subs stays empty for them.
    LaunchedEffect(userId, movie.fileId, adult) {
        if (adult) return@LaunchedEffect
        // runCatching swallows a failed subtitle request and leaves the current list unchanged.
        // Each result is mapped to a URL for its original file.
        runCatching { MusicApi.movieSubtitles(context, movie.fileId) }.getOrNull()?.let { list ->
            subs = list.map { s ->
                VideoSubtitle("https://media.example/api/files/${s.fileId}/view?v=orig", s.name, s.mime)
            }
        }
    }
    // Rebuild the source once the subtitles have arrived.
    val source = remember(userId, movie.fileId, adult, subs) {
        // Because subs is a remember key, a second source is built once the subtitles have loaded.
        catalogueVideoSource(movie, userId, adult, subs)
    }
    // Progress is reported only when the stored position changes; near the end it resets to 0.
    val lastSentMs = remember(source.key) { mutableLongStateOf(0L) }
    val onProgress: (Long, Long) -> Unit = remember(lastSentMs, context, userId, adult, movie) {
        { pos, dur ->
            val stored = if (dur > 0 && pos > dur - 30_000) 0L else pos.coerceAtLeast(0L)
            // For example, with dur 600_000 and pos 580_000, pos exceeds 570_000, so 0 is stored.
            // With pos 100_000, 100_000 is stored. A repeat of the same value sends nothing.
            if (stored != lastSentMs.longValue) {
                lastSentMs.longValue = stored
                // Each change starts a new IO coroutine that is not tied to composition, so a
                // report may still run after the screen closes.
                CoroutineScope(Dispatchers.IO).launch { reportProgress(context, userId, adult, movie, stored) }
            }
        }
    }
    // While an unlocked adult movie plays, keep the adult session from idling out.
    val onPlayingChange: (Boolean) -> Unit = remember(adult) {
        { playing ->
            if (adult && playing && AdultApi.unlocked) {
                // The timer is refreshed only when playing is true, the movie is adult and
                // AdultApi.unlocked holds. A false value does nothing.
                AdultIdle.touch()
            }
        }
    }
    RenvaTiaVideo(
        source = source,
        modifier = Modifier.fillMaxSize(),
        onBack = onClose,
        onProgress = onProgress,
        onPlayingChange = onPlayingChange,
    )
}

/**
 * Saves [ms] as [movie]'s resume point while [userId] is still signed in; a private ([adult]) movie
 * goes with the private shelf's headers. A failed report is dropped: the next one carries on.
 */
private suspend fun reportProgress(ctx: Context, userId: String?, adult: Boolean, movie: MusicApi.Movie, ms: Long) {
    if (RenvaTiaAuth.userId(ctx) != userId) return
    runCatching {
        if (adult) AdultApi.call(ctx, "PATCH", "/api/movies/${movie.id}", JSONObject().put("resumeMs", ms))
        else MusicApi.setResume(ctx, movie.id, ms)
    }
}

/**
 * The key joins userId and fileId, so a null userId becomes the text "null" in the key. The resume
 * position comes from movie.resumeMs.
 */
fun catalogueVideoSource(
    movie: MusicApi.Movie,
    userId: String?,
    adult: Boolean,
    subtitles: List<VideoSubtitle> = emptyList(),
): VideoSource = VideoSource(
    "movie:$userId:${movie.fileId}",
    "https://media.example/api/files/${movie.fileId}/view?v=orig",
    movie.title,
    movie.resumeMs,
    subtitles,
    adult,
    true,
)

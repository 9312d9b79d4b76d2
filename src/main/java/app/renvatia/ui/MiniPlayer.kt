/*
 * Draws the compact bottom player bar from a snapshot of the current playback and derives a stable
 * background scene image for each track. The bar renders only while a track is loaded. Progress,
 * title, artist, cover and play state come from that snapshot. The buttons send commands to Music,
 * and the next snapshot changes what is drawn.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.player.Music
import app.renvatia.player.rememberPlayerNow
import coil.compose.AsyncImage

/** Per-track, per-mode stage background: the track id is hashed into one of
 *  35 numbered scenes for the light or dark mode. */
fun nowPlayingScene(trackId: String, dark: Boolean): String {
    // Example: trackId "a" gives h = 97, and 97 % 35 = 27, so the scene number is "28".
    var h = 0L
    // 32-bit unsigned string hash
    for (c in trackId) h = (h * 31 + c.code) and 0xffffffffL
    // h % 35 falls in 0..34, so adding 1 gives 1..35, zero-padded to two digits such as "07"; the
    // same id and mode always pick the same scene.
    val i = (h % 35 + 1).toString().padStart(2, '0')
    val mode = if (dark) "dark" else "light"
    return "https://media.example/graphics/now-playing-$mode-$i.webp"
}

/** Bottom player bar: progress line, optional per-track scene behind a
 *  scrim, spectrum strip, cover, title over artist and transport buttons.
 *  Tapping the bar opens the player. */
@Composable
fun MiniPlayer(onOpenNowPlaying: () -> Unit) {
    val n = rememberPlayerNow()
    // With no track loaded the composable emits nothing, so the bar disappears rather than showing
    // empty fields.
    if (n.id == null) return
    // For example, 30000 ms into a 120000 ms track gives 0.25; a zero duration gives 0, and the
    // clamp stops a position past the end from overfilling the bar.
    val frac = if (n.durationMs > 0) (n.positionMs.toFloat() / n.durationMs).coerceIn(0f, 1f) else 0f
    val surface = C.surface
    Column(
        Modifier.fillMaxWidth().background(surface).clickable(onClick = onOpenNowPlaying),
    ) {
        // Progress line
        Box(Modifier.fillMaxWidth().height(2.dp).background(C.border)) {
            Box(Modifier.fillMaxWidth(frac).height(2.dp).background(C.blue))
        }
        // Min intrinsic height sizes this box to its Row content, so the image and scrim filled
        // via matchParentSize stretch to that height rather than setting it.
        Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // n.id is non-null here because of the early return above; the image is drawn only when
        // the art3d style flag is on.
        if (C.style.art3d) AsyncImage(
            model = nowPlayingScene(n.id!!, C.isDark()),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Scrim ladder: mostly opaque on the left, easing to translucency
        // toward the artwork on the right.
        Box(Modifier.matchParentSize().background(androidx.compose.ui.graphics.Brush.horizontalGradient(listOf(
            surface.copy(alpha = .92f), surface.copy(alpha = .70f), surface.copy(alpha = .15f)))))
        // Spectrum strip along the lower edge, over the picture.
        SpectrumLine(
            rememberSpectrum(n.playing),
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(18.dp),
        )
        // Declared last, so the cover, text and buttons sit above the image, scrim and spectrum.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In terminal style the play and next buttons get no backing disc.
            val btnHole = if (C.style.terminal) Color.Transparent else surface.copy(alpha = .55f)
            // Cover
            Box(
                Modifier.size(36.dp).clip(Radii.sm).background(C.hover),
            ) {
                if (n.coverUrl != null)
                    RemoteThumb(n.coverUrl, Modifier.size(36.dp))
                else Text("🎵", Modifier.align(Alignment.Center), style = Txt.lg)
            }
            // Title over artist
            Column(Modifier.weight(1f)) {
                Text(n.title, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When there is no artist, the second text line is left out entirely.
                n.artist?.let { Text(it, color = C.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            IconButton(onClick = { Music.toggle() }, Modifier.clip(CircleShape).background(btnHole)) {
                Icon(
                    if (n.playing) Ink.pause else Ink.play,
                    contentDescription = null,
                    tint = if (C.style.terminal) C.onPress else C.ink,
                )
            }
            IconButton(onClick = { Music.next() }, Modifier.clip(CircleShape).background(btnHole)) {
                Icon(Ink.next, contentDescription = null)
            }
            // This button always uses the translucent disc, even in terminal style.
            IconButton(onClick = { Music.stop() }, Modifier.clip(CircleShape).background(surface.copy(alpha = .55f))) {
                Icon(Ink.close, contentDescription = null)
            }
        }
        } // end content box
    }
}

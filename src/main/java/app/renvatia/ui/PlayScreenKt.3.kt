/*
 * Renders one track as a tappable list row that reflects its metadata, whether the app is offline,
 * and the track's download state. TrackRow reads the cache's offline flag as Compose state, so
 * rows recompose when offline mode starts or ends. It asks the offline store about each track to
 * choose dimming and download markers. mmss formats the duration in the subtitle. Tap and long
 * press go to the caller's callbacks, and the menu button reuses the long-press one.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi

@Composable
private fun TrackRow(track: MusicApi.Track, isPlaying: Boolean, onClick: () -> Unit, onMore: () -> Unit,
                     isNew: Boolean = false) {
    // While offline, tracks that are not downloaded are dimmed; new tracks get a blue frame and a NEW badge
    val tag = app.renvatia.net.ApiCache.offlineSince.collectAsState().value
    val dimmed = tag != null && !app.renvatia.player.Offline.isDownloaded(track.id)
    // Clipping comes before the background and click handling, so the tint and ripple follow the
    // rounded corners. Padding comes last, so it sits inside the clickable area.
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (dimmed) 0.38f else 1f)
            .clip(Radii.md)
            .background(if (isPlaying || isNew) C.blue.copy(alpha = 0.08f) else Color.Transparent)
            .then(if (isNew) Modifier.border(1.dp, C.blue, Radii.md) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = onMore)
            .padding(horizontal = S.xs, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(S.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(Radii.sm).background(C.hover),
            contentAlignment = Alignment.Center
        ) {
            // Tracks without a cover URL show a muted note icon in the same 48dp box.
            if (track.coverUrl != null) app.renvatia.ui.RemoteThumb(track.coverUrl, Modifier.size(48.dp))
            else Icon(Ink.musicNote, null, Modifier.size(22.dp), tint = C.muted)
            if (isPlaying) {
                // The overlay is drawn after the thumbnail, so it covers it. matchParentSize keeps
                // the overlay at the box's size without enlarging it.
                Box(Modifier.matchParentSize().background(C.navy.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Ink.graphicEq, null, Modifier.size(22.dp), tint = C.onBlue)
                }
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isNew) Text(stringResource(R.string.mobile_thNew),
                    Modifier.padding(end = 6.dp).clip(Radii.sm).background(C.blue)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = C.onAccent, style = Txt.xs, fontWeight = FontWeight.Bold)
                Text(track.title,
                    style = Txt.body, fontWeight = if (isPlaying || isNew) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isPlaying) C.blueText else C.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Null parts are dropped before joining, so separators only appear between present
            // values. For example, artist "X", 185000 ms and sharedFrom "user" give "X · 3:05 ·
            // @user". The sender is hidden when the track belongs to a shared collection.
            Text(
                listOfNotNull(track.artist, track.durationMs?.let { mmss(it.toLong()) },
                    track.sharedFrom?.takeUnless { track.sharedCollection }?.let { "@$it" })
                    .joinToString(" · "),
                style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Download markers
        if (app.renvatia.player.Offline.isDownloaded(track.id))
            // The downloaded check wins, so a row shows at most one download marker.
            Icon(Ink.taskAlt, null, Modifier.size(18.dp), tint = C.green)
        else if (app.renvatia.player.Offline.isWorking(track.id))
            Icon(Ink.download, null, Modifier.size(18.dp), tint = C.muted)
        // The favorite star is independent of the download marker and can appear beside it.
        if (track.isFavorite) Icon(Ink.star, null, Modifier.size(18.dp), tint = C.yellow)
        // Row menu button
        IconButton(onClick = onMore, modifier = Modifier.size(36.dp)) {
            Icon(Ink.more, null, tint = C.muted, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Integer division truncates, so 185999 ms gives 185 s and "3:05". Minutes never roll into hours:
 * 3725000 ms gives "62:05".
 */
private fun mmss(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

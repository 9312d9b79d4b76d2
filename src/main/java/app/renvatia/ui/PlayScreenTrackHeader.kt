/*
 * Builds a one-line header for a group of shared tracks, naming the sharer and any playlist, with
 * a "play all" action that hands the whole list to Music.play.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.player.Music

@Composable
fun LazyItemScope.PlayScreenTrackHeader(list: List<MusicApi.Track>, who: String, context: Context) {
    val title = stringResource(R.string.mobile_playFromWho, list.firstOrNull()?.sharedName?.takeIf { it.isNotBlank() } ?: "@" + who.substringBefore('\u0000'))
    // Null for an empty list or a track with no playlist, which drops the " · ♫ " suffix below.
    val playlistCtx = list.firstOrNull()?.sharedPlaylistTitle
    Row(Modifier.fillMaxWidth().padding(top = S.xs, bottom = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(title + (playlistCtx?.let { " · ♫ " + it } ?: ""), Modifier.weight(1f), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm, maxLines = 1)
        // Passes the media items built from the full list, not just the first track, together with the
        // context.
        Text(stringResource(R.string.mobile_playPlayAll), Modifier.clickable { Music.play(context, list.toMediaItems()) }.padding(S.xs), color = C.blueText, style = Txt.xs)
    }
}

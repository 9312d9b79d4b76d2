/*
 * Builds the track menu's bottom-sheet body as one padded column and hands every action, callback
 * and dialog flag on to TrackMenuSectionContent inside a SectionCard. The error state is read here
 * for the banner and is also passed down. Any message written into it below therefore shows above
 * the card, and setting it back to null hides the banner again.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.common.MediaItem
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom-sheet content of the track menu: title, optional artist, an error banner while
 * [error] holds a message, and the action card below.
 */
@Composable
internal fun ColumnScope.TrackMenuSheetContent(
    track: MusicApi.Track,
    error: MutableState<String?>,
    context: Context,
    item: MediaItem?,
    onDismiss: () -> Unit,
    onCut: () -> Unit,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    playlists: List<MusicApi.Playlist>,
    renameOpen: MutableState<Boolean>,
    categoryOpen: MutableState<Boolean>,
    chatOpen: MutableState<Boolean>,
    shareOpen: MutableState<Boolean>,
) {
    // Horizontal padding uses S.md and the bottom gets extra S.xl room. S.sm separates the title,
    // artist, banner and card.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md)
            .padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(track.title, color = C.ink, style = Txt.h3)
        // The artist gets its own line below the title, in the smaller type.
        track.artist?.let {
            Text(it, color = C.muted, style = Txt.sm)
        }
        // Reading error.value here makes the sheet recompose whenever the message changes.
        error.value?.let { Banner(it, BannerTone.Danger) }
        SectionCard {
            // The arguments are positional, so their order must match TrackMenuSectionContent's
            // parameters. Here error comes after playlists, not in this function's own parameter
            // order.
            TrackMenuSectionContent(track, context, item, onDismiss, onCut, scope, onChanged, playlists, error, renameOpen, categoryOpen, chatOpen, shareOpen)
        }
    }
}

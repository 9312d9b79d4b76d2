/*
 * The recorded tracks (Travel › More › Tracks), newest first: each with its name, length, time and
 * average speed, and a delete button that removes its file.
 */
package app.renvatia.travel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.travel.data.TrackRecord
import app.renvatia.travel.data.TrackRepository
import app.renvatia.travel.ui.nav.PageHeader
import app.renvatia.travel.ui.nav.metres
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable

/**
 * Lists the recorded tracks and lets each be deleted. The list is read from TrackRepository once,
 * when the screen is first composed, and is read again only after a delete. Each row shows the
 * name and a summary line built from the track's distance, its h:mm:ss duration and its average
 * speed. Tapping a row's delete icon removes that track through the repository, and the whole list
 * is then reloaded. When the list is empty, a notice is shown above the empty LazyColumn.
 */
@Composable
fun TracksScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Held in remember state, so the repository is not read again on recomposition; assigning a
    // new list after a delete is what redraws the rows.
    var tracks by remember { mutableStateOf(TrackRepository.loadTracks(ctx)) }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        PageHeader(stringResource(R.string.mobile_navTracks), onBack)
        if (tracks.isEmpty()) Text(stringResource(R.string.mobile_navNoTracks), Modifier.padding(S.md), style = Txt.body, color = C.muted)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by id keeps each row tied to its own track when a delete shifts the ones
            // after it.
            items(tracks, key = { it.id }) { t ->
                Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(t.name, style = Txt.body, color = C.ink)
                        // For example, 12345.0 m gives "12.3 km", 3725 s gives "1:02:05", and 23.6
                        // km/h is rounded by "%.0f" to "24".
                        Text(stringResource(R.string.mobile_navTrackLine, metres(t.distanceMeters), duration(t), "%.0f".format(t.averageSpeedKmh)),
                            style = Txt.sm, color = C.muted)
                    }
                    // The list is reloaded from the repository rather than trimmed in memory, so
                    // it shows whatever the repository holds after the delete; both calls run
                    // inside the click handler.
                    Column(Modifier.pressable { TrackRepository.deleteTrack(ctx, t.id); tracks = TrackRepository.loadTracks(ctx) }.padding(S.sm)) {
                        TracksScreenDeleteIcon()
                    }
                }
            }
        }
    }
}

/** The track's time as h:mm:ss. */
private fun duration(t: TrackRecord) = t.durationSeconds.let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

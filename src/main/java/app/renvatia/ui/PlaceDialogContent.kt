/*
 * Shows where one photo entry was taken, as a full-screen map with a close control and an info
 * card on top of it. The coordinates come in separately from the entry, and the same lat and lng
 * feed the pin, the printed coordinates, the navigate action and both external map links. The
 * entry's body is used three ways: it is the pin body (an empty string when null), it is shown as
 * a note only when not blank, and it becomes the navigation label. For the label it is cut to 40
 * characters, or replaced by a string resource when null or blank. The context and zone arguments
 * are needed for the date and time line and for starting the external actions.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.StoriesPinMap
import app.renvatia.net.HomeApi
import app.renvatia.net.LocalDay
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

// Full-screen content of the place dialog for one photo entry.
@Composable
internal fun PlaceDialogContent(
    entry: HomeApi.Entry,
    lat: Double,
    lng: Double,
    onClose: () -> Unit,
    context: Context,
    zone: String,
) {
    // Box draws its children in declaration order, so the map must come first for the close
    // control and the card to sit on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg),
    ) {
        // Full-screen map with a single pin at the photo's coordinates.
        // Tapping the pin does nothing.
        val pin = StoriesApi.StoryPin(
            id = entry.id,
            lat = lat,
            lng = lng,
            caption = entry.body ?: "",
            imageUrl = entry.thumbUrl,
            takenAt = entry.at,
        )
        // The list always holds exactly one pin, and a tap on it does nothing.
        StoriesPinMap(
            pins = listOf(pin),
            onPinClick = {},
            modifier = Modifier.fillMaxSize(),
        )

        // Close (✕), top-left.
        Text("✕", style = Txt.lg, color = C.ink, modifier = Modifier
            .align(Alignment.TopStart)
            .statusBarsPadding()
            .padding(S.md)
            .background(C.surface)
            .pressable { onClose() }
            .padding(horizontal = S.md, vertical = S.xs))

        // Bottom info card: thumb, date and time, coordinates, the photo's
        // note, then the navigate action.
        Column(
            verticalArrangement = Arrangement.spacedBy(S.sm),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(S.md)
                .background(C.surface, Radii.xl)
                .padding(S.md),
        ) {
            // The thumbnail and spacer have fixed widths, and the text column takes the rest
            // through weight(1f), so a long note wraps or ellipsizes instead of pushing the
            // thumbnail aside.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumb(entry.thumbUrl, Modifier.size(56.dp).clip(Radii.md))
                Spacer(Modifier.width(S.sm))
                Column(modifier = Modifier.weight(1f)) {
                    // The date part goes through LocalDay.of with the context, while the clock
                    // part uses the zone argument; the two are joined with a middle dot.
                    Text(
                        "${prettyDate(LocalDay.of(context, entry.at))} · ${clockOf(entry.at, zone)}",
                        color = C.ink,
                        fontWeight = FontWeight.SemiBold,
                        style = Txt.sm,
                    )
                    // Each coordinate is printed with five decimals, so lat 48.8566 shows as
                    // 48.85660.
                    Text("%.5f, %.5f".format(lat, lng), style = Txt.xs, color = C.muted)
                    // A null or blank body shows no note line, and a long note is cut to two lines
                    // with an ellipsis.
                    entry.body?.takeIf { it.isNotBlank() }?.let { note ->
                        Text(note, style = Txt.xs, color = C.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            // Navigate to the photo's place.
            PrimaryButton(
                text = "➤ ${stringResource(R.string.mobile_navNavigate)}",
                onClick = {
                    val label = entry.body?.takeIf { it.isNotBlank() }?.take(40)
                        ?: context.getString(R.string.mobile_navPhotoPlace)
                    NavigateTo.open(context, lat, lng, label)
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // Open in Google Maps and Street View.
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both coordinates are put into the query as Kotlin prints a Double, so 48.8566
                // and 2.3522 give query=48.8566,2.3522. Equal weights split the row's width evenly
                // between the two buttons.
                SecondaryButton(
                    text = stringResource(R.string.mobile_gpOpenMaps),
                    onClick = { open(context, "https://www.google.com/maps/search/?api=1&query=$lat,$lng") },
                    modifier = Modifier.weight(1f),
                )
                // The same coordinates become the viewpoint of a pano map action, so this button
                // opens a street-level view of the spot rather than a search.
                SecondaryButton(
                    text = stringResource(R.string.mobile_streetView),
                    onClick = { open(context, "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=$lat,$lng") },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

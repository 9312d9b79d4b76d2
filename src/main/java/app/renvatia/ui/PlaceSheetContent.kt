/*
 * Shows one story's location as a full-screen map holding a single pin, with a close control in
 * the top corner and a card along the bottom. The card lists the coordinates and caption and
 * offers three actions: navigation through openStory, and two Google Maps web links built from the
 * same lat and lng and handed to open. Every action receives the caller's Context, which each
 * helper passes on.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.map.StoriesPinMap
import app.renvatia.net.StoriesApi.Story
import app.renvatia.net.StoriesApi.StoryPin
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

@Composable
internal fun PlaceSheetContent(lat: Double, lng: Double, story: Story, onClose: () -> Unit, ctx: Context) {
	Box(Modifier.fillMaxSize().background(C.bg)) {
		// The one pin takes the passed coordinates rather than anything stored on the story, turns
		// a null caption into an empty string, and ignores taps.
		StoriesPinMap(
			pins = listOf(StoryPin(story.id, lat, lng, story.caption ?: "", story.thumbUrl, story.takenAt)),
			onPinClick = {},
			modifier = Modifier.fillMaxSize(),
		)
		// Padding before the background sets the gap from the screen edge, while padding after it
		// sizes the tappable area.
		Text("✕", Modifier.align(Alignment.TopStart).statusBarsPadding().padding(S.md)
      .background(C.surface, RectangleShape).pressable(onClick = onClose).padding(horizontal = S.md, vertical = S.xs),
			style = Txt.lg, color = C.ink)
		Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
      .navigationBarsPadding().padding(S.md)
      .background(C.surface, RectangleShape).padding(S.md), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(S.sm)) {
			// Five decimals, so 48.858370 shows as 48.85837; format uses the default locale, so
			// some devices show a decimal comma.
			Text("%.5f, %.5f".format(lat, lng), style = Txt.xs, color = C.muted)
			// A null or blank caption adds no line at all.
			story.caption?.takeIf { it.isNotBlank() }?.let { Text(it, style = Txt.sm, color = C.ink, maxLines = 2) }
			PrimaryButton("➤ ${stringResource(R.string.mobile_navNavigate)}", { openStory(ctx, lat, lng, story) }, modifier = Modifier.fillMaxWidth())
      Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        SecondaryButton(stringResource(R.string.mobile_gpOpenMaps), { openSearchMap(lat, lng, ctx) }, modifier = Modifier.weight(1f))
        SecondaryButton(stringResource(R.string.mobile_streetView), { openStreetView(lat, lng, ctx) }, modifier = Modifier.weight(1f))
      }
		}
	}
}

private fun openSearchMap(lat: Double, lng: Double, ctx: Context) {
	// The search query is "lat,lng"; Kotlin's Double-to-string always uses a dot decimal, so the
	// URL is locale-independent.
	open(ctx, "https://www.google.com/maps/search/?api=1&query=$lat,$lng")
}

private fun openStreetView(lat: Double, lng: Double, ctx: Context) {
	// map_action=pano asks Maps for a Street View panorama at the given viewpoint.
	open(ctx, "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=$lat,$lng")
}

/** Starts navigation to the spot, labelled with the first 40 characters of the caption or a generic place name. */
private fun openStory(ctx: Context, storyLat: Double, storyLng: Double, story: Story) {
	// A blank caption falls back just like null, and a 55-character caption is cut to its first 40
	// characters.
	val name = story.caption?.takeIf { it.isNotBlank() }?.take(40) ?: ctx.getString(R.string.mobile_navPhotoPlace)
	NavigateTo.open(ctx, storyLat, storyLng, name)
}

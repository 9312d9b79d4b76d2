/*
 * Shows stories as a scrolling grid grouped by local calendar day, with an optional map card of
 * pins at the top and two pop-ups reached from that map. The map card's callbacks only set local
 * state. That state is read later to call onTap, list stacked pins in a dialog, or open a
 * PlaceSheet. Selection, paging and story taps stay with the caller through the callbacks.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import java.time.Instant
import java.time.ZoneId

@Composable
private fun JustifiedGallery(
    items: List<StoriesApi.Story>,
    selected: Set<String>,
    onTap: (StoriesApi.Story) -> Unit,
    onLongPress: (StoriesApi.Story) -> Unit,
    pins: List<StoriesApi.Story> = emptyList(),
    onPinTap: (String) -> Unit = {},
    showTimestamps: Boolean = false,
    maplibreEnabled: Boolean = false,
    onLoadMore: () -> Unit = {},
    mapTileUrlOverride: String? = null
) {
    val context = LocalContext.current
    // The zone is read once when this composable enters composition; later changes to the stored
    // zone id are not picked up until it re-enters.
    val zone = remember { ZoneId.of(RenvaTiaAuth.timeZoneId(context)) }
    // Every row is target tall. Its cells share the width after the gaps, so with a 360dp maxWidth
    // perRow is 360/112 = 3, and each cell is roughly (344 - 2*3)/3 ≈ 112.7dp wide.
    val gap = 3.dp; val target = 112.dp; val labelHeight = 22.dp
    val listState = rememberLazyListState()
    // A story tapped on the map card, handed on to onTap.
    var openedFromMap by remember { mutableStateOf<StoriesApi.Story?>(null) }
    // Map pins stacked at one point, listed in a small dialog.
    var stackedPins by remember { mutableStateOf<List<StoriesApi.StoryPin>?>(null) }
    // A single place pin, shown in a PlaceSheet.
    var openedPin by remember { mutableStateOf<StoriesApi.Story?>(null) }
    // measure first (constraints), fill inside -- row sizes need the real width
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // as many ~target-wide cells per row as fit, each row filling the width
        val perRow = (maxWidth / target).toInt().coerceAtLeast(1)
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(gap)
        ) {
            // The map card is the first list item only when the map is enabled and there is at
            // least one pin.
            if (maplibreEnabled && pins.isNotEmpty()) item {
                MapPinsCard(
                    pins = pins,
                    tileUrlOverride = mapTileUrlOverride,
                    onPinTap = onPinTap,
                    onSinglePinTap = { openedPin = it },
                    onStackedPinTap = { stackedPins = it },
                    onStoryTap = { openedFromMap = it },
                )
            }
            // groupBy keeps the order in which each day first appears, so the sections follow the
            // caller's ordering of items.
            items.groupBy { Instant.ofEpochMilli(it.takenAt).atZone(zone).toLocalDate() }
                .forEach { (day, dayItems) ->
                    if (showTimestamps) item {
                        // LocalDate.toString gives the ISO year-month-day form.
                        Text(day.toString(), Modifier.height(labelHeight))
                    }
                    // chunked leaves a shorter final row, so its cells stretch wider than the
                    // others.
                    items(dayItems.chunked(perRow)) { row ->
                        Row(
                            Modifier.fillMaxWidth().height(target),
                            horizontalArrangement = Arrangement.spacedBy(gap)
                        ) {
                            // weight(1f) splits the row equally among the cells actually present.
                            row.forEach { story ->
                                StoryCard(
                                    story, story.id in selected, { onTap(story) }, { onLongPress(story) },
                                    Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
            // reaching the end of the list asks for more
            item { LaunchedEffect(items.size) { onLoadMore() } }
        }
        // The state is cleared before onTap runs, so tapping the same story again later sets it
        // anew and starts a fresh effect.
        openedFromMap?.let { story ->
            LaunchedEffect(story) {
                openedFromMap = null
                onTap(story)
            }
        }
    }
    // Copied into a local so the nullable state can be smart-cast.
    val pinList = stackedPins
    if (pinList != null) {
        // Dismissing clears stackedPins, which removes the dialog on the next composition.
        Dialog(onDismissRequest = { stackedPins = null }, properties = DialogProperties()) {
            // only stories still in the gallery are listed
            val pinItems = pinList.map(StoriesApi.StoryPin::story)
                .filter { s -> items.any { it.id == s.id } }
            // If no pinned story is still in items, the dialog opens with an empty list.
            LazyColumn(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                // A tap opens the story and closes the dialog. Long press does nothing here.
                items(pinItems) { story ->
                    StoryCard(story, false, { onTap(story).also { stackedPins = null } }, {})
                }
            }
        }
    }
    // Copied into a local for the same smart-cast reason as pinList.
    val sheetStory = openedPin
    if (sheetStory != null) {
        PlaceSheet(sheetStory, { openedPin = null })
    }
}

/*
 * Compose code for a stories screen. Two formatters turn a story's takenAt timestamp into a clock
 * time or a local date in a zone the caller picks. A selection bar sends taps on its labels to
 * caller callbacks, and two full-screen dialogs show a place sheet and a list of pins. The pin
 * dialog asks StoriesApi for its list once when it enters composition. Helpers at the end read,
 * write and clear values in MutableState holders, so callers own the state and the helpers only
 * swap values inside it.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi

// Story time as HH:mm in the given zone, or empty when takenAt does not parse.
fun clock(id: java.time.ZoneId, story: StoriesApi.Story): String = runCatching {
    // Instant.parse needs an ISO-8601 instant with an offset or Z: a value at 21:30Z becomes 23:30
    // in a zone two hours ahead, while a string with no offset throws and becomes the empty
    // string.
    java.time.Instant.parse(story.takenAt).atZone(id).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

// Story date in the given zone, falling back to the first ten characters of takenAt.
fun localDate(id: java.time.ZoneId, story: StoriesApi.Story): String = runCatching {
    // LocalDate.toString gives the ten-character yyyy-MM-dd form, the same shape the fallback cuts
    // from the raw string; a takenAt shorter than ten characters comes back whole.
    java.time.Instant.parse(story.takenAt).atZone(id).toLocalDate().toString()
}.getOrDefault(story.takenAt.take(10))

// Place sheet for a story; shows nothing when the story has no coordinates.
@Composable
private fun PlaceSheet(story: StoriesApi.Story, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val c = C
    // Returning here leaves the composable before the Dialog is emitted, so both lat and lng must
    // be non-null for anything to appear.
    val lat = story.lat ?: return
    val lng = story.lng ?: return
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
    Column(Modifier.fillMaxSize().background(c.background).padding(S.md)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.map_stories), modifier = Modifier.weight(1f), style = Txt.md, color = c.textPrimary)
        }
    }
    }
}

private fun open(ctx: android.content.Context, uri: String) {
    // runCatching keeps a bad URI from crashing the sheet.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity context.
        ctx.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * The photo-selection action bar: the selected count plus publish, hide, share,
 * an optional share-set action, delete and close.
 */
@Composable
fun SelectionBar(
    count: Int,
    onPublish: () -> Unit,
    onHide: () -> Unit,
    onShare: () -> Unit,
    onCreateSet: (() -> Unit)?,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(S.md)
            .clip(Radii.xl)
            .background(C.navy)
            .padding(horizontal = S.md, vertical = S.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The count is passed as a string argument to the format resource, and weight(1f) gives
        // this label the spare width, which pushes the actions to the end of the row.
        Text(stringResource(R.string.mobile_stSelected, count.toString()),
            color = C.onBlue, style = Txt.sm, modifier = Modifier.weight(1f))
        Text(stringResource(R.string.mobile_stPublish),
            color = C.onBlue, style = Txt.sm,
            modifier = Modifier.clickable { onPublish() }.padding(S.xs))
        Text(stringResource(R.string.mobile_stHide),
            color = C.onBlue, style = Txt.sm,
            modifier = Modifier.clickable { onHide() }.padding(S.xs))
        Text(stringResource(R.string.year_share),
            color = C.onBlue, style = Txt.sm,
            modifier = Modifier.clickable { onShare() }.padding(S.xs))
        // The share-set action is shown only when the caller supplies a callback, and its test tag
        // lets UI tests find it.
        if (onCreateSet != null) {
            Text(stringResource(R.string.photoShare_create),
                color = C.onBlue, style = Txt.sm,
                modifier = Modifier.clickable { onCreateSet() }.padding(S.xs)
                    .testTag("stories-share-set"))
        }
        // Delete uses C.yellow where every other label uses C.onBlue.
        Text(stringResource(R.string.common_delete),
            color = C.yellow, style = Txt.sm,
            modifier = Modifier.clickable { onDelete() }.padding(S.xs))
        Text("✕", color = C.onBlue, style = Txt.lg,
            modifier = Modifier.clickable { onClose() }.padding(S.xs))
    }
}

/**
 * Dialog listing the stories that have GPS; the pins load once when the screen opens.
 */
@Composable
private fun StoriesMapScreen(
    onDismiss: () -> Unit,
    onPinSelected: (StoriesApi.StoryPin) -> Unit,
) {
    val ctx = LocalContext.current
    val c = C
    var pins by remember { mutableStateOf<List<StoriesApi.StoryPin>>(emptyList()) }
    var pin by remember { mutableStateOf<StoriesApi.StoryPin?>(null) }

    // A Unit key runs the effect once for as long as the dialog stays composed; only success is
    // handled, so a failed call leaves the list empty.
    LaunchedEffect(Unit) {
        StoriesApi.storiesWithGps(ctx).onSuccess { pins = it }
    }

    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
    Column(Modifier.fillMaxSize().background(c.background).padding(S.md)) {
        Text(stringResource(R.string.map_stories), style = Txt.md, color = c.textPrimary)
        Spacer(Modifier.height(S.xs))
        Text(stringResource(R.string.map_render_tiles_off), style = Txt.xs, color = c.textMuted)
        Spacer(Modifier.height(S.sm))
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by pin id, and LazyColumn rejects duplicate keys, so ids must be
            // unique within the list.
            items(pins, key = { it.id }) { p ->
                Row(Modifier.fillMaxWidth().clickable { pin = p; onDismiss() }.padding(vertical = S.xs)) {
                    // A null or blank title falls back to the pin id, so every row has a label.
                    Text("📍 " + (p.title?.takeIf { it.isNotBlank() } ?: p.id),
                        style = Txt.sm, color = c.textPrimary)
                }
            }
        }
    }
    }

}

fun readQuery(state: MutableState<String>): String = state.value

fun writeQuery(state: MutableState<String>, query: String) {
    state.value = query
}

/**
 * Takes a query and does nothing with it.
 */
fun ignoreQuery(query: String) {}

fun noOp() {}

/**
 * Clearing writes null through writeGalleryPins, so null means no pins are held, which is
 * different from an empty list.
 */
fun clearGalleryPins(state: MutableState<List<StoriesApi.StoryPin>?>) {
    writeGalleryPins(state, null)
}

/**
 * Same as the pins case: null means no story is selected.
 */
fun clearGalleryStory(state: MutableState<StoriesApi.Story?>) {
    writeGalleryStory(state, null)
}

fun readGalleryPins(state: MutableState<List<StoriesApi.StoryPin>?>): List<StoriesApi.StoryPin>? {
    return state.value
}

/**
 * The list is stored by reference, and the write notifies any composables that read this state.
 */
fun writeGalleryPins(state: MutableState<List<StoriesApi.StoryPin>?>, list: List<StoriesApi.StoryPin>?) {
    state.value = list
}

fun readGalleryStory(state: MutableState<StoriesApi.Story?>): StoriesApi.Story? {
    return state.value
}

fun writeGalleryStory(state: MutableState<StoriesApi.Story?>, story: StoriesApi.Story?) {
    state.value = story
}

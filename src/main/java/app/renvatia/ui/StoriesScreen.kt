/*
 * Shows stories as a scrolling grid grouped by local calendar day, with an optional map card of
 * pins at the top and two pop-ups reached from that map. The map card's callbacks only set local
 * state. That state is read later to call onTap, list stacked pins in a dialog, or open a
 * PlaceSheet. Selection, paging and story taps stay with the caller through the callbacks.
 */
package app.renvatia.ui

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.KeepSheet
import app.renvatia.ui.kit.SecondaryButton
import coil.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            items.groupBy { localDate(zone, it) }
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
                                PhotoCell(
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
            val pinItems = pinList.mapNotNull { p -> items.firstOrNull { it.id == p.id } }
            // If no pinned story is still in items, the dialog opens with an empty list.
            LazyColumn(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                // A tap opens the story and closes the dialog. Long press does nothing here.
                items(pinItems) { story ->
                    PhotoCell(story, false, { onTap(story).also { stackedPins = null } }, {})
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

/*
 * Compose code for a stories screen. Two formatters turn a story's takenAt timestamp into a clock
 * time or a local date in a zone the caller picks. A selection bar sends taps on its labels to
 * caller callbacks, and two full-screen dialogs show a place sheet and a list of pins. The pin
 * dialog asks StoriesApi for its list once when it enters composition. Helpers at the end read,
 * write and clear values in MutableState holders, so callers own the state and the helpers only
 * swap values inside it.
 */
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
        PlaceSheetContent(lat, lng, story, onDismiss, ctx)
    }
}

internal fun open(ctx: android.content.Context, uri: String) {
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
 * Dialog with the stories that have GPS on a map; the pins load once when the screen opens, and
 * tapping a picked pin's card hands its story id to [onPinSelected].
 */
@Composable
fun StoriesMapScreen(
    onDismiss: () -> Unit,
    onPinSelected: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val pins = remember { mutableStateOf<List<StoriesApi.StoryPin>>(emptyList()) }
    val pin = remember { mutableStateOf<StoriesApi.StoryPin?>(null) }

    // A Unit key runs the effect once for as long as the dialog stays composed; only success is
    // handled, so a failed call leaves the list empty.
    LaunchedEffect(Unit) {
        StoriesApi.storiesWithGps(ctx).onSuccess { pins.value = it }
    }

    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        StoriesMapScreenContent(pins, pin, onDismiss, onPinSelected, ctx)()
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

/*
 * Thin read and write wrappers around Compose state holders sit beneath small action functions
 * that the screen's controls call. The caller passes in every holder, so the composable owns all
 * the state and the actions keep none of their own, apart from one shared request on TabRequests.
 * Most actions close something by writing false or null, and the reload actions add one to an
 * integer counter. The camera, media-pick and share actions pass their heavier work to a coroutine
 * on the supplied scope. Each write to a holder notifies the code that reads it, so a single
 * action can trigger recomposition in several places.
 */
// This file shows part of the story screen's top-level helpers: small accessors for
// Compose state holders and the actions that run when the screen's controls are used.

private fun read101(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each readNN returns the holder's current value unchanged; when called during composition, it
 * also subscribes the caller to later writes of that holder.
 */
private fun read104(state: MutableState<List<StoriesApi.Story>?>): List<StoriesApi.Story>? = state.value

private fun read107(state: MutableState<Boolean>): Boolean = state.value

private fun read110(state: MutableState<String?>): String? = state.value

private fun read113(state: MutableState<Int?>): Int? = state.value

private fun read11(state: MutableState<TabRequests.SharedTarget?>): TabRequests.SharedTarget? = state.value

private fun cameraUriOf(state: MutableState<Uri?>): Uri? = state.value

private fun read13(state: MutableState<HomeApi.Inbox?>): HomeApi.Inbox? = state.value

fun read16(state: MutableState<Boolean>): Boolean = state.value

fun read19(state: MutableState<String?>): String? = state.value

private fun read22(state: MutableState<Boolean>): Boolean = state.value

fun read27(state: MutableState<Int?>): Int? = state.value

fun read3(state: MutableState<Boolean>): Boolean = state.value

fun read32(state: MutableState<String?>): String? = state.value

private fun read34(state: MutableState<String?>): String? = state.value

/**
 * Reads intValue rather than value, so the count stays a primitive Int and is not boxed.
 */
private fun read36(state: MutableIntState): Int = state.intValue

fun read40(state: MutableState<StoriesApi.Page?>): StoriesApi.Page? = state.value

private fun read43(state: MutableState<List<StoriesApi.Story>?>): List<StoriesApi.Story>? = state.value

fun read46(state: MutableState<Boolean>): Boolean = state.value

fun read49(state: MutableState<List<StoriesApi.Story>?>): List<StoriesApi.Story>? = state.value

fun read52(state: MutableState<List<StoriesApi.Short>?>): List<StoriesApi.Short>? = state.value

fun read55(state: MutableState<List<StoriesApi.Vlog>?>): List<StoriesApi.Vlog>? = state.value

fun read58(state: MutableState<Boolean>): Boolean = state.value

fun read6(state: MutableState<String?>): String? = state.value

fun read61(state: MutableState<String?>): String? = state.value

fun read64(state: MutableIntState): Int = state.intValue

private fun read67(state: MutableState<Int?>): Int? = state.value

private fun read71(state: MutableState<Boolean>): Boolean = state.value

private fun pickingOf(state: MutableState<Boolean>): Boolean = state.value

private fun mixedOf(state: MutableState<Boolean>): Boolean = state.value

fun read9(state: MutableState<String?>): String? = state.value

fun read92(state: MutableState<Set<String>>): Set<String> = state.value

private fun read95(state: MutableState<Boolean>): Boolean = state.value

private fun read98(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

/**
 * Each writeNN replaces the held value outright; holders built with neverEqualPolicy, as the
 * createState functions below are, report every write even when the new value equals the old one.
 */
fun write10(state: MutableState<String?>, s: String?) {
        state.value = s
    }

fun write102(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun write105(state: MutableState<List<StoriesApi.Story>?>, list: List<StoriesApi.Story>?) {
        state.value = list
    }

fun write108(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

private fun write111(state: MutableState<String?>, s: String?) {
        state.value = s
    }

fun write114(state: MutableState<Int?>, integer: Int?) {
        state.value = integer
    }

private fun setCameraUri(state: MutableState<Uri?>, uri: Uri?) {
        state.value = uri
    }

private fun write14(state: MutableState<HomeApi.Inbox?>, inbox: HomeApi.Inbox?) {
        state.value = inbox
    }

fun write20(state: MutableState<String?>, s: String?) {
        state.value = s
    }

private fun write23(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun write28(state: MutableState<Int?>, integer: Int?) {
        state.value = integer
    }

fun write33(state: MutableState<String?>, s: String?) {
        state.value = s
    }

private fun write37(state: MutableIntState, i: Int) {
        state.intValue = i
    }

fun write4(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

private fun write41(state: MutableState<StoriesApi.Page?>, page: StoriesApi.Page?) {
        state.value = page
    }

private fun write47(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

private fun write50(state: MutableState<List<StoriesApi.Story>?>, list: List<StoriesApi.Story>?) {
        state.value = list
    }

private fun write53(state: MutableState<List<StoriesApi.Short>?>, list: List<StoriesApi.Short>?) {
        state.value = list
    }

private fun write56(state: MutableState<List<StoriesApi.Vlog>?>, list: List<StoriesApi.Vlog>?) {
        state.value = list
    }

private fun write59(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

private fun write62(state: MutableState<String?>, s: String?) {
        state.value = s
    }

fun write65(state: MutableIntState, i: Int) {
        state.intValue = i
    }

fun write68(state: MutableState<Int?>, integer: Int?) {
        state.value = integer
    }

fun write7(state: MutableState<String?>, s: String?) {
        state.value = s
    }

fun write72(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun setPicking(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun setMixed(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

/**
 * The set is replaced wholesale rather than edited in place; callers clear it by passing
 * emptySet().
 */
fun write93(state: MutableState<Set<String>>, set: Set<String>) {
        state.value = set
    }

fun write96(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun write99(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
        state.value = pair
    }

fun write17(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

private fun write44(state: MutableState<List<StoriesApi.Story>?>, list: List<StoriesApi.Story>?) {
        state.value = list
    }

/**
 * Starts at null; because of neverEqualPolicy, writing null to an already-null holder still counts
 * as a change and invalidates its readers.
 */
private fun createState117(): MutableState<Uri?> =
    mutableStateOf(null, neverEqualPolicy())

/**
 * Starts false, and a repeated write of false still notifies readers, as with the other
 * never-equal holders.
 */
private fun createState69(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun createState77(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun action0() {
    }

private fun action115(selection: MutableState<Set<String>>) {
        write93(selection, emptySet())
    }

private fun action132(
    open: MutableState<Boolean>,
    gallery: MutableState<String?>,
) {
        // Closes the view and forgets the gallery before touching the shared request.
        write17(open, false)
        write20(gallery, null)
        // Also resets the request held on TabRequests, which lives outside the holders passed in,
        // so every other reader of it sees null too.
        TabRequests.sharedMedia.value = null
    }

fun handleCapture(
    scope: CoroutineScope,
    cameraUri: MutableState<Uri?>,
    context: Context,
    saved: Boolean,
) {
        // Drop the handle we handed the camera either way; on a capture it isn't
        // returned but its existence says a ready photo awaits import.
        val uri = cameraUriOf(cameraUri)
        // Clearing happens before the branch, so the holder is already null while the coroutine
        // runs or if the delete below fails.
        setCameraUri(cameraUri, null)
        // Only a saved capture with a known handle is imported; if the handle is null, neither
        // branch runs and nothing happens.
        if (saved && uri != null) {
            scope.launch { takePhoto(context, uri) }
        } else if (uri != null) {
            // An unsaved capture has its entry removed through the content resolver; runCatching
            // swallows any failure, so a missing entry or a refused delete never reaches the
            // caller.
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }

private fun action134(selected: MutableState<HomeApi.Inbox?>) {
        write14(selected, null)
    }

private fun action136(shown: MutableState<Boolean>) {
        write23(shown, true)
    }

private fun action138(selected: MutableState<HomeApi.Inbox?>) {
        write14(selected, null)
    }

private fun action140() {
    }

private fun action145(openIndex: MutableState<Int?>) {
        write68(openIndex, null)
    }

/**
 * This is a read-modify-write of the counter; if reload holds 3, it becomes 4. At Int.MAX_VALUE it
 * wraps to Int.MIN_VALUE, which is still a different value.
 */
private fun action147(reload: MutableIntState) {
        write65(reload, read64(reload) + 1)
    }

private fun action151(openShort: MutableState<Int?>) {
        write114(openShort, null)
    }

/**
 * Same increment as action147.
 */
private fun action153(reload: MutableIntState) {
        write65(reload, read64(reload) + 1)
    }

private fun action156(openPair: MutableState<Pair<String, String>?>) {
        write99(openPair, null)
    }

/**
 * Same increment as action147.
 */
private fun action158(reload: MutableIntState) {
        write65(reload, read64(reload) + 1)
    }

private fun action161(open: MutableState<Boolean>) {
        write72(open, false)
    }

private fun action163(
    open: MutableState<Boolean>,
    reload: MutableIntState,
) {
        // Closes the dialog and requests a reload in one call, using the same increment as
        // action147.
        write72(open, false)
        write65(reload, read64(reload) + 1)
    }

private fun action165(open: MutableState<Boolean>) {
        write96(open, false)
    }

private fun action170(
    list: List<StoriesApi.Story>,
    open: MutableState<Boolean>,
    openIndex: MutableState<Int?>,
    id: String,
) {
        // The dialog closes first, so it shuts even when the id is not found. With stories of ids
        // a, b and c, choosing "b" sets openIndex to 1. Choosing "z" gives -1, takeIf turns that
        // into null, and openIndex keeps its previous value.
        write96(open, false)
        // Open the story with the chosen id, if it is in the list.
        list.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { write68(openIndex, it) }
    }

private fun action172(
    pending: MutableState<List<StoriesApi.Story>?>,
    selection: MutableState<Set<String>>,
    done: Boolean,
) {
        // The pending list is always cleared; the selection is emptied only when done is true, so
        // a false result leaves the chosen ids in place.
        write105(pending, null)
        if (done) {
            write93(selection, emptySet())
        }
    }

private fun action175(open: MutableState<Boolean>) {
        write108(open, false)
    }

/**
 * Stores the given text as the message; action179 clears it again by writing null.
 */
private fun action177(message: MutableState<String?>, it: String) {
        write111(message, it)
    }

private fun action179(message: MutableState<String?>) {
        write111(message, null)
    }

private fun action182(prompt: MutableState<Boolean>) {
        write102(prompt, false)
    }

private fun action184(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    context: Context,
    error: MutableState<String?>,
    sent: MutableState<Boolean>,
    handle: String,
    message: String?,
) {
        // Returns as soon as the coroutine is launched. Any change to the dialog, error or sent
        // holders can only come from inside shareToHandle, and cancelling the scope cancels that
        // work.
        scope.launch { shareToHandle(dialogOpen, context, handle, message, error, sent) }
    }

private fun action75(reload: MutableIntState) {
        write65(reload, read64(reload) + 1)
    }

fun handleGalleryPick(
    scope: CoroutineScope,
    picking: MutableState<Boolean>,
    tab: MutableState<String>,
    context: Context,
    mixed: MutableState<Boolean>,
    uris: List<Uri>,
) {
        // The picking flag is cleared first, whatever the URIs turn out to hold.
        setPicking(picking, false)
        // Keep only the media that fits the current tab: photos there, videos elsewhere.
        val wantVideo = tab.value != "photos"
        val kept = ArrayList<Uri>()
        for (uri in uris) {
            val type = context.contentResolver.getType(uri)
            // A URI whose type the resolver cannot report counts as not a video, so it is kept
            // only on the photos tab. On the "videos" tab, a video/mp4 item is kept and an
            // image/jpeg item is dropped.
            if ((type?.startsWith("video/") ?: false) == wantVideo) {
                kept.add(uri)
            }
        }
        // Any drop sets the mixed flag. In the videos example, one of two items is kept, 1 < 2, so
        // mixed becomes true. This code never sets the flag back to false; action89 does that.
        if (kept.size < uris.size) {
            setMixed(mixed, true)
        }
        // A null or unknown tab falls through to the shorts folder, which matches the video-only
        // filtering applied above.
        val (folder, kind) = when (tab.value) {
            "photos" -> Pair("stories", "story")
            "videos" -> Pair("videos", "vlog")
            else -> Pair("shorts", "short")
        }
        // An empty pick, or one where every item was filtered out, launches no upload. With no
        // input at all, 0 < 0 is false, so the mixed flag is not set either.
        if (kept.isNotEmpty()) {
            scope.launch { uploadMedia(context, kept, folder, kind) }
        }
    }

private fun action87(picking: MutableState<Boolean>) {
        // Only clears the picking flag; it does not filter anything, flag mixed media or start an
        // upload.
        setPicking(picking, false)
    }

private fun action89(mixed: MutableState<Boolean>) {
        // Resets the flag that action85 raises when it drops media of the wrong kind.
        setMixed(mixed, false)
    }

/*
 * Shows a user's stories and handles taking a new photo for one. The screen keeps the first
 * fetched page and then appends further batches from StoriesApi.stories at an offset. Each batch
 * is tied to a load generation, so results from a superseded load are dropped. Photo capture first
 * reserves a destination Uri, then hands it to the system camera through the TakePicture launcher.
 * StoryManage gives one story its publish or hide toggle, caption edit and delete actions, each a
 * coroutine call that reports failures inline.
 */
// Appends the next page of stories after the first [pageState] page and what [storiesState]
// already holds; the screen's load effect bumps [loadGenerationState] on every fresh load.
fun loadMore(
    context: Context,
    scope: CoroutineScope,
    pageState: MutableState<StoriesApi.Page?>,
    storiesState: MutableState<List<StoriesApi.Story>>,
    loadingMoreState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    // Bumped by a reload so that in-flight loadMore coroutines can tell their results are stale.
    loadGenerationState: MutableIntState,
    dayState: MutableState<String?>,
    selectedYearState: MutableState<Int?>,
) {
    val page = pageState.value ?: return
    // The offset counts the first page's stories plus everything appended since, e.g. a first
    // page of 200 and 200 appended gives 400.
    val have = page.stories.size + storiesState.value.size
    // The flag stops overlapping requests, and the total stops paging once every story is
    // fetched, e.g. with a total of 450, have = 450 returns.
    if (loadingMoreState.value || have >= page.total) return
    loadingMoreState.value = true
    // The generation and filters are captured now, so a reload during the request cannot
    // change what this request asks for or where its result lands.
    val generation = loadGenerationState.intValue
    val day = dayState.value
    val selectedYear = selectedYearState.value
    scope.launch {
        val result = try {
            // Requests up to 200 stories starting at the computed offset, for the captured
            // year and day.
            Result.success(StoriesApi.stories(context, selectedYear, 200, have, day))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the scope is not reported as a load
            // error.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Results of a load that a newer reload superseded are dropped.
        result
            .onSuccess { next ->
                if (generation == loadGenerationState.intValue) {
                    storiesState.value = storiesState.value + next.stories
                }
            }
            .onFailure { e ->
                if (generation == loadGenerationState.intValue) errorState.value = e.message
            }
        // Only the current generation clears the flag.
        if (generation == loadGenerationState.intValue) loadingMoreState.value = false
    }
}

// Takes a photo for a new story: reserves its destination, remembers it in [pendingUriState]
// (the Uri the camera is writing to, from launch until the result arrives) and starts the camera.
fun shoot(
    context: Context,
    pendingUriState: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
) {
    // The millisecond timestamp keeps successive photo names distinct.
    val name = "1ife-${System.currentTimeMillis()}.jpg"
    // Android 10+ writes straight into the gallery; older versions go through the FileProvider cache.
    val uri = if (Build.VERSION.SDK_INT >= 29) {
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/1ife")
            }
            // The MediaStore entry is created before the capture, so a later failure has to
            // remove it.
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
    } else {
        runCatching {
            val file = File(context.cacheDir, "camera/$name")
            file.parentFile?.mkdirs()
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        }.getOrNull()
    }
    // With no destination Uri the camera is never launched.
    if (uri == null) return
    // Set before launching so the result callback always finds the capture's Uri.
    pendingUriState.value = uri
    runCatching { cameraLauncher.launch(uri) }
        .onFailure {
            pendingUriState.value = null
            // Removes the reserved destination. Wrapped so that a failed delete cannot escape
            // the click handler.
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
}

@Composable
private fun StoryManage(
    story: StoriesApi.Story,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on the story id so the dialog, confirm and error state reset when this slot shows a
    // different story.
    val editing = remember(story.id) { mutableStateOf(false) }
    val confirmDelete = remember(story.id) { mutableStateOf(false) }
    val actionError = remember(story.id) { mutableStateOf<String?>(null) }
    // Any visibility other than "public" counts as hidden, so the button then offers to publish.
    val isPublic = story.visibility == "public"
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton(
            text = stringResource(
                if (isPublic) R.string.mobile_stHide else R.string.mobile_stPublish
            ),
            onClick = {
                scope.launch {
                    runCatching {
                        // Sends the opposite visibility, and the caller is told through onToggle
                        // only after the server accepts it.
                        StoriesApi.update(
                            context,
                            story.id,
                            StoriesApi.UpdateInput(
                                visibility = if (isPublic) "private" else "public"
                            ),
                        )
                    }
                        .onSuccess { onToggle() }
                        .onFailure { e ->
                            if (e is CancellationException) throw e
                            // The error is shown below the buttons, and the visibility stays
                            // unchanged.
                            actionError.value = e.message
                        }
                }
            },
            modifier = Modifier.weight(1f),
        )
        SecondaryButton(
            text = stringResource(R.string.common_edit),
            onClick = { editing.value = true },
            modifier = Modifier.weight(1f),
        )
    }
    SecondaryButton(
        text = stringResource(R.string.common_delete),
        onClick = { confirmDelete.value = true },
        modifier = Modifier.fillMaxWidth(),
    )
    actionError.value?.let {
        Text(it, style = Txt.xs, color = C.redText)
    }

    if (editing.value) {
        // This state leaves composition when the dialog closes, so reopening it starts again from
        // the saved caption, or from empty text when the caption is null.
        val draft = remember(story.id) { mutableStateOf(story.caption.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runCatching {
                            // Trims the draft, and a blank draft becomes a null caption, e.g. "  "
                            // is sent as null.
                            StoriesApi.update(
                                context,
                                story.id,
                                StoriesApi.UpdateInput(caption = draft.value
                                    .trim()
                                    .takeIf { it.isNotEmpty() }),
                            )
                        }
                            .onSuccess {
                                // The dialog closes only on success, so a failed save keeps the
                                // draft for a retry.
                                editing.value = false
                                onToggle()
                            }
                            .onFailure { e ->
                                if (e is CancellationException) throw e
                                // The save error appears in the row's error text, not inside the
                                // dialog.
                                actionError.value = e.message
                            }
                    }
                }) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { next -> draft.value = next },
                    singleLine = false,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
        )
    }

    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Deletion runs only from this confirm dialog, never directly from the
                        // row's delete button.
                        runCatching { StoriesApi.delete(context, story.id, false) }
                            .onSuccess {
                                // The dialog closes before onDelete so that it does not remain
                                // open over a removed story.
                                confirmDelete.value = false
                                onDelete()
                            }
                            .onFailure { e ->
                                if (e is CancellationException) throw e
                                // The dialog stays open on failure, and its message appears in the
                                // shared error text.
                                actionError.value = e.message
                            }
                    }
                }) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(dialogDeleteStoryTitle()) },
            containerColor = C.surface,
            titleContentColor = C.ink,
        )
    }
}

/*
 * Builds parts of a stories screen: a sheet for writing a text story over a chosen gradient and
 * posting it through StoriesApi, a thumbnail tile with an optional play badge and blue dot, and
 * two date-label formatters. The sheet keeps the draft text and the chosen gradient in saveable
 * state. The busy label lives only in remembered state and doubles as the post button's caption.
 * Both formatters return their input unchanged when parsing fails.
 */
@Composable
fun TextStorySheet(onDismiss: () -> Unit, onPosted: () -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // rememberSaveable keeps the draft and gradient across configuration changes, while busy below
    // starts over as null.
    var text by rememberSaveable { mutableStateOf("") }
    var gradient by rememberSaveable { mutableStateOf(StoriesApi.GRADIENTS.first()) }
    var busy by remember { mutableStateOf<String?>(null) }
    // The first argument is true whenever the draft holds any non-whitespace text.
    KeepSheet(text.isNotBlank(), onDismiss) {
        // Disabled for blank drafts and while a post is in flight, so a tap cannot start a second
        // create while one is running.
        Row { Text("Post story", color = C.fg); Spacer(Modifier.weight(1f)); TextButton(enabled = text.isNotBlank() && busy != "Posting…", onClick = {
            scope.launch {
                // The text is trimmed before sending. On failure, the readable error replaces the
                // button caption. On success, busy stays set when onPosted runs.
                busy = "Posting…"; runCatching { StoriesApi.createText(ctx, text.trim(), gradient) }.onSuccess { onPosted() }.onFailure { busy = app.renvatia.net.CloudSync.readableError(ctx, it, "Post failed") }
            }
        }) { Text(busy ?: "Post") } }
        // Preview + gradient picker
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f).background(C.raise, RectangleShape)) {
            // Uses the gradient's second colour at 25% alpha behind the text, so gradientColors
            // must return at least two colours.
            Text(text, color = C.fg, style = Txt.base, modifier = Modifier.padding(20.dp).background(StoriesApi.gradientColors(gradient)[1].copy(0.25f), Radii.md).padding(12.dp))
        }
        // Draws one swatch per entry in GRADIENTS. Tapping a swatch stores it, which recolours the
        // preview above.
        Row(Modifier.fillMaxWidth().padding(S.sm), horizontalArrangement = Arrangement.SpaceEvenly) { StoriesApi.GRADIENTS.forEach { p -> Box(Modifier.size(32.dp).clip(Radii.pill).background(Brush.horizontalGradient(StoriesApi.gradientColors(p)), RectangleShape).pressable(false) { gradient = p }) } }
        TextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Text story", color = C.fgDim) })
    }
}

// ---- Tile / helpers ---------------------------------------------------------

@Composable
private fun Tile(url: String?, video: Boolean, showDot: Boolean, wide: Boolean = false, onClick: () -> Unit) {
    // Wide tiles share the sheet preview's 9:16 ratio, and the rest are square.
    Box(Modifier.aspectRatio(if (wide) 9f / 16f else 1f).background(C.raise, RectangleShape).pressable(false, onClick)) {
        if (url != null) AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        if (video) Text("▶", color = C.onBlue, style = Txt.xs, modifier = Modifier.align(Alignment.Center).background(C.navy.copy(0.45f), Radii.pill).padding(horizontal = 6.dp, vertical = 2.dp))
        if (showDot) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp).clip(Radii.pill).background(C.blue, RectangleShape))
    }
}

/**
 * Parses an ISO local date and shows the short weekday plus the day of month in the default
 * locale.
 */
fun dayLabel(iso: String): String = runCatching { java.time.LocalDate.parse(iso).format(java.time.format.DateTimeFormatter.ofPattern("EEE d", java.util.Locale.getDefault())) }.getOrDefault(iso)
/**
 * Splits on "-" and reads the first two parts as year and month. Fewer parts, non-numbers or a
 * month outside 1..12 throw, so the raw string is returned instead.
 */
fun monthLabel(month: String): String = runCatching { val (y, m) = month.split("-").map { it.toInt() }; java.time.YearMonth.of(y, m).month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault()) + " $y" }.getOrDefault(month)

/** The title of the delete confirmation for a story. */
@Composable
fun dialogDeleteStoryTitle(): String = stringResource(R.string.stories_deleteAsk)

/**
 * The Stories photo grid. With [photoStyle] the stories stand in justified rows under month and
 * day headers (with the "on this day" rail on top, a month's pins on a map, and paging through
 * [onLoadMore]); without it in plain rows per day. A tap opens a story through [onLongPress] and
 * toggles it while a selection exists; a long press toggles it ([onToggle]).
 */
@Composable
fun PhotoGrid(
    stories: List<StoriesApi.Story>,
    photoStyle: Boolean,
    selectedIds: Set<String>,
    onToggle: (StoriesApi.Story) -> Unit,
    onLongPress: (StoriesApi.Story) -> Unit,
    hasMore: Boolean,
    loadingMore: Boolean,
    onThisDay: List<StoriesApi.Story> = emptyList(),
    onOpenMemory: (StoriesApi.Story) -> Unit = {},
    focusedDay: String? = null,
    onLoadMore: () -> Unit = {},
) {
    val context = LocalContext.current
    val zone = remember { ZoneId.of(RenvaTiaAuth.timeZoneId(context)) }
    val open = { i: Int -> stories.getOrNull(i)?.let(onLongPress); Unit }
    if (!photoStyle) {
        JustifiedGallery(stories, selectedIds, { s -> if (selectedIds.isEmpty()) onLongPress(s) else onToggle(s) },
            onToggle, onLoadMore = { if (hasMore) onLoadMore() })
        return
    }
    val listState = rememberLazyListState()
    val scrolledDay = remember { mutableStateOf<String?>(null) }
    val mapFor = remember { mutableStateOf<String?>(null) }
    val placeOf = remember { mutableStateOf<Long?>(null) }
    Box(Modifier.fillMaxSize()) {
        JustifiedGalleryBoxContent(
            14.dp, stories, onThisDay, focusedDay, listState, scrolledDay, onOpenMemory, loadingMore, hasMore,
            onLoadMore, selectedIds, onToggle, open, zone, { localDate(zone, it) }, 120.dp, 3.dp, mapFor, placeOf,
        )
        mapFor.value?.let { month ->
            val pins = stories.filter { it.lat != null && it.lng != null && localDate(zone, it).startsWith(month) }
                .map { StoriesApi.StoryPin(it.id, it.lat!!, it.lng!!, it.caption.orEmpty(), it.thumbUrl, it.takenAt) }
            JustifiedGalleryPinOverlay(pins, stories, open, mapFor)
        }
    }
}

/**
 * The workspace's side pane for one story: its picture, day and caption, open and share, and the
 * story's own publish or hide, caption and delete actions.
 */
@Composable
fun StoryInspector(
    story: StoriesApi.Story?,
    ctx: android.content.Context,
    onOpen: (StoriesApi.Story) -> Unit,
    onShare: (StoriesApi.Story) -> Unit,
    onChanged: () -> Unit,
    onClose: () -> Unit,
) {
    if (story == null) return
    val zone = remember { ZoneId.of(RenvaTiaAuth.timeZoneId(ctx)) }
    Column(Modifier.fillMaxWidth().padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dayLabel(localDate(zone, story)) + " · " + clock(zone, story), style = Txt.sm, color = C.ink,
                modifier = Modifier.weight(1f))
            Text("✕", style = Txt.lg, color = C.muted, modifier = Modifier.clickable(onClick = onClose).padding(S.xs))
        }
        PhotoCell(story, false, { onOpen(story) }, { onOpen(story) }, Modifier.fillMaxWidth().height(200.dp))
        story.caption?.let { Text(it, style = Txt.sm, color = C.ink) }
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            SecondaryButton(stringResource(R.string.photoShare_open), { onOpen(story) }, modifier = Modifier.weight(1f))
            SecondaryButton(stringResource(R.string.year_share), { onShare(story) }, modifier = Modifier.weight(1f))
        }
        StoryManage(story, onChanged) { onChanged(); onClose() }
    }
}

/*
 * Reads and writes Compose state holders for the home screen through small top-level functions, so
 * callers pass the holder instead of capturing it. A few helpers chain these accessors:
 * selectId189 empties the viewer selection before handing an id on, openEntry picks a time zone
 * and stores a new viewer selection, and incrementCount187 reads the counter and writes it back.
 * pinEntry turns a pin into an entry for the viewer, and the two composables draw an inline video
 * clip and a log row. Every write replaces the holder's value, which is what makes Compose redraw
 * the readers of that holder.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.VideoSource
import java.time.ZoneId

/**
 * Each read/write pair below only gets or replaces the holder's value; a write stores the passed
 * object as it is, so list and set holders change only when a whole new collection is written.
 */
fun readTab161(state: MutableState<HomeTab>): HomeTab = state.value

fun writeTab161(state: MutableState<HomeTab>, tab: HomeTab) {
    state.value = tab
}

/**
 * Takes its argument and returns Unit without using it, which lets it stand where an (Int?) ->
 * Unit callback is expected.
 */
fun ignoreInt65(integer: Int?) = Unit

fun readDay165(state: MutableState<DayTab>): DayTab = state.value

fun writeDay165(state: MutableState<DayTab>, tab: DayTab) {
    state.value = tab
}

/**
 * Like ignoreInt65, these accept a value of the matching type, or nothing, and return Unit, so
 * each fits a callback slot of that shape.
 */
fun ignoreText67(it: String) = Unit
fun ignoreText69(it: String) = Unit
fun ignoreAction71() = Unit
fun ignoreAction73() = Unit
fun ignoreInt75(integer: Int?) = Unit
fun ignoreText77(s: String?) = Unit
fun ignoreAction79() = Unit
fun ignoreInbox81(it: HomeApi.Inbox) = Unit
fun ignoreText83(it: String) = Unit

fun readHome86(state: MutableState<HomeApi.Home?>): HomeApi.Home? = state.value

fun writeHome86(state: MutableState<HomeApi.Home?>, home: HomeApi.Home?) {
    state.value = home
}

private fun readSelection131(state: MutableState<HomeViewerSelection?>): HomeViewerSelection? = state.value

private fun writeSelection131(state: MutableState<HomeViewerSelection?>, selection: HomeViewerSelection?) {
    state.value = selection
}

/**
 * Writing null leaves no selection; selectId189 runs this before its callback.
 */
private fun clearSelection185(state: MutableState<HomeViewerSelection?>) = writeSelection131(state, null)

private fun selectId189(
    function: (String) -> Unit,
    state: MutableState<HomeViewerSelection?>,
    id: String,
) {
    // Clearing first means the callback starts with no selection, and any selection the callback
    // writes stays in place instead of being wiped afterwards.
    clearSelection185(state)
    function(id)
}

private fun readPair141(state: MutableState<Pair<String, () -> Unit>?>): Pair<String, () -> Unit>? = state.value

fun writePair141(state: MutableState<Pair<String, () -> Unit>?>, pair: Pair<String, () -> Unit>?) {
    state.value = pair
}

/**
 * Resets the label/action pair to null through writePair141.
 */
private fun clearPair192(state: MutableState<Pair<String, () -> Unit>?>) = writePair141(state, null)

fun readFlag144(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag144(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag147(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag147(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag150(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag150(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readIds153(state: MutableState<Set<String>>): Set<String> = state.value

fun writeIds153(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun readFlag158(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag158(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Sets the holder shared with readFlag158 to true; lowerFlag195 sets it back to false.
 */
private fun raiseFlag183(state: MutableState<Boolean>) = writeFlag158(state, true)

private fun lowerFlag195(state: MutableState<Boolean>) = writeFlag158(state, false)

private fun readText167(state: MutableState<String?>): String? = state.value

fun readYear170(state: MutableState<LifeApi.Year?>): LifeApi.Year? = state.value

private fun writeYear170(state: MutableState<LifeApi.Year?>, year: LifeApi.Year?) {
    state.value = year
}

fun readText173(state: MutableState<String?>): String? = state.value

private fun writeText173(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun readPlace177(state: MutableState<Place?>): Place? = state.value

fun writePlace177(state: MutableState<Place?>, place: Place?) {
    state.value = place
}

private fun readEntry135(state: MutableState<HomeApi.Entry?>): HomeApi.Entry? = state.value

private fun writeEntry135(state: MutableState<HomeApi.Entry?>, entry: HomeApi.Entry?) {
    state.value = entry
}

/**
 * Empties the entry holder by writing null through writeEntry135.
 */
private fun clearEntry137(state: MutableState<HomeApi.Entry?>) = writeEntry135(state, null)

fun readDays89(state: MutableState<List<HomeApi.Day>>): List<HomeApi.Day> = state.value

fun writeDays89(state: MutableState<List<HomeApi.Day>>, list: List<HomeApi.Day>) {
    state.value = list
}

fun readFlag92(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag92(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag95(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag95(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readInbox98(state: MutableState<List<HomeApi.Inbox>>): List<HomeApi.Inbox> = state.value

fun writeInbox98(state: MutableState<List<HomeApi.Inbox>>, list: List<HomeApi.Inbox>) {
    state.value = list
}

fun givensOf(state: MutableState<List<HomeApi.Given>>): List<HomeApi.Given> = state.value

fun setGivens(state: MutableState<List<HomeApi.Given>>, list: List<HomeApi.Given>) {
    state.value = list
}

/** Open [entry] (with [list] as its deck) in the viewer. The zone is the home's time zone when it
 *  is set and valid, otherwise the device's. */
fun openEntry(
    context: Context,
    state: MutableState<HomeApi.Home?>,
    state1: MutableState<HomeViewerSelection?>,
    entry: HomeApi.Entry,
    list: List<HomeApi.Entry> = emptyList(),
) {
    // A blank or all-space timeZone is treated like a missing one, so for example "  " gives null
    // here.
    val tz = readHome86(state)?.timeZone?.takeIf { it.isNotBlank() }
    // When the home names a zone that safeZoneId cannot turn into an id, the device zone is used;
    // the outer elvis covers a missing home or a blank zone, so every path ends with an id.
    val zone = tz?.let { RenvaTiaAuth.safeZoneId(it) ?: RenvaTiaAuth.timeZoneId(context) }
        ?: RenvaTiaAuth.timeZoneId(context)
    // Converts the chosen id with ZoneId.of and replaces any earlier selection with the one
    // homeViewerSelection builds from the entry and its deck.
    writeSelection131(state1, homeViewerSelection(entry, list, ZoneId.of(zone)))
}

fun chaptersOf(state: MutableState<List<HomeApi.Chapter>>): List<HomeApi.Chapter> = state.value

fun setChapters(state: MutableState<List<HomeApi.Chapter>>, list: List<HomeApi.Chapter>) {
    state.value = list
}

fun upcomingOf(state: MutableState<HomeApi.Upcoming?>): HomeApi.Upcoming? = state.value

fun setUpcoming(state: MutableState<HomeApi.Upcoming?>, upcoming: HomeApi.Upcoming?) {
    state.value = upcoming
}

fun friendsOf(state: MutableState<List<GpsWebApi.Friend>>): List<GpsWebApi.Friend> = state.value

fun setFriends(state: MutableState<List<GpsWebApi.Friend>>, list: List<GpsWebApi.Friend>) {
    state.value = list
}

fun readFlag113(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag113(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag116(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag116(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readText119(state: MutableState<String?>): String? = state.value

fun writeText119(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun readFlag122(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag122(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag125(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag125(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * MutableIntState holds a plain Int, so the counter is read and written through intValue rather
 * than value.
 */
fun readCount128(state: MutableIntState): Int = state.intValue

fun writeCount128(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Reads the count and writes it back one higher, for example 3 becomes 4; at Int.MAX_VALUE the
 * addition wraps to Int.MIN_VALUE.
 */
private fun incrementCount187(state: MutableIntState) = writeCount128(state, readCount128(state) + 1)

/**
 * Builds a viewer entry from a pin: only a mediaType of exactly "video" gives type "short", and
 * any other value gives "story". Fields that a pin does not have, such as the album, the videos
 * and the live times, are null, and live is false.
 */
fun pinEntry(pin: HomeApi.Pin): HomeApi.Entry = HomeApi.Entry(
    type = if (pin.mediaType == "video") "short" else "story",
    id = pin.id,
    takenAt = pin.takenAt,
    albumName = null,
    caption = pin.caption,
    thumb = pin.thumbUrl,
    feedVideo = null,
    highResVideo = null,
    live = false,
    liveAfter = null,
    liveAt = null,
    nextLiveAt = null,
    lat = pin.lat,
    lng = pin.lng,
)

/** Plays a clip in place through the shared [RenvaTiaVideo]. */
@Composable
fun InlineClip(url: String, modifier: Modifier) {
    // The key is the url prefixed with "home:", so for a url "x" the key is "home:x", and two
    // clips with the same url pass the same key.
    RenvaTiaVideo(
        source = VideoSource.original(key = "home:$url", url = url),
        modifier = modifier,
    )
}

/** Two-line log row with a 28dp thumb, an optional tap target, an optional clickable trailing
 *  annotation and an optional trailing × delete action. */
@Composable
private fun LogRow(
    time: String,
    title: String,
    meta: String,
    thumbUrl: String,
    onDelete: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    annotation: Pair<String, () -> Unit>? = null,
) {
    // The row gets clickable only when onClick is set, and Modifier alone adds nothing otherwise.
    // Because padding follows clickable, the padded strip also counts as part of the tap area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = S.xs),
    ) {
        Thumb(thumbUrl, Modifier.size(28.dp))
        Spacer(Modifier.width(S.sm))
        // weight(1f) gives the text column the width left over, which keeps the annotation and the
        // × at the end; a long title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Time and meta are joined by a middle dot, for example "9:41 · 3 photos".
            Text("$time · $meta", color = C.muted, style = Txt.xs)
        }
        if (annotation != null) {
            // The annotation's label is pair.first and its action is pair.second. It has its own
            // clickable, so a tap on it runs that action and not the row's onClick.
            Text(
                annotation.first,
                color = C.blueText,
                style = Txt.xs,
                modifier = Modifier
                    .clickable(onClick = annotation.second)
                    .padding(horizontal = S.xs),
            )
        }
        // The × is drawn only when onDelete is given, and a tap on it runs onDelete rather than
        // the row's onClick.
        if (onDelete != null) {
            Text(
                "×",
                color = C.muted,
                style = Txt.lg,
                modifier = Modifier
                    .clickable(onClick = onDelete)
                    .padding(horizontal = S.sm),
            )
        }
    }
}

/*
 * Thin read and write wrappers around Compose state holders sit beneath small action functions
 * that the screen's controls call. The caller passes in every holder, so the composable owns all
 * the state and the actions keep none of their own, apart from one shared request on TabRequests.
 * Most actions close something by writing false or null, and the reload actions add one to an
 * integer counter. The camera, media-pick and share actions pass their heavier work to a coroutine
 * on the supplied scope. Each write to a holder notifies the code that reads it, so a single
 * action can trigger recomposition in several places.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import app.renvatia.net.HomeApi
import app.renvatia.net.StoriesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun read119(state: MutableState<Uri?>): Uri? = state.value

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

private fun read79(state: MutableState<Boolean>): Boolean = state.value

private fun read82(state: MutableState<Boolean>): Boolean = state.value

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

private fun write120(state: MutableState<Uri?>, uri: Uri?) {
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

fun write80(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

fun write83(state: MutableState<Boolean>, z: Boolean) {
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

private fun action122(
    scope: CoroutineScope,
    cameraUri: MutableState<Uri?>,
    context: Context,
    saved: Boolean,
) {
        // Drop the handle we handed the camera either way; on a capture it isn't
        // returned but its existence says a ready photo awaits import.
        val uri = read119(cameraUri)
        // Clearing happens before the branch, so the holder is already null while the coroutine
        // runs or if the delete below fails.
        write120(cameraUri, null)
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

private fun action85(
    scope: CoroutineScope,
    picking: MutableState<Boolean>,
    tab: MutableState<String?>,
    context: Context,
    mixed: MutableState<Boolean>,
    uris: List<Uri>,
) {
        // The picking flag is cleared first, whatever the URIs turn out to hold.
        write80(picking, false)
        // Keep only the media that fits the current tab: photos there, videos elsewhere.
        val wantVideo = read9(tab) != "photos"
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
            write83(mixed, true)
        }
        // A null or unknown tab falls through to the shorts folder, which matches the video-only
        // filtering applied above.
        val (folder, kind) = when (read9(tab)) {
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
        write80(picking, false)
    }

private fun action89(mixed: MutableState<Boolean>) {
        // Resets the flag that action85 raises when it drops media of the wrong kind.
        write83(mixed, false)
    }

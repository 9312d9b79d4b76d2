/*
 * Gives each lambda body of the play screen and its parts (now-playing sheet, music idle pane,
 * category cards and dialog, track and movie menus, shared offer card, playlist and track rows) a
 * plain top-level function that can be called by name. Every wrapper is a single expression that
 * hands its parameters to the matching body and returns that body's result. None of them does any
 * work, checks or state changes of its own. Most keep the argument order, but a few reorder it, so
 * a call must follow the wrapper's own parameter list rather than the target's. Wrappers that take
 * a Composer pass changed, defaults, composer and force through untouched.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import kotlinx.coroutines.CoroutineScope

/**
 * Starts with the NUL character U+0000, so it never equals any string whose first character is
 * something else; being private, only this file can read it.
 */
private const val NO_CATEGORY = "\u0000none"
/**
 * Shares NO_CATEGORY's leading NUL, yet the two differ at the second character ('n' against 's'),
 * so NO_CATEGORY.startsWith(SHARED_CATEGORY_PREFIX) is false and a prefix test cannot mistake one
 * for the other.
 */
private const val SHARED_CATEGORY_PREFIX = "\u0000shared:"

// Entry functions that forward their captured values to the lambda bodies declared further on.

fun nowPlayingSheetLambda479Entry(
    onDismiss: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit = nowPlayingSheetLambda479(onDismiss, changed, composer, force)

/**
 * Neither state is read or written here; any change to showMenu or errMsg happens only inside the
 * target.
 */
fun playScreenLambda342Lambda339Lambda338Entry(showMenu: MutableState<Boolean>,
    errMsg: MutableState<String?>): Unit = playScreenLambda342Lambda339Lambda338(showMenu, errMsg)

/**
 * Keeps the order adopting then showMenu, matching the target's parameters one for one.
 */
fun playScreenLambda228Lambda226Lambda225Lambda224Entry(adopting: MutableState<Boolean>,
    showMenu: MutableState<Boolean>): Unit = playScreenLambda228Lambda226Lambda225Lambda224(adopting, showMenu)

/**
 * The values go through as given: an empty src or a stride of zero reaches the target unchanged,
 * so any bounds rule on stride against src's size is the target's to keep.
 */
fun categoryCardLambda413Lambda409Lambda407Lambda406Entry(src: List<Float>,
    stride: Int,
    scope: GraphicsLayerScope): Unit =
    categoryCardLambda413Lambda409Lambda407Lambda406(src, stride, scope)

/**
 * The plush holder is passed by reference, so a value the target sets is seen by every reader of
 * that same MutableState.
 */
fun playScreenLambda244Lambda231Lambda230Entry(
    plush: MutableState<MusicApi.Plush?>,
): Unit = playScreenLambda244Lambda231Lambda230(plush)

/**
 * shuffleAll is only handed on, never invoked here; whether and when it runs is decided by the
 * target.
 */
fun musicIdlePaneLambda493Lambda486Lambda485Lambda484Lambda483Entry(shuffleAll: (() -> Unit)): Unit = musicIdlePaneLambda493Lambda486Lambda485Lambda484Lambda483(shuffleAll)

fun playScreenLambda269Lambda248Lambda247Entry(
    plush: MutableState<MusicApi.Plush?>,
): Unit = playScreenLambda269Lambda248Lambda247(plush)

/**
 * Takes no arguments and returns the target's MutableState as is, so whether a holder is created
 * or reused is decided there.
 */
fun playScreenLambda146Lambda145Entry(): MutableState<Boolean> = playScreenLambda146Lambda145()

fun playScreenLambda134Lambda133Entry(): MutableState<Boolean> = playScreenLambda134Lambda133()

/**
 * The track, tab holder and adopting holder keep their order; the track is non-null, so a missing
 * selection cannot reach the target through this wrapper.
 */
fun playScreenLambda278Lambda277Lambda276Entry(it: MusicApi.Track,
    tab: MutableState<Tab>,
    adopting: MutableState<Boolean>): Unit = playScreenLambda278Lambda277Lambda276(it, tab, adopting)

/**
 * The category list may be empty; it is forwarded without a check, together with the callbacks and
 * composer values.
 */
fun musicIdlePaneLambda494Entry(
    categories: List<String>,
    onPlayCategory: ((Int) -> Unit),
    shuffleAll: (() -> Unit),
    changed: Int,
    composer: Composer,
    force: Int,
): Unit = musicIdlePaneLambda494(categories, onPlayCategory, shuffleAll, changed, composer, force)

/**
 * Reorders its arguments: index comes first here but last in the call, so calling with (2, a, b)
 * runs the target with (a, b, 2).
 */
fun playScreenLambda228Lambda221Lambda220Entry(index: Int,
    above: MutableState<Boolean>,
    showMenu: MutableState<Boolean>): Unit = playScreenLambda228Lambda221Lambda220(above, showMenu, index)

fun playScreenLambda215Lambda214Entry(
    adopting: MutableState<Boolean>,
): Unit = playScreenLambda215Lambda214(adopting)

/**
 * The Boolean callback is forwarded, not called; the value the offer is answered with is chosen by
 * the target.
 */
fun sharedOfferCardLambda394Lambda393Lambda390Lambda389Entry(onRespond: ((Boolean) -> Unit)): Unit = sharedOfferCardLambda394Lambda393Lambda390Lambda389(onRespond)

fun playScreenLambda308Lambda307Entry(
    errMsg: MutableState<String?>,
): Unit = playScreenLambda308Lambda307(errMsg)

/**
 * Returns the target's MutableState<Set<String>> directly; the set inside is whatever the target
 * put there.
 */
fun playScreenLambda11Lambda10Entry(): MutableState<Set<String>> = playScreenLambda11Lambda10()

/**
 * The four holders keep the order movies, series, playables, songs; each may hold null, which
 * reaches the target unchanged.
 */
fun playScreenLambda321Lambda320Entry(selfMoviesO: MutableState<List<MusicApi.Movie>?>,
    selfSeriesO: MutableState<List<MusicApi.Series>?>,
    selfPlayablesO: MutableState<List<MusicApi.Playable>?>,
    selfSongsO: MutableState<List<MusicApi.Track>?>): Unit =
    playScreenLambda321Lambda320(selfMoviesO, selfSeriesO, selfPlayablesO, selfSongsO)

/**
 * Takes and returns nothing, so calling it has only the target's own effects.
 */
fun playlistRowLambda420Lambda419Entry(): Unit = playlistRowLambda420Lambda419()

fun playScreenLambda347Lambda344Lambda343Entry(show: MutableState<Boolean>): Unit = playScreenLambda347Lambda344Lambda343(show)

/**
 * The movie, playing holder and showMenu holder are forwarded in order; the movie itself is
 * non-null.
 */
fun playScreenLambda342Lambda341Lambda340Entry(it: MusicApi.Movie,
    playing: MutableState<MusicApi.Movie?>,
    showMenu: MutableState<Boolean>): Unit = playScreenLambda342Lambda341Lambda340(it, playing, showMenu)

fun movieMenuLambda381Lambda380Entry(show: MutableState<Boolean>): Unit = movieMenuLambda381Lambda380(show)

fun playScreenLambda269Lambda262Lambda261Lambda260Entry(it: MusicApi.Movie,
    playing: MutableState<MusicApi.Movie?>,
    showMenu: MutableState<Boolean>): Unit = playScreenLambda269Lambda262Lambda261Lambda260(it, playing, showMenu)

/**
 * Shares its six parameters with several other playScreen wrappers, but each calls a different
 * body, so swapping one wrapper for another changes which body runs even though the call still
 * compiles.
 */
fun playScreenLambda211Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda211(onOpen, onBack, changed, defaults, composer, force)

fun playScreenLambda216Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda216(onOpen, onBack, changed, defaults, composer, force)

/**
 * The tracks list may be empty and onTap takes an Int index; both go through unchecked, so index
 * ranges are the target's rule.
 */
fun categoryDialogLambda418Entry(
    name: String,
    tracks: List<MusicApi.Track>,
    onDismiss: () -> Unit,
    onTap: ((Int) -> Unit),
    changed: Int,
    composer: Composer,
    force: Int,
): Unit = categoryDialogLambda418(name, tracks, onDismiss, onTap, changed, composer, force)

/**
 * The returned holder is non-null even though the Track it carries may be null.
 */
fun playScreenLambda142Lambda141Entry(): MutableState<MusicApi.Track?> = playScreenLambda142Lambda141()

fun playScreenLambda15Lambda14Entry(): MutableState<HomeApi.Inbox?> = playScreenLambda15Lambda14()

fun playScreenLambda168Lambda167Entry(picking: MutableState<Boolean>): Unit = playScreenLambda168Lambda167(picking)

fun playScreenLambda350Lambda349Lambda348Entry(show: MutableState<Boolean>): Unit = playScreenLambda350Lambda349Lambda348(show)

fun playScreenLambda315Lambda314Entry(show: MutableState<Boolean>): Unit = playScreenLambda315Lambda314(show)

/**
 * Forwards the movie, coroutine scope and context in that order; the scope is only passed on, so
 * any launch happens in the target.
 */
fun playScreenLambda244Lambda233Lambda232Entry(m: MusicApi.Movie,
    scope: CoroutineScope,
    context: Context): Unit = playScreenLambda244Lambda233Lambda232(m, scope, context)

fun movieMenuLambda374Lambda373Entry(show: MutableState<Boolean>): Unit = movieMenuLambda374Lambda373(show)

fun playScreenLambda244Lambda243Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda244Lambda243(onOpen, onBack, changed, defaults, composer, force)

/**
 * Reorders its arguments: index comes first here but second in the call, so (3, f) runs the target
 * with (f, 3).
 */
fun musicIdlePaneLambda493Lambda492Lambda488Lambda487Entry(index: Int,
    onPlayCategory: ((Int) -> Unit)): Unit = musicIdlePaneLambda493Lambda492Lambda488Lambda487(onPlayCategory, index)

fun playScreenLambda269Lambda262Lambda257Lambda256Entry(show: MutableState<Boolean>): Unit = playScreenLambda269Lambda262Lambda257Lambda256(show)

fun playScreenLambda269Lambda252Lambda251Entry(show: MutableState<Boolean>,
    movie: MusicApi.Movie): Unit = playScreenLambda269Lambda252Lambda251(show, movie)

/**
 * Reorders its arguments: show comes first here, but the target receives (m, show).
 */
fun playScreenLambda244Lambda237Lambda236Entry(show: MutableState<Boolean>,
    m: MusicApi.Movie): Unit = playScreenLambda244Lambda237Lambda236(m, show)

fun playScreenLambda305Lambda304Lambda303Entry(confirmDelete: MutableState<MusicApi.Playable?>): Unit = playScreenLambda305Lambda304Lambda303(confirmDelete)

fun trackMenuLambda456Lambda455Entry(show: MutableState<Boolean>): Unit = trackMenuLambda456Lambda455(show)

fun trackMenuLambda469Lambda468Entry(show: MutableState<Boolean>): Unit = trackMenuLambda469Lambda468(show)

fun musicIdlePaneLambda493Lambda486Lambda485Lambda482Lambda481Entry(onPlayCategory: ((Int) -> Unit)): Unit = musicIdlePaneLambda493Lambda486Lambda485Lambda482Lambda481(onPlayCategory)

fun playScreenLambda286Lambda285Entry(
    show: MutableState<Boolean>,
): Unit = playScreenLambda286Lambda285(show)

fun playScreenLambda5Lambda4Entry(): MutableState<String?> = playScreenLambda5Lambda4()

/**
 * All seven values keep their order, including the error callback and the key string k, which are
 * passed on without being used here.
 */
fun trackMenuLambda458Lambda457Entry(adopting: MutableState<Boolean>,
    context: Context,
    track: MusicApi.Track,
    scope: CoroutineScope,
    error: (() -> Unit),
    show: MutableState<Boolean>,
    k: String): Unit = trackMenuLambda458Lambda457(adopting, context, track, scope, error, show, k)

fun playScreenLambda228Lambda219Lambda218Entry(
    showMenu: MutableState<Boolean>,
): Unit = playScreenLambda228Lambda219Lambda218(showMenu)

fun trackMenuLambda427Lambda426Entry(): Unit = trackMenuLambda427Lambda426()

fun playScreenLambda342Lambda337Lambda336Entry(
    showMenu: MutableState<Boolean>,
): Unit = playScreenLambda342Lambda337Lambda336(showMenu)

fun playScreenLambda244Lambda242Lambda241Lambda240Entry(adopting: MutableState<Boolean>,
    showMenu: MutableState<Boolean>): Unit = playScreenLambda244Lambda242Lambda241Lambda240(adopting, showMenu)

/**
 * onMore is nullable and forwarded as is, so a null reaches the target unchanged; mini and
 * highlight are plain flags passed through.
 */
fun trackRowLambda404Entry(
    t: MusicApi.Track,
    highlight: Boolean,
    onTap: (() -> Unit),
    onMore: (() -> Unit)?,
    mini: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = trackRowLambda404(t, highlight, onTap, onMore, mini, changed, defaults, composer, force)

fun playScreenLambda83Lambda82Entry(): MutableState<String?> = playScreenLambda83Lambda82()

fun nowPlayingSheetLambda478Lambda477Entry(
    show: MutableState<Boolean>,
): Unit = nowPlayingSheetLambda478Lambda477(show)

fun playScreenLambda278Lambda273Lambda272Entry(confirmDelete: MutableState<MusicApi.Playable?>): Unit = playScreenLambda278Lambda273Lambda272(confirmDelete)

fun playScreenLambda269Lambda262Lambda259Lambda258Entry(playing: MutableState<MusicApi.Movie?>,
    watchingIt: MutableState<Boolean>): Unit = playScreenLambda269Lambda262Lambda259Lambda258(playing, watchingIt)

fun playScreenLambda278Lambda275Lambda274Entry(show: MutableState<Boolean>,
    plush: MutableState<MusicApi.Plush?>): Unit = playScreenLambda278Lambda275Lambda274(show, plush)

/**
 * Forwards ten values in order; containing and adopting are both List<String> and are easy to swap
 * by mistake, since the compiler cannot tell them apart.
 */
fun trackMenuLambda470Entry(
    t: MusicApi.Track,
    containing: List<String>,
    adopting: List<String>,
    onAdopt: (() -> Unit),
    onDrop: (() -> Unit),
    onScrub: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = trackMenuLambda470(t, containing, adopting, onAdopt, onDrop, onScrub, changed, defaults, composer, force)

fun sharedOfferCardLambda394Lambda393Lambda392Lambda391Entry(onRespond: ((Boolean) -> Unit)): Unit = sharedOfferCardLambda394Lambda393Lambda392Lambda391(onRespond)

/**
 * Reorders its arguments: watching comes first here, but the target receives (m, watching).
 */
fun playScreenLambda244Lambda235Lambda234Entry(watching: MutableState<MusicApi.Movie?>,
    m: MusicApi.Movie): Unit = playScreenLambda244Lambda235Lambda234(m, watching)

fun playScreenLambda269Lambda268Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda269Lambda268(onOpen, onBack, changed, defaults, composer, force)

fun playScreenLambda269Lambda255Lambda254Entry(s: MusicApi.Series,
    sharePicking: MutableState<MusicApi.Series?>): Unit = playScreenLambda269Lambda255Lambda254(s, sharePicking)

/**
 * Its list differs from categoryCardLambda405Entry: here the second String is hint and the fourth
 * is empty, and onOpen comes last, so the two wrappers are not interchangeable.
 */
fun categoryCardLambda414Entry(
    name: String,
    hint: String,
    tracks: List<MusicApi.Track>,
    empty: String,
    onPlay: (() -> Unit),
    index: Int,
    onOpen: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = categoryCardLambda414(name, hint, tracks, empty, onPlay, index, onOpen, changed, defaults, composer, force)

fun playScreenLambda19Lambda18Entry(): MutableState<Boolean> = playScreenLambda19Lambda18()

/**
 * Reorders its arguments: watchingH comes first here but last in the call, so the target receives
 * (scope, context, watchingH).
 */
fun playScreenLambda269Lambda250Lambda249Entry(watchingH: MusicApi.Movie,
    scope: CoroutineScope,
    context: Context): Unit = playScreenLambda269Lambda250Lambda249(scope, context, watchingH)

fun playScreenLambda269Lambda267Lambda264Lambda263Entry(show: MutableState<Boolean>): Unit = playScreenLambda269Lambda267Lambda264Lambda263(show)

fun trackMenuLambda451Lambda450Entry(show: MutableState<Boolean>): Unit = trackMenuLambda451Lambda450(show)

fun playScreenLambda38Lambda37Entry(): MutableState<HomeApi.Inbox?> = playScreenLambda38Lambda37()

/**
 * Eight values keep their order; the many MutableState parameters share types, so passing them in
 * the wrong position still compiles.
 */
fun playScreenLambda330Lambda329Entry(adopting: MutableState<Boolean>,
    adoptErr: MutableState<String?>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadMsg: MutableState<String?>,
    context: Context,
    actioning: MutableState<Boolean>,
    pending: MutableState<Boolean>): Unit = playScreenLambda330Lambda329(adopting, adoptErr, scope, uploading, uploadMsg, context, actioning, pending)

fun playScreenLambda228Lambda227Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda228Lambda227(onOpen, onBack, changed, defaults, composer, force)

fun playScreenLambda3Lambda2Entry(): Unit = playScreenLambda3Lambda2()

/**
 * remaining is an ArrayList passed by reference, so any element the target adds or removes is
 * visible to the caller's list afterwards.
 */
fun playScreenLambda288Lambda287Entry(scope: CoroutineScope,
    confirmErr: MutableState<String?>,
    ctx: Context,
    remaining: ArrayList<String>,
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<MusicApi.Playable?>,
    p: String): Unit = playScreenLambda288Lambda287(scope, confirmErr, ctx, remaining, deleting, confirmDelete, p)

fun playScreenLambda244Lambda242Lambda239Lambda238Entry(
    plush: MutableState<MusicApi.Plush?>,
): Unit = playScreenLambda244Lambda242Lambda239Lambda238(plush)

fun playScreenLambda126Lambda125Entry(): MutableState<Boolean> = playScreenLambda126Lambda125()

/**
 * Forwards the movie and its three callbacks before the composer values; none of the callbacks is
 * invoked here.
 */
fun movieMenuLambda382Entry(
    m: MusicApi.Movie,
    onSync: (() -> Unit),
    onAdopt: (() -> Unit),
    onDrop: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = movieMenuLambda382(m, onSync, onAdopt, onDrop, changed, defaults, composer, force)

/**
 * The two trailing strings p and we are forwarded in that order; swapping them still compiles
 * since both are String.
 */
fun playScreenLambda327Lambda326Entry(adMessage: MutableState<String?>,
    acting: MutableState<Help?>,
    showDelete: MutableState<Boolean>,
    p: String,
    we: String): Unit = playScreenLambda327Lambda326(adMessage, acting, showDelete, p, we)

fun movieMenuLambda379Lambda378Entry(show: MutableState<Boolean>): Unit = movieMenuLambda379Lambda378(show)

fun playScreenLambda228Lambda226Lambda223Lambda222Entry(
    showMenu: MutableState<Boolean>,
): Unit = playScreenLambda228Lambda226Lambda223Lambda222(showMenu)

fun playScreenLambda213Lambda212Entry(
    adopting: MutableState<Boolean>,
): Unit = playScreenLambda213Lambda212(adopting)

fun playScreenLambda325Lambda324Entry(): Unit = playScreenLambda325Lambda324()

fun playScreenLambda138Lambda137Entry(): MutableState<MusicApi.Playable?> = playScreenLambda138Lambda137()

/**
 * Passes the context with the uploading flag and error holder; both holders are shared by
 * reference with the caller.
 */
fun playScreenLambda311Lambda310Entry(ctx: Context,
    uploading: MutableState<Boolean>,
    uploadErr: MutableState<String?>): Unit = playScreenLambda311Lambda310(ctx, uploading, uploadErr)

fun playScreenLambda210Lambda209Entry(
    adopting: MutableState<Boolean>,
): Unit = playScreenLambda210Lambda209(adopting)

fun playScreenLambda269Lambda267Lambda266Lambda265Entry(playing: MutableState<MusicApi.Movie?>,
    acting: MutableState<Help?>): Unit = playScreenLambda269Lambda267Lambda266Lambda265(playing, acting)

/**
 * The single string som goes straight to the target without any check, empty or not.
 */
fun playScreenLambda1Lambda0Entry(som: String): Unit = playScreenLambda1Lambda0(som)

fun playScreenLambda42Lambda41Entry(): MutableState<Help?> = playScreenLambda42Lambda41()

/**
 * Forwards ten values in order, from the scope through the two trailing strings p and we.
 */
fun playScreenLambda323Lambda322Entry(scope: CoroutineScope,
    confirmErr: MutableState<String?>,
    confirmDelete: MutableState<MusicApi.Playable?>,
    deleting: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
    acting: MutableState<Help?>,
    ctx: Context,
    adMessage: MutableState<String?>,
    p: String,
    we: String): Unit = playScreenLambda323Lambda322(scope, confirmErr, confirmDelete, deleting, showDelete, acting, ctx, adMessage, p, we)

/**
 * inbox is a non-null HomeApi.Inbox, so a null inbox must be filtered out by the caller before
 * this wrapper is reached.
 */
fun sharedOfferCardLambda395Entry(
    inbox: HomeApi.Inbox,
    onRespond: ((Boolean) -> Unit),
    changed: Int,
    composer: Composer,
    force: Int,
): Unit = sharedOfferCardLambda395(inbox, onRespond, changed, composer, force)

/**
 * The upload and import holders are forwarded in order; importReport may hold null and is passed
 * through as is.
 */
fun playScreenLambda317Lambda316Entry(ctx: Context,
    uploading: MutableState<Boolean>,
    uploadErr: MutableState<String?>,
    importing: MutableState<Boolean>,
    importErr: MutableState<String?>,
    importReport: MutableState<ImportReport?>): Unit =
    playScreenLambda317Lambda316(ctx, uploading, uploadErr, importing, importErr, importReport)

fun playScreenLambda335Lambda334Entry(
    dropErr: MutableState<String?>,
): Unit = playScreenLambda335Lambda334(dropErr)

/**
 * importedUri is non-null; the coroutine scope and context are only handed on.
 */
fun playScreenLambda173Lambda172Entry(scope: CoroutineScope,
    context: Context,
    dropErr: MutableState<String?>,
    importedUri: Uri): Unit = playScreenLambda173Lambda172(scope, context, dropErr, importedUri)

fun playScreenLambda34Lambda33Entry(): MutableState<HomeApi.Notifications?> = playScreenLambda34Lambda33()

fun playScreenLambda208Lambda207Entry(
    err: MutableState<String?>,
): Unit = playScreenLambda208Lambda207(err)

/**
 * The icon is an ImageVector passed through; active is a plain flag and both callbacks are
 * forwarded without being called.
 */
fun playlistRowLambda425Entry(
    title: String,
    hint: String,
    active: Boolean,
    icon: ImageVector,
    onPlay: (() -> Unit),
    onBrowse: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playlistRowLambda425(title, hint, active, icon, onPlay, onBrowse, changed, defaults, composer, force)

fun playScreenLambda281Lambda280Lambda279Entry(confirmErr: MutableState<String?>): Unit = playScreenLambda281Lambda280Lambda279(confirmErr)

/**
 * Unlike categoryCardLambda414Entry, the second String here is img and the fourth is hint, and the
 * last callback is onMovies.
 */
fun categoryCardLambda405Entry(
    name: String,
    img: String,
    tracks: List<MusicApi.Track>,
    hint: String,
    onPlay: (() -> Unit),
    index: Int,
    onMovies: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = categoryCardLambda405(name, img, tracks, hint, onPlay, index, onMovies, changed, defaults, composer, force)

/**
 * The errText holder is shared by reference, so a message the target sets is seen by its other
 * readers.
 */
fun playScreenLambda294Lambda293Lambda292Entry(errText: MutableState<String?>): Unit = playScreenLambda294Lambda293Lambda292(errText)

/**
 * Same parameter shape as the other playScreen wrappers; all six values reach the target unchanged
 * and in the same order.
 */
fun playScreenLambda351Entry(
    onOpen: ((String) -> Unit),
    onBack: (() -> Unit),
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = playScreenLambda351(onOpen, onBack, changed, defaults, composer, force)

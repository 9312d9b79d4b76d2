/*
 * Editor screen for one notebook: it fetches the notebook and its page list, shows one page at a
 * time in a PenCanvasView hosted through AndroidView, and stores that page's strokes. Loading is
 * keyed on the open page id, and each load resets the change and save counters and the set of
 * known stroke ids that saving receives. The view reports edits through a callback that raises the
 * change count, which starts a delayed autosave. Paging, closing and leaving the screen all save
 * first. Tool, colours, size and finger mode live in saveable state and are pushed into the view
 * whenever any of them changes.
 */
package app.renvatia.pen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.PenPalette
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.CatPose
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.Mascot
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun NotebookEditor(bookId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var book by remember { mutableStateOf<PenApi.Notebook?>(null) }
    var pages by remember { mutableStateOf(emptyList<PenApi.PageInfo>()) }
    // Survives recreation through rememberSaveable, so it can point past the end of a freshly
    // fetched list; the page-list load clamps it.
    var index by rememberSaveable { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    var sync by remember { mutableStateOf(PenStore.Sync.Saved) }
    var tool by rememberSaveable { mutableStateOf(PenTool.Pen) }
    var ink by rememberSaveable { mutableIntStateOf(0) }
    var mark by rememberSaveable { mutableIntStateOf(0) }
    var size by rememberSaveable { mutableStateOf(0f) }
    var finger by rememberSaveable { mutableStateOf(false) }
    var showPalette by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // Change count reported by the view; saved holds the value of this count at the last save, so
    // the two being equal means nothing is pending.
    var changes by remember { mutableIntStateOf(0) }
    var saved by remember { mutableIntStateOf(0) }
    // False while a page is loading; saveNow refuses to run then, so the canvas is never stored
    // under a page it was not loaded from.
    var pageLoaded by remember { mutableStateOf(false) }
    // Ids of the strokes already stored for the open page.
    val known = remember { linkedSetOf<Long>() }

    // Created once and kept across recompositions; the first callback receives the view's change
    // count and the second switches finger drawing off.
    val view = remember {
        PenCanvasView(
            context,
            { changes = it },
            { finger = false },
        )
    }

    // Any change to one of the five keys restarts the effect, and it pushes all five settings to
    // the view again.
    LaunchedEffect(tool, ink, mark, size, finger) {
        view.setTool(tool)
        view.setInkArgb(ink)
        view.setHighlightArgb(mark)
        view.setSize(size)
        view.setFingerDraws(finger)
    }

    val palette = PenPalette.current
    // Runs after every successful recomposition, so the view always holds the palette currently
    // provided.
    SideEffect {
        view.setPalette(palette)
    }

    LaunchedEffect(bookId) {
        runCatching { PenApi.pages(context, bookId) }
            .onSuccess { (nb, list) ->
                book = nb
                pages = list
                // Example: a saved index of 5 with 3 pages becomes 2, and an empty list gives 0.
                index = index.coerceIn(0, maxOf(0, list.size - 1))
            }
            .onFailure { failed = true }
    }

    // Null while the list is empty or the index is out of range, which turns saving and page
    // loading into no-ops.
    val page = pages.getOrNull(index)
    val pageId = page?.id

    // Stores the open page's strokes drawn since the last save.
    suspend fun saveNow() {
        if (page == null || !pageLoaded) return
        // Read before the suspending save, so edits made during it stay pending; if changes is 4
        // here and 6 when the save finishes, saved becomes 4 and the autosave for 6 still runs.
        val target = changes
        sync = PenStore.Sync.Saving
        // The status shown is whatever the save returns, so a save that cannot send can leave it
        // at Offline.
        sync = PenStore.save(context, page.id, view.strokes, known)
        saved = target
    }

    fun close() {
        scope.launch {
            // Saves before onClose, so the last strokes are stored before the caller leaves the
            // screen.
            saveNow()
            onClose()
        }
    }

    LaunchedEffect(pageId) {
        if (page == null) return@LaunchedEffect
        // Shows the loading overlay and blocks saving until the new page's strokes are in the
        // view.
        pageLoaded = false
        runCatching { PenStore.load(context, page.id, view.autoInk) }
            .onSuccess { loaded ->
                known.clear()
                known.addAll(loaded.strokes.map { it.id })
                // The page's own paper takes priority over the notebook's.
                view.show(loaded.strokes, Paper.of(page.paper ?: book?.paper))
                // Both counters go to zero together, so the freshly shown strokes do not count as
                // unsaved changes.
                changes = 0
                saved = 0
                // Offline only when the strokes came from the device and PenStore still reports
                // unsent work for this page.
                sync = if (loaded.fromDevice && PenStore.unsent(context, page.id)) PenStore.Sync.Offline else PenStore.Sync.Saved
                pageLoaded = true
            }
            .onFailure { failed = true }
    }

    // Autosave shortly after the last change.
    LaunchedEffect(changes) {
        // Covers the zeros set after a load and a change count that is back at the saved value.
        if (changes == saved) return@LaunchedEffect
        // Each new change count restarts this effect and cancels the pending delay, so saving
        // happens 1.4 seconds after the last change.
        delay(1400)
        saveNow()
    }

    DisposableEffect(Unit) {
        // The composition scope is already cancelled on dispose, so the final save is launched in
        // a separate MainScope.
        onDispose { MainScope().launch { saveNow() } }
    }

    BackHandler { close() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
            HeaderIconBtn(Ph.arrowLeft, ::close, label = stringResource(R.string.pen_title))
            Column(Modifier.weight(1f).padding(horizontal = S.sm).clickable { showDialog = true }) {
                Text(book?.title.orEmpty(), color = C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.h3)
                Text(
                    stringResource(
                        when (sync) {
                            PenStore.Sync.Saved -> R.string.pen_saved
                            PenStore.Sync.Saving -> R.string.pen_saving
                            PenStore.Sync.Offline -> R.string.pen_offline
                        }
                    ),
                    color = if (sync == PenStore.Sync.Offline) C.red else C.muted,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
            // Saves before stepping back, so the strokes are stored under the page they were drawn
            // on.
            HeaderIconBtn(Ph.caretLeft, {
                if (index > 0) {
                    scope.launch {
                        saveNow()
                        index--
                    }
                }
            }, label = stringResource(R.string.pen_prev))
            // Shows a total of at least 1, so an empty notebook reads as page 1 of 1.
            Text(stringResource(R.string.pen_page, (index + 1).toString(), maxOf(1, pages.size).toString()), Modifier.padding(horizontal = S.xs), color = C.ink, style = Txt.sm)
            HeaderIconBtn(Ph.caretRight, {
                scope.launch {
                    saveNow()
                    // On the last page, a page is requested from the server, appended and opened.
                    // If that call fails, the index stays where it is.
                    if (index < pages.size - 1) {
                        index++
                    } else {
                        // Past the last page a new one is added to the notebook.
                        runCatching { PenApi.addPage(context, bookId) }
                            .onSuccess { added ->
                                pages = pages + added
                                index = pages.size - 1
                            }
                    }
                }
            }, label = stringResource(R.string.pen_next))
            Box {
                HeaderIconBtn(Ph.dotsThreeVertical, { menu = true })
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                    containerColor = C.surface,
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pen_deletePage), color = C.ink) },
                        onClick = {
                            menu = false
                            val current = page ?: return@DropdownMenuItem
                            scope.launch {
                                // Delete and re-fetch share one runCatching, so a failed delete
                                // skips the re-fetch and leaves the list unchanged.
                                runCatching {
                                    PenApi.deletePage(context, current.id)
                                    PenApi.pages(context, bookId)
                                }.onSuccess { (nb, list) ->
                                    book = nb
                                    pages = list
                                    // Example: deleting the third of three pages while on index 2
                                    // leaves two pages, so the index becomes 1.
                                    index = index.coerceIn(0, maxOf(0, list.size - 1))
                                }
                            }
                        },
                    )
                }
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
            // The loading overlay gives way to the failure message once any load has failed.
            if (!pageLoaded && !failed) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    GameLoading()
                }
            }
            if (failed) {
                Column(Modifier.align(Alignment.Center).padding(S.xl), horizontalAlignment = Alignment.CenterHorizontally) {
                    Mascot(CatPose.Oops, size = 110)
                    Text(stringResource(R.string.pen_loadFail), color = C.muted, style = Txt.body)
                }
            }
            Column(Modifier.align(Alignment.BottomCenter).padding(S.md), horizontalAlignment = Alignment.CenterHorizontally) {
                if (showPalette) {
                    // A picked colour goes to ink while the pen is active and to the highlight
                    // colour for any other tool.
                    Palette(
                        tool,
                        ink,
                        mark,
                        size,
                        { argb -> if (tool == PenTool.Pen) ink = argb else mark = argb },
                        { size = it },
                    )
                }
                // Tapping the active tool toggles the palette, while tapping another tool only
                // selects it.
                Toolbar(
                    tool,
                    shownInk(tool, ink, mark),
                    finger,
                    view.canUndo,
                    view.canRedo,
                    changes,
                    { if (tool == it) showPalette = !showPalette else tool = it },
                    { showPalette = !showPalette },
                    { finger = !finger },
                    { view.undo() },
                    { view.redo() },
                )
            }
        }
    }

    if (showDialog) {
        val notebook = book
        if (notebook != null) {
            BookDialog(
                notebook,
                { showDialog = false },
                onSave = { title, cover, paper ->
                    showDialog = false
                    scope.launch {
                        runCatching { PenApi.updateNotebook(context, notebook.id, title, cover, paper) }
                            .onSuccess { updated ->
                                book = updated
                                // The new paper reaches the view straight away, but a paper set on
                                // the page itself still wins over the notebook's.
                                view.setPaper(Paper.of(page?.paper ?: updated.paper))
                            }
                    }
                },
            )
        }
    }
}

/*
 * Shows either the notebook shelf or one open notebook, depending on a saved id held in
 * PenNotesApp. The shelf loads its list through PenApi in a LaunchedEffect keyed on a refresh
 * counter, so any change to that counter runs the load again. Three state holders (showNew,
 * editing and toDelete) decide which dialog is shown. The editor fetches the whole list again and
 * picks its notebook by id.
 */
package app.renvatia.pen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The shelf of notebooks, or the one notebook that is open. */
@Composable
fun PenNotesApp() {
    // rememberSaveable keeps the open notebook across configuration changes; null means the shelf
    // is showing.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // Copying the value to a local val lets the branch smart-cast it to String, which a delegated
    // property does not allow.
    val id = openId
    if (id != null) NotebookEditor(id) { openId = null } else Shelf { openId = it }
}

private fun submitNewBook(
    scope: CoroutineScope,
    showNew: MutableState<Boolean>,
    context: Context,
    onPick: (String) -> Unit,
    title: String,
    cover: String,
    paper: String
) {
    // The dialog closes before the save is launched, so it disappears at once; the new-book path
    // hands onPick rather than refresh to saveBook.
    showNew.value = false
    scope.launch { saveBook(context, title, cover, paper, onPick) }
}

@Composable
private fun Shelf(onPick: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val books = remember { mutableStateOf<List<PenApi.Notebook>?>(null) }
    val failed = remember { mutableStateOf(false) }
    // This counter is the effect key, so changing it cancels any running load and starts a new
    // one.
    val refresh = remember { mutableIntStateOf(0) }
    val showNew = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<PenApi.Notebook?>(null) }
    val toDelete = remember { mutableStateOf<PenApi.Notebook?>(null) }

    // If the first load fails, books stays null and failed becomes true; a later successful load
    // sets the list and clears failed.
    LaunchedEffect(refresh.intValue) {
        runCatching { PenApi.notebooks(context) }
            .onSuccess { books.value = it; failed.value = false }
            // A failed reload only counts as failure while nothing has been loaded yet.
            .onFailure { failed.value = books.value == null }
    }

    Screen(
        title = stringResource(R.string.pen_title),
        subtitle = stringResource(R.string.pen_sub),
        actions = { ShelfActions(showNew) }
    ) {
        ShelfBody(onPick, books, failed, refresh, showNew, editing)
    }
    if (showNew.value) {
        // Passing null for the notebook and for the delete action makes this the create form,
        // which has no delete option.
        BookDialog(null, { showNew.value = false }, null) { t, c, l ->
            submitNewBook(scope, showNew, context, onPick, t, c, l)
        }
    }
    // Choosing delete in the edit dialog clears editing before it sets toDelete, so the edit
    // dialog closes as the confirmation opens.
    editing.value?.let { n ->
        BookDialog(n, { editing.value = null }, { editing.value = null; toDelete.value = n }) { t, c, l ->
            editing.value = null
            scope.launch { saveNotebook(context, n, t, c, l, refresh) }
        }
    }
    toDelete.value?.let { d ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = { ShelfDeleteConfirm(scope, context, d, toDelete, refresh) },
            dismissButton = { ShelfDeleteCancel(toDelete) },
            title = { Text(stringResource(R.string.pen_deleteAsk, d.title), style = Txt.h3, color = C.ink) },
            containerColor = C.surface
        )
    }
}

/** A notebook being edited: the index card above its page. Back returns to the
 *  shelf. */
@Composable
private fun NotebookEditor(notebookId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // With neverEqualPolicy, every assignment triggers recomposition, even when the found notebook
    // equals the previous value.
    var book by remember { mutableStateOf<PenApi.Notebook?>(null, neverEqualPolicy()) }
    LaunchedEffect(notebookId) {
        // If the load fails or no notebook has the id, book stays null and the loading text
        // remains.
        runCatching { PenApi.notebooks(context) }.onSuccess { book = it.find { b -> b.id == notebookId } }
    }
    val b = book
    Screen(
        title = b?.title ?: "",
        subtitle = b.index().let { idx -> stringResource(R.string.pen_nPages, 1) + "  ·  " + idx },
        back = onClose
    ) {
        if (b == null) Text(stringResource(R.string.notes_loading), color = C.mute, style = Txt.body)
        else Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The front page carries the received-at date and the passage index.
            PageHead(b.index(), b.receivedAtMs)
            NotebookPage(b.id)
        }
    }
}

/*
 * The book of saved places behind the GPS tab's Places sheet: the signed-in account's places (the
 * cached copy first, then the server's), the place being edited (draft) or looked at (selected),
 * whether the sheet is open, and the busy/loading/failed flags of its calls. Every field is Compose
 * state, so the sheet and the map redraw as they change. PlaceBookSheet shows it.
 */
package app.renvatia.map

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SavedPlacesApi
import app.renvatia.ui.C
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The word for a place category (SavedPlacesApi.categories). */
fun categoryName(category: String): String = when (category) {
    "cafe" -> "café"
    "scenic" -> "scenic spot"
    else -> category
}

class PlaceBook(private val ctx: Context, private val scope: CoroutineScope) {
    private val owner get() = RenvaTiaAuth.userId(ctx).orEmpty()

    var places by mutableStateOf(SavedPlacesApi.cached(ctx, owner))
        private set
    var draft by mutableStateOf<SavedPlacesApi.Place?>(null)
    var selected by mutableStateOf<SavedPlacesApi.Place?>(null)
    var opened by mutableStateOf(false)
    var busy by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    /** Opens the sheet on the list and loads the server's places. */
    fun open() {
        draft = null; selected = null; opened = true
        refresh()
    }

    /** Opens the sheet on a new place at [lat], [lng] named [name]. */
    fun add(lat: Double, lng: Double, name: String) {
        selected = null
        draft = SavedPlacesApi.Place(UUID.randomUUID().toString(), name.take(120), "", "other", lat, lng)
        opened = true
    }

    fun refresh() = run(loadingFlag = true) {
        places = SavedPlacesApi.list(ctx, owner)
    }

    /** Creates [place], or updates it when the book holds its id; the sheet then shows it. */
    fun save(place: SavedPlacesApi.Place) = run {
        val saved = SavedPlacesApi.save(ctx, owner, place, create = places.none { it.id == place.id })
        places = (places.filterNot { it.id == saved.id } + saved).sortedBy { it.name }
        draft = null; selected = saved
    }

    fun delete(place: SavedPlacesApi.Place) = run {
        SavedPlacesApi.delete(ctx, owner, place.id)
        places = places.filterNot { it.id == place.id }
        selected = null
    }

    private fun run(loadingFlag: Boolean = false, work: suspend () -> Unit) {
        if (loadingFlag) loading = true else busy = true
        scope.launch {
            failed = try {
                work(); SavedPlacesApi.cache(ctx, owner, places); false
            } catch (c: CancellationException) {
                throw c
            } catch (e: Throwable) {
                true
            }
            if (loadingFlag) loading = false else busy = false
        }
    }
}

/** The Places sheet while [book] is open; a delete asks first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceBookSheet(book: PlaceBook, onFocus: (SavedPlacesApi.Place) -> Unit, onNavigate: (SavedPlacesApi.Place) -> Unit) {
    val confirmDelete = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    if (!book.opened) return
    ModalBottomSheet(
        onDismissRequest = { book.opened = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg, contentColor = C.ink,
    ) {
        Column { PlaceBookSheetContent(book, onFocus, onNavigate, confirmDelete, query)(this) }
    }
    val doomed = book.selected
    if (confirmDelete.value && doomed != null) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = {
            TextButton({ confirmDelete.value = false; book.delete(doomed) }) { Text(stringResource(R.string.mobile_placeDelete)) }
        },
        dismissButton = { TextButton({ confirmDelete.value = false }) { Text(stringResource(R.string.mobile_placeCancel)) } },
        title = { Text(doomed.name) },
    )
}

/*
 * Renders the body of the saved-places sheet as a composable class whose state lives outside it:
 * the PlaceBook supplies places, the draft and selection, and busy/loading/failed flags, while the
 * two MutableState holders carry the delete-confirmation flag and the search text across
 * recompositions. invoke picks one of three modes on every recomposition. A non-null draft shows
 * an edit form, else a non-null selection shows a detail view, else it shows a searchable list.
 * Buttons move between modes only by writing book.draft, book.selected or book.opened, or by
 * calling the focus and navigate callbacks.
 */
package app.renvatia.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.SavedPlacesApi
import app.renvatia.ui.C
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors

import java.util.Locale

/**
 * Holds no Compose state of its own, so the query and delete-confirmation flag survive because the
 * caller owns those MutableState objects and passes the same instances in.
 */
internal class PlaceBookSheetContent(
    private val book: PlaceBook,
    private val onFocus: (SavedPlacesApi.Place) -> Unit,
    private val onNavigate: (SavedPlacesApi.Place) -> Unit,
    private val confirmDelete: MutableState<Boolean>,
    private val query: MutableState<String>,
) {
    /**
     * Reads book properties directly, so any change to draft, selected, places or the flags
     * redraws the matching mode on the next recomposition.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // imePadding lifts the whole sheet above the soft keyboard so the edit fields and save
        // button stay reachable while typing.
        Column(
            modifier = Modifier.fillMaxWidth()
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp))
        {
            Text(text = stringResource(id = R.string.mobile_placeTitle),
                 color = C.ink, style = Txt.h3)
            Text(text = stringResource(id = R.string.mobile_placePrivate),
                 color = C.muted, style = Txt.xs)
            // The error line doubles as a retry control: tapping it calls book.refresh(), and it
            // stays visible as long as book.failed is true.
            if (book.failed)
            {
                Text(text = stringResource(id = R.string.mobile_placeError),
                     modifier = Modifier.clickable(onClick = {
                        book.refresh()
                     }),
                     color = C.red, style = Txt.sm)
            }
            val draft: SavedPlacesApi.Place? = book.draft
            val selected: SavedPlacesApi.Place? = book.selected
            // Draft is checked before selection, so pressing Edit on a selected place switches to
            // the form while selected stays set, and Cancel falls back to the detail view of that
            // same place.
            if (draft != null)
            {
                // Edit fields are reset whenever another place is drafted
                val name: MutableState<String> = remember(draft.id) { mutableStateOf(draft.name) }
                val note: MutableState<String> = remember(draft.id) { mutableStateOf(draft.note) }
                val category: MutableState<String> = remember(draft.id) { mutableStateOf(draft.category) }
                // weight with fill = false lets the scrollable fields shrink to the space left in
                // the sheet without stretching when short, which keeps the button row below always
                // on screen.
                Column(modifier = Modifier.weight(weight = 1f, fill = false)
                    .verticalScroll(state = rememberScrollState()),
                       verticalArrangement = Arrangement.spacedBy(10.dp))
                {
                    // Input is cut to its first 120 characters, so a longer pasted name is
                    // silently truncated rather than rejected.
                    OutlinedTextField(value = name.value, onValueChange = {
                        name.value = it.take(n = 120)
                    }, modifier = Modifier.fillMaxWidth(),
                                      label = { Text(text = stringResource(id = R.string.mobile_placeName)) },
                                      singleLine = true,
                                      colors = fieldColors())
                    Row(modifier = Modifier.horizontalScroll(state = rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp))
                    {
                        // Each chip writes its option into the local category state, so exactly
                        // one chip appears selected: the one whose option equals the current
                        // value.
                        for (option in SavedPlacesApi.categories)
                        {
                            FilterChip(selected = category.value == option,
                                       onClick = { category.value = option },
                                       label = {
                                           Text(text = categoryName(option)
                                               .replaceFirstChar { it.uppercaseChar() },
                                                style = Txt.xs)
                                       })
                        }
                    }
                    // Notes are capped at 2000 characters and the field grows from two to five
                    // visible lines before scrolling internally.
                    OutlinedTextField(value = note.value, onValueChange = {
                        note.value = it.take(n = 2000)
                    }, modifier = Modifier.fillMaxWidth(),
                                      label = { Text(text = stringResource(id = R.string.mobile_placeNote)) },
                                      maxLines = 5, minLines = 2,
                                      colors = fieldColors())
                    // Locale.US forces a dot as the decimal separator whatever the device locale,
                    // and five decimals round, for example, 52.520008 to "52.52001".
                    Text(text = String.format(Locale.US, "%.5f, %.5f", draft.lat, draft.lng),
                         color = C.muted, style = Txt.xs)
                }
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp))
                {
                    // Cancel clears only the draft and leaves edit state discarded, because the
                    // remembered fields are keyed to the draft id and rebuilt from the place next
                    // time.
                    SecondaryButton(stringResource(id = R.string.mobile_placeCancel),
                                    { book.draft = null },
                                    !book.busy,
                                    modifier = Modifier.weight(weight = 1f, fill = true))
                    // Save is enabled only when no operation is running and the name has a
                    // non-whitespace character, so after trim the saved name is never empty. "
                    // Home " is stored as "Home".
                    PrimaryButton(stringResource(id = R.string.mobile_placeSave),
                                  {
                                      // The copy keeps the draft's id and coordinates and replaces
                                      // only name, note and category with the edited values.
                                      book.save(
                                          draft.copy(
                                              name = name.value.trim(), note = note.value.trim(), category = category.value))
                                  },
                                  !book.busy && name.value.isNotBlank(),
                                  modifier = Modifier.weight(weight = 1f, fill = true))
                }
            }
            else if (selected != null)
            {
                // The detail view is read-only. It shows name, category and coordinates, and the
                // note only when it has non-whitespace text.
                Column(modifier = Modifier.weight(weight = 1f, fill = false)
                    .verticalScroll(state = rememberScrollState()),
                       verticalArrangement = Arrangement.spacedBy(8.dp))
                {
                    Text(text = selected.name, color = C.ink, style = Txt.h3)
                    Text(text = categoryName(selected.category), color = C.blue, style = Txt.sm)
                    if (selected.note.isNotBlank())
                    {
                        Text(text = selected.note, color = C.ink, style = Txt.body)
                    }
                    Text(text = String.format(Locale.US, "%.5f, %.5f", selected.lat, selected.lng),
                         color = C.muted, style = Txt.xs)
                }
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp))
                {
                    // Show and Navigate set opened to false before invoking their callback,
                    // closing the sheet first. Unlike the other buttons they stay enabled while
                    // busy.
                    SecondaryButton(stringResource(id = R.string.mobile_placeShow),
                                    {
                                        book.opened = false
                                        onFocus(selected)
                                    },
                                    modifier = Modifier.weight(weight = 1f, fill = true))
                    PrimaryButton(stringResource(id = R.string.mobile_navNavigate),
                                  {
                                      book.opened = false
                                      onNavigate(selected)
                                  },
                                  modifier = Modifier.weight(weight = 1f, fill = true))
                }
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp))
                {
                    // Edit copies the selected place into the draft, which the branch order above
                    // turns into the edit form on the next recomposition.
                    SecondaryButton(stringResource(id = R.string.mobile_placeEdit),
                                    { book.draft = selected },
                                    !book.busy,
                                    modifier = Modifier.weight(weight = 1f, fill = true))
                    // Delete only raises the shared confirmation flag. Nothing is removed from the
                    // book by this button itself.
                    DangerButton(stringResource(id = R.string.mobile_placeDelete),
                                 { confirmDelete.value = true },
                                 !book.busy,
                                 modifier = Modifier.weight(weight = 1f, fill = true))
                }
                // This button clears the selection to return to the list. It reuses the sheet
                // title string as its label.
                SecondaryButton(stringResource(id = R.string.mobile_placeTitle),
                                { book.selected = null },
                                !book.busy,
                                modifier = Modifier.fillMaxWidth())
            }
            else
            {
                Text(text = stringResource(id = R.string.mobile_placeHint),
                     color = C.muted, style = Txt.sm)
                // The query is stored as typed with no trimming or length cap, and every keystroke
                // recomposes and refilters the list below.
                OutlinedTextField(value = query.value, onValueChange = {
                    query.value = it
                }, modifier = Modifier.fillMaxWidth(),
                                  label = { Text(text = stringResource(id = R.string.mobile_placeSearch)) },
                                  singleLine = true,
                                  colors = fieldColors())
                // Filtering is a case-insensitive substring match on name or note only, not
                // category. An empty query matches every place because contains("") is always
                // true.
                val list: List<SavedPlacesApi.Place> = book.places.filter { element ->
                    element.name.contains(query.value, ignoreCase = true) ||
                        element.note.contains(query.value, ignoreCase = true)
                }
                // The list is capped at 420dp tall and scrolls inside that height, so a long book
                // cannot push the sheet off screen.
                LazyColumn(modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 420.dp))
                {
                    // Items are keyed by place id. Compose's lazy list requires those keys to be
                    // unique, and the keys let rows keep their identity as the filter changes.
                    items(list, key = { it.id }) { place ->
                        Row(modifier = Modifier.fillMaxWidth()
                                .clickable(onClick = { book.selected = place })
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp))
                        {
                            Text(text = place.name,
                                 color = C.ink,
                                 style = Txt.sm, maxLines = 2,
                                 overflow = TextOverflow.Ellipsis,
                                 modifier = Modifier.weight(weight = 1f, fill = true))
                            Text(text = categoryName(place.category), color = C.blue,
                                 style = Txt.xs, maxLines = 1,
                                 overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The empty message appears both when the book has no places and when the
                    // query matches none, since it tests only the filtered list.
                    if (list.isEmpty())
                    {
                        item {
                            Text(text = stringResource(id = R.string.mobile_placeEmpty),
                                 color = C.muted, style = Txt.sm)
                        }
                    }
                }
            }
            // One indicator covers both a pending save or delete (busy) and a pending fetch
            // (loading). It shows in every mode, at the bottom of the sheet.
            if (book.busy || book.loading)
            {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(),
                                        color = C.blue)
            }
        }
    }

}

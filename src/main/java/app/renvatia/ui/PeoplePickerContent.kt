/*
 * Renders a people picker: a title, a search field bound to q, a summary line of picked names, a
 * height-capped list of candidates and a confirm button. All state is hoisted to the caller. This
 * composable writes only q, reads found and contacts without changing them, and hands picked to
 * each row through PeoplePickerItem. The candidate list is recomputed on every recomposition from
 * whichever source list the query selects.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.PrimaryButton

@Composable
internal fun PeoplePickerContent(
    title: String, exclude: Set<String>,
    onDone: (List<String>) -> Unit,
    q: MutableState<String>, picked: MutableState<List<ChatApi.Person>>,
    found: MutableState<List<ChatApi.Person>>, contacts: MutableState<List<ChatApi.Person>>,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(title, style = Txt.h3, color = C.ink)
        SearchField(q.value, { q.value = it }, stringResource(R.string.chat_searchPeople))
        // The summary line appears only once at least one person is picked, so an empty selection
        // adds no blank row.
        if (picked.value.isNotEmpty())
            Text(picked.value.joinToString(", ") { it.name }, style = Txt.sm, color = C.blueText)
        // Search results once the query has two characters, otherwise contacts; excluded and already picked people are hidden
        val src = if (q.value.trim().length >= 2) found.value else contacts.value
        // Filtering by id rather than by object equality hides a picked person even when the
        // source list holds a different copy of them. Example: picking id "a" from contacts also
        // hides "a" in search results.
        val visible = src.filter { p -> p.id !in exclude && picked.value.none { it.id == p.id } }
        // The 360 dp cap keeps a long list from pushing the confirm button off the sheet.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Ids serve as item keys, so each id must appear only once in the chosen source list.
            items(visible, key = { it.id }) { p -> PeoplePickerItem(p, picked) }
        }
        // The button reuses the title as its label and stays disabled while nothing is picked. It
        // reports ids in the order they sit in picked.
        PrimaryButton(title, { onDone(picked.value.map { it.id }) },
            picked.value.isNotEmpty(), modifier = Modifier.fillMaxWidth())
    }
}

package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sheet body of the category manager: an error banner, one row per category
// (inline editing or edit/remove actions) and a button that starts adding one.
@Composable
internal fun ColumnScope.CategoryManagerContent(
    onChanged: () -> Unit,
    error: String?, setError: (String?) -> Unit,
    cats: List<CalendarApi.Category>,
    editingId: String?, setEditingId: (String?) -> Unit,
    nameValue: String, setNameValue: (String) -> Unit,
    iconValue: String, setIconValue: (String) -> Unit,
    setRemoving: (CalendarApi.Category?) -> Unit,
    setAdding: (Boolean) -> Unit,
    scope: CoroutineScope, ctx: Context,
) {
    // The banner shows whatever message the caller holds. A failed save below writes the
    // exception's message here through setError, and nothing in this body clears it.
    if (error != null) {
        Banner(error, tone = BannerTone.Danger)
    }

    // Rows follow the order of cats. Only the row whose id equals editingId shows editors, so at
    // most one category is edited at a time, and a null editingId leaves every row read-only.
    cats.forEach { c ->
        Row(Modifier.fillMaxWidth()
            .background(C.surface, RectangleShape)
            .border(1.dp, C.border, RectangleShape)
            .padding(S.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            if (editingId == c.id) {
                // Input is cut to its first 4 characters before it reaches state, so pasting
                // "ABCDEF" stores "ABCD". The name field below does the same with an 80-character
                // cap.
                OutlinedTextField(iconValue, { setIconValue(it.take(4)) },
                    Modifier.width(64.dp), singleLine = true,
                    textStyle = Txt.body, colors = fieldColors())
                OutlinedTextField(nameValue, { setNameValue(it.take(80)) }, Modifier.weight(1f),
                    singleLine = true, textStyle = Txt.body, colors = fieldColors())
                // The save runs in the caller's scope and sends the trimmed name with the icon as
                // typed. Only after the update returns does it leave edit mode and call onChanged;
                // on failure the editor stays open with its text. The button is disabled while the
                // name is blank, so "  " can't be saved.
                TextButton(onClick = { scope.launch {
                    try {
                        CalendarApi.updateCategory(ctx, c.id, nameValue.trim(), iconValue)
                        setEditingId(null); onChanged()
                    } catch (e: Exception) { setError(e.message) }
                } }, enabled = nameValue.isNotBlank()) { Text(stringResource(R.string.mobile_saveName)) }
            } else {
                CatBadge(c, 32.dp)
                Text(c.name, Modifier.weight(1f), color = C.ink, overflow = TextOverflow.Ellipsis,
                    maxLines = 1, style = Txt.body)
                // Entering edit mode fills both editors from this category's stored name and icon,
                // so they never keep text left over from another row.
                TextButton(onClick = {
                    setEditingId(c.id); setNameValue(c.name); setIconValue(c.icon) }) {
                    Text(stringResource(R.string.mobile_edit)) }
                // Removal is only requested here: the category goes to setRemoving, and the caller
                // decides what happens next.
                TextButton(onClick = { setRemoving(c) }) {
                    Text(stringResource(R.string.mobile_remove)) }
            }
        }
    }

    // Adding is also left to the caller; the button only sets the adding flag.
    SecondaryButton("+ " + stringResource(R.string.mobile_calCatNew), { setAdding(true) },
        modifier = Modifier.fillMaxWidth())
}

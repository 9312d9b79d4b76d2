/*
 * Lays out the body of the contacts sheet: an optional error banner, a search row, and a card with
 * the contact list. All state comes in as caller-owned MutableState parameters, which this code
 * only reads and writes. It does not filter shown by query, and it does not clear error.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard

@Composable
internal fun ColumnScope.ContactsSheetContent(
    error: MutableState<String?>,
    query: MutableState<String>,
    adding: MutableState<Boolean>,
    shown: List<ThingsApi.Contact>,
    context: Context,
    editing: MutableState<ThingsApi.Contact?>,
) {
    // The banner is shown only while error holds a message. Setting error back to null removes it.
    error.value?.let {
        Banner(it, BannerTone.Danger)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the field fill whatever width the button leaves in the row.
        SearchField(
            query.value,
            { query.value = it },
            stringResource(R.string.mobile_thSearch),
            Modifier.weight(1f),
        )
        // The button only sets the adding flag. Anything that reacts to it lives with the caller.
        PrimaryButton(stringResource(R.string.mobile_thNew), { adding.value = true })
    }
    SectionCard {
        // editing is passed through so that a tapped row can select the contact to edit.
        ContactsList(shown, context, editing)
    }
}

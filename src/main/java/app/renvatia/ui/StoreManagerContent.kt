/*
 * Renders a store list manager: an optional error banner, a row for adding a store, a search
 * field, a count line, a loading indicator and one removable chip per matching store. All state is
 * passed in as MutableState from the caller, so edits here recompose the caller and survive this
 * function leaving composition. Adding runs CalendarApi.addStore in the given scope and either
 * appends the result or writes the failure message into error. Removal is only requested by
 * setting removing.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import app.renvatia.ui.kit.Banner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.StoreManagerContent(
    error: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    name: MutableState<String>,
    stores: MutableState<List<CalendarApi.Store>?>,
    q: MutableState<String>,
    removing: MutableState<CalendarApi.Store?>
) {
    error.value?.let { Banner(it, BannerTone.Danger) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(160) },
            modifier = Modifier.weight(1f),
            singleLine = true,
            colors = fieldColors(),
            textStyle = Txt.body,
            placeholder = { Text("", color = C.muted, style = Txt.body) },
        )
        PrimaryButton(
            text = "+",
            enabled = name.value.isNotBlank(),
            onClick = {
                val n = name.value.trim()
                scope.launch {
                    runCatching { CalendarApi.addStore(context, n) }
                        .onSuccess { added ->
                            stores.value = (stores.value ?: emptyList()) + added
                            // The field is cleared only on success, so a failed name stays in
                            // place for another try.
                            name.value = ""
                        }
                        .onFailure { error.value = it.message ?: it.toString() }
                }
            },
        )
    }

    OutlinedTextField(
        value = q.value,
        onValueChange = { q.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        colors = fieldColors(),
        textStyle = Txt.body,
        placeholder = { Text("", color = C.muted, style = Txt.body) },
    )

    val all = stores.value ?: emptyList()
    val query = q.value
    // A blank query keeps every store; otherwise the trimmed query must appear in the name
    // ignoring case, so " cafe " matches "Cafe Nord".
    val shown = all.filter { s -> query.isBlank() || s.name.contains(query.trim(), ignoreCase = true) }
    Text(
        "${shown.size}${if (query.isBlank()) "" else " / ${all.size}"} · ${stringResource(R.string.mobile_moneyStores)}",
        color = C.muted,
        style = Txt.xs,
    )

    // The loader shows only while the list is unloaded and no error is set, so a failed load hides
    // it.
    if (stores.value == null && error.value == null) {
        GameLoading()
    }

    FlowRowCompat(shown) { s ->
        Row(
            modifier = Modifier
                .background(C.surface, RectangleShape)
                .border(1.dp, C.border, RectangleShape)
                .padding(start = S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(s.name, color = C.ink, style = Txt.sm)
            TextButton(
                onClick = { removing.value = s },
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) {
                Icon(Icons.Filled.Close, null, tint = C.muted, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/*
 * Adds one lazy-list row for each biometric key in items, showing the device name, when the key
 * was created and last used, and a remove button. Rows do not delete anything themselves. Each one
 * gives the caller's mutate a block that calls AdultApi.removeBioKey with that row's key id,
 * together with the shared busy, error and refresh state. Because busy is shared, every row's
 * button is disabled at once.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import kotlinx.coroutines.CoroutineScope

/**
 * This is an extension on LazyListScope, not a composable, so it must be called inside a lazy
 * list's content lambda.
 */
internal fun LazyListScope.AdultBioKeyItem(items: List<AdultApi.BioKey>, scope: CoroutineScope, ctx: Context, busy: MutableState<Boolean>, error: MutableState<String?>, refresh: MutableIntState, mutate: (CoroutineScope, MutableState<Boolean>, MutableState<String?>, Context, MutableIntState, suspend () -> Unit) -> Unit) {
    // No key selector is passed, so rows are identified by position, and removing a key shifts the
    // identity of the rows after it.
    items(items) { k ->
        Row(
            Modifier.fillMaxWidth().clip(Radii.md).background(C.surface).border(1.dp, C.border, Radii.md).padding(horizontal = S.md, vertical = S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ink.fingerprint, null, modifier = Modifier.size(S.lg), tint = C.muted)
            Spacer(Modifier.width(S.sm))
            Column(Modifier.weight(1f)) {
                // A null device name shows a dash. Long names stay on one line and end with an
                // ellipsis.
                Text(k.device ?: "—", color = C.ink, style = Txt.sm, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Null parts are dropped before joining. With both stamps present as A and B the
                // line reads "A · ↻ B". With no lastUsedAt it reads "A". If localStamp returns
                // null for lastUsedAt, only "↻ " remains for that part.
                Text(listOfNotNull(localStamp(ctx, k.createdAt), k.lastUsedAt?.let { "↻ " + (localStamp(ctx, it) ?: "") }).joinToString(" · "), color = C.muted, style = Txt.xs)
            }
            // The lambda captures this row's k.id, so each button targets only its own key.
            TextButton(onClick = { mutate(scope, busy, error, ctx, refresh) { AdultApi.removeBioKey(ctx, k.id) } }, enabled = !busy.value) {
                Text(stringResource(R.string.adult_bioRemove), color = C.gold)
            }
        }
    }
}

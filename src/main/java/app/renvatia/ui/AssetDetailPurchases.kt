/*
 * Lists an asset's purchases and then its suggested expense matches as rows, each headed by the
 * expense's note and store. Both lists share one memoised lookup that turns an accessory id into a
 * display name, falling back to the asset's name. Row controls come from separate trailing
 * composables that receive the same scope, onChanged callback, context and error state this class
 * holds.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope argument is never used, so rows go into whatever column invokes this.
 */
internal class AssetDetailPurchases(
    private val asset: ThingsApi.Asset,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val errorState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Name of the accessory a purchase is linked to, or the asset's own name.
        val accessoryLabel = remember(asset) {
            { accessoryId: String? ->
                accessoryId?.let { id -> asset.accessories.firstOrNull { a -> a.id == id }?.name } ?: asset.name
            }
        }
        // Headline example: note null and store "Big C" gives "Big C", and both null gives the
        // category, or "—" if that is null too. Null subline parts are dropped, so an unlinked,
        // manual purchase shows only its date.
        for (i in asset.purchases) {
            ListRow(
                title = arrayOf(i.expense.note, i.expense.store).filterNotNull().joinToString(" · ")
                    .ifBlank { i.expense.category ?: "—" },
                subtitle = listOfNotNull(
                    i.expense.spentOn,
                    i.accessoryId?.let { "→ " + accessoryLabel(it) },
                    if (i.auto) stringResource(
                        id = R.string.things_autoLinked
                    ) else null,
                ).joinToString(" · "),
                trailing = { AssetPurchaseRow(i, scope, onChanged, context, asset, errorState)() },
            )
        }

        // The caption appears only when there is at least one suggestion, so an empty list adds no
        // stray heading.
        if (asset.suggestions.isNotEmpty()) Text(
            stringResource(
                id = R.string.mobile_thLooksLike
            ),
            style = Txt.xs,
            color = C.muted,
            modifier = Modifier.padding(horizontal = S.md, vertical = S.xs),
        )
        // A suggestion with no accessory id is labelled with the asset's name. Its subline always
        // joins the date and the amount.
        for (s in asset.suggestions) ListRow(
            title = accessoryLabel(s.accessoryId) + " ← " + arrayOf(
                s.expense.note,
                s.expense.store
            ).filterNotNull().joinToString(" · ").ifBlank { s.expense.category ?: "—" },
            subtitle = s.expense.spentOn + " · " + baht(s.expense.amount),
            trailing = AssetDetailSuggestionRow(scope, onChanged, context, asset, s, errorState),
        )

    }
}

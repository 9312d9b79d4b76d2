/*
 * Draws one row inside a lazy list that offers to import a category's pass items. A label showing
 * how many items there are sits on the left, and an import button on the right calls onImport.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.net.PassApi

internal class CategoryListImportRow(
    val list: List<PassApi.Item>,
    val onImport: () -> Unit,
    val cat: PassCat,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = S.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the button leaves over. The count goes into
            // the string resource as a text argument.
            Text(stringResource(R.string.mobile_passItems, list.size.toString()), Modifier.weight(1f), color = C.ink, style = Txt.label)
            // The tag embeds cat.category, so each category's button can be found on its own.
            PrimaryButton(stringResource(R.string.mobile_passImport), onImport, modifier = Modifier.testTag("pass-import-${cat.category}"))
        }
    }
}

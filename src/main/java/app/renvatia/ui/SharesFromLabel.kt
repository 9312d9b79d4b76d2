/*
 * Shows a muted caption that names the account sharing these items, built from a localized prefix,
 * a space and the handle with an @ in front.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renvatia.core.design.R

internal data class SharesFromLabel(private val handle: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The handle should arrive without a leading @, since one is always added; "jo" renders as
        // the prefix followed by " @jo".
        Text(
            androidx.compose.ui.res.stringResource(R.string.shares_from) + " @" + handle,
            style = Txt.sm,
            color = C.muted,
            modifier = Modifier.padding(horizontal = S.md),
        )
    }
}

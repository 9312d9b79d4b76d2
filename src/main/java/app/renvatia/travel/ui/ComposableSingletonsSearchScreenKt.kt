/*
 * The search lists' empty-state row (a finished search that found nothing), one shared instance for
 * the results (ResultsContent) and the compact list (CompactContent).
 */
package app.renvatia.travel.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt

internal object `ComposableSingletons$SearchScreenKt` {
    val `lambda-1`: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(stringResource(R.string.mobile_navNothingFound), Modifier.fillMaxWidth().padding(S.md), style = Txt.body, color = C.muted)
    }
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = `lambda-1`
}

/*
 * Renders a proposal card inside a chat, with a title, a fixed prompt, three action chips and a
 * button. Tapping a chip sends its action key, together with space and id, to the app's
 * readySpaces on a coroutine tied to the composition. If that call throws, a flag is set that
 * shows a danger banner.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.runtime.NativeApplication as RenvaTiaApp
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.launch

/** An in-chat decision card. */
@Composable
fun ChatProposalCard(space: String, id: String, title: String, open: () -> Unit) {
    // The application context is taken from this when a chip is tapped, to reach readySpaces.
    val context: Context = LocalContext.current
    // This scope is bound to the composition, so a pending act call is cancelled if the card
    // leaves it.
    val scope = rememberCoroutineScope()
    val shared = remember { mutableStateOf(false) }
    // Each new tap clears this before trying again.
    val error = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(title, style = Txt.h3, color = C.ink)
        Text(stringResource(R.string.mobile_phProposal), style = Txt.sm, color = C.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            // Each pair maps the key passed to act to the label shown, so tapping "Maybe later"
            // sends "maybeLater".
            listOf("ready" to "Ready", "maybeLater" to "Maybe later", "notNow" to "Not now").forEach { (action, label) ->
                Text(
                    label,
                    style = Txt.smMedium,
                    color = C.primaryText,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Rad.btn))
                        .background(C.surface2)
                        .clickable {
                            scope.launch {
                                // This is reset first, so a retry after a failure hides the old
                                // banner while the new call runs.
                                error.value = false
                                try {
                                    (context.applicationContext as RenvaTiaApp).readySpaces.act(space, id, action)
                                    // This is only reached when act returns normally, because any
                                    // Exception skips it.
                                    shared.value = true
                                }
                                catch (e: Exception) { error.value = true }
                            }
                        }
                        .padding(horizontal = S.md, vertical = S.xs + S.xxs),
                )
            }
        }
        // This calls open directly, whether or not an action was sent.
        SmallButton(stringResource(R.string.mobile_csShared), open)
        // The banner is shown only while the latest tap's act call has thrown.
        if (error.value) Banner(stringResource(R.string.mobile_csError), BannerTone.Danger)
    }
}

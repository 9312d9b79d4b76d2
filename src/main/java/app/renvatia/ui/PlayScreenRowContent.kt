/*
 * Draws the play screen's header action buttons inside a row, choosing which ones appear from the
 * current tab value. Each click only writes to caller-owned state (open flags, the requested
 * listing), launches a file picker or starts a coroutine, so the caller reacts by recomposing.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.renvatia.core.design.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Header actions of the play screen; which buttons show depends on the selected tab.
@Composable
internal fun <L> RowScope.PlayScreenRowContent(
    scope: CoroutineScope,
    ctx: Context,
    youtubeOpen: MutableState<Boolean>,
    tab: MutableState<PlayTab>,
    pickVideo: ManagedActivityResultLauncher<Uri?, Uri?>,
    pickAudio: ManagedActivityResultLauncher<String, List<Uri>>,
    earnOpen: MutableState<Boolean>,
    requestedListing: MutableState<L?>,
    marketOpen: MutableState<Boolean>,
) {
    // Every button except the Music-only download is hidden on the Adult tab.
    if (tab.value != PlayTab.Adult) {
        val passTab = stringResource(R.string.mobile_passTab)
        // Merging descendants under the localized label gives the icon button one accessible
        // description.
        Box(modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = passTab }) {
            HeaderIconBtn(
                Ink.payments,
                { earnOpen.value = true },
            )
        }
    }
    if (tab.value != PlayTab.Adult) {
        val marketplace = stringResource(R.string.mobile_marketplace)
        // The test tag lets UI tests find this button.
        Box(modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = marketplace
        }.testTag("market-open")) {
            HeaderIconBtn(
                Ph.storefront,
                {
                    // Clearing the requested listing before opening means the market opens without
                    // an earlier requested listing carried over.
                    requestedListing.value = null
                    marketOpen.value = true
                },
            )
        }
    }
    // Shown only on the Music tab; the click runs youtubeOpenCoroutine in the passed scope, not in
    // composition.
    if (tab.value == PlayTab.Music) {
        HeaderIconBtn(
            Ink.download,
            { scope.launch { youtubeOpenCoroutine(ctx, youtubeOpen) } },
            contentDescription = stringResource(R.string.mobile_playDownload),
        )
    }
    if (tab.value != PlayTab.Adult) {
        HeaderIconBtn(
            Ink.add,
            {
                // Tabs whose video flag is true pick a folder of videos; all others pick audio
                // files.
                if (tab.value.video) pickVideo.launch(null) else pickAudio.launch("audio/*")
            },
            BtnVariant.Primary,
            contentDescription = stringResource(R.string.common_add),
        )
    }
}

/*
 * Draws up to two banners from state the caller owns: an error banner while an error message is
 * set, and a warning banner while the account is unverified, whose action resends the verification
 * e-mail.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Notices at the top of the home body: error banner and e-mail verification banner. */
@Composable
internal fun ColumnScope.HomeScreenNotices(
    account: RenvaTiaAuth.Account?,
    scope: CoroutineScope,
    ctx: Context,
    error: MutableState<String?>,
    verified: MutableState<Boolean>,
    resent: MutableState<Boolean>,
) {
    // Only a non-null message draws the danger banner.
    error.value?.let { Banner(it, tone = BannerTone.Danger) }
    if (!verified.value) {
        Banner(
            text = "${stringResource(R.string.verify_title)} · ${account?.email.orEmpty()}",
            tone = BannerTone.Warn,
            action = stringResource(if (resent.value) R.string.verify_resent else R.string.verify_resend) to {
                // runCatching swallows a failed resend, so resent stays false and the action keeps
                // offering another try. Success switches the label to the resent text.
                scope.launch { runCatching { HomeApi.resendVerification(ctx) }.onSuccess { resent.value = true } }
            },
        )
    }
}

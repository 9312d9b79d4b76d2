/*
 * Renders the Pro subscription screen. A stateful composable fetches the subscription status,
 * keeps it in one ProState value and hands it, with callbacks, to a stateless content composable
 * that decides which text and buttons to show. Loading runs on every ON_RESUME through a lifecycle
 * observer, so the status is fetched when the screen first appears and again whenever the user
 * comes back, for example from the browser. Outgoing links must pass a scheme and host check
 * before an ACTION_VIEW intent is started. Whether web subscription entry points appear depends on
 * the installer package read in webSubscriptionsAllowed.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.renvatia.core.design.R
import app.renvatia.net.BillingApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Pro 设置：订阅状态由 BillingApi 读取；网页订阅与订阅管理在外部浏览器中打开。
// 本页在 ON_RESUME 时重拉状态。
@Composable
fun ProSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All screen state is one immutable ProState that is replaced through copy, so every
    // assignment here recomposes ProSettingsContent with the new value.
    var state by remember { mutableStateOf(ProState()) }

    fun load() {
        scope.launch {
            // The loading text only shows before the first successful fetch; later refreshes keep
            // the old status on screen and just clear the previous message.
            val isInitialLoad = state.status == null
            state = state.copy(loading = isInitialLoad, message = null)
            try {
                // state is read again after the suspending call, so the copy starts from whatever
                // the state is at that moment, not from a snapshot taken before the fetch.
                state = state.copy(status = BillingApi.status(ctx), loading = false)
            } catch (e: Exception) {
                // Cancellation, such as the scope leaving composition, must propagate instead of
                // turning into a retry message.
                if (e is CancellationException) throw e
                state = state.copy(loading = false, message = R.string.mobile_proRetry)
            }
        }
    }

    fun open(rawUrl: String) {
        val uri = Uri.parse(rawUrl)
        // 仅开白名单内的 https 域，防开任意 scheme。
        val hostOk = uri.scheme == "https" && (
            uri.host == "pro-site.example" ||
                uri.host == "play.google.com" ||
                uri.host == "billing.stripe.com"
            )
        // A URL that fails the check, including one with no parsable host, only sets the retry
        // message and opens nothing.
        if (!hostOk) {
            state = state.copy(message = R.string.mobile_proRetry)
            return
        }
        // startActivity throws when no app can handle the intent; that failure also becomes the
        // retry message.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            .onFailure { state = state.copy(message = R.string.mobile_proRetry) }
    }

    // 回前台重拉。
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // An observer added to a lifecycle that is already resumed receives ON_RESUME right away,
    // which triggers the initial load. Keying on lifecycle re-registers the observer if the owner
    // changes, and onDispose detaches it.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) load()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // webAllowed is recomputed on each recomposition. onWeb does nothing while status or webUrl is
    // null.
    ProSettingsContent(
        state = state,
        webAllowed = webSubscriptionsAllowed(ctx),
        onRefresh = { load() },
        onWeb = { state.status?.webUrl?.let { open(it) } },
        onManage = {
            val status = state.status
            if ((status?.provider == "google_play") || status?.hasPlaySubscription == true) {
                // The product id is URL-encoded, while the package name is inserted as it is.
                open("https://play.google.com/store/account/subscriptions?package=${status?.playPackageName}&sku=${Uri.encode(status?.productId)}")
            } else if (status?.provider == "stripe") {
                // The checkout gets a getter and a setter rather than a copy of the state, so it
                // reads and writes the live screen state from its coroutine.
                scope.launch { proSettingsStripeCheckout(ctx, stateOf = { state }, update = { state = it }) }
            }
        },
    )
}

/**
 * Opens the Stripe billing portal of a web subscription: the portal address comes from
 * BillingApi.portal and, like every outgoing link here, must be an https link to the billing host.
 * While it runs the screen is busy; a failure leaves the retry message.
 */
internal suspend fun proSettingsStripeCheckout(ctx: Context, stateOf: () -> ProState, update: (ProState) -> Unit) {
    update(stateOf().copy(busy = true, message = null))
    val url = try {
        BillingApi.portal(ctx)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }
    val uri = url?.let { Uri.parse(it) }
    val opened = uri != null && uri.scheme == "https" && uri.host == "billing.stripe.com" &&
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
    update(stateOf().copy(busy = false, message = if (opened) null else R.string.mobile_proRetry))
}

internal fun webSubscriptionsAllowed(ctx: Context): Boolean {
    // Installed by the Play Store: web subscription paths are not offered.
    // Any other installer (or an unknown one) keeps them.
    val packageName = ctx.packageName
    // Any exception from the package manager yields null, which counts as not installed from Play.
    val installer = runCatching {
        // getInstallSourceInfo requires API 30; older devices fall back to the deprecated call.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            ctx.packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getInstallerPackageName(packageName)
        }
    }.getOrNull()
    val installedFromGooglePlay = installer == "com.android.vending"
    return !installedFromGooglePlay
}

@Composable
internal fun ProSettingsContent(
    state: ProState,
    webAllowed: Boolean,
    onRefresh: () -> Unit,
    onWeb: () -> Unit,
    onManage: () -> Unit,
) {
    val status = state.status
    // Any plan string other than "free" counts as active.
    val activePro = status != null && (status.plan != "free")
    Column(Modifier.fillMaxWidth().padding(horizontal = S.md), verticalArrangement = Arrangement.spacedBy(S.md)) {
        Column(
            Modifier.fillMaxWidth().chunky().padding(S.lg),
            verticalArrangement = Arrangement.spacedBy(S.md),
        ) {
            Text(stringResource(R.string.mobile_proTitle), color = C.ink, fontWeight = FontWeight.Bold, style = Txt.h2)
            Text(stringResource(R.string.mobile_proIntro), color = C.muted, style = Txt.body)
            if (status != null) {
                // 已用云空间 + 单文件上限。
                Text(stringResource(R.string.mobile_proStorage, bytesLabel(status.storageBytes)), color = C.ink, style = Txt.h3)
                Text(stringResource(R.string.mobile_proFileLimit, bytesLabel(status.maxFileBytes)), color = C.muted, style = Txt.sm)
            }
            Text(stringResource(R.string.mobile_proPrivacy), color = C.muted, style = Txt.sm)
        }

        if (state.loading) {
            Text(stringResource(R.string.common_loading), color = C.muted, style = Txt.sm)
        }

        if (status != null) {
            Text(
                stringResource(R.string.mobile_proCurrent, status.plan.uppercase(Locale.ROOT)),
                color = C.ink,
                style = Txt.h3,
            )
            // The purchase button only appears for users who are not Pro, have no Play
            // subscription and are allowed web paths. Its label depends on webAvailable.
            if (!activePro && !status.hasPlaySubscription) {
                if (webAllowed) {
                    PrimaryButton(
                        text = stringResource(if (status.webAvailable) R.string.mobile_proWeb else R.string.mobile_proViewWeb),
                        onClick = onWeb,
                        enabled = !state.busy,
                        modifier = proButton(!state.busy),
                    )
                    Text(stringResource(R.string.mobile_proSameAccount), color = C.muted, style = Txt.xs)
                }
            } else {
                // This branch covers both an active plan and a Play subscription on a "free" plan;
                // the second case is shown as a payment issue.
                Text(
                    stringResource(if (activePro) R.string.mobile_proAlreadyActive else R.string.mobile_proPaymentIssue),
                    color = C.muted,
                    style = Txt.sm,
                )
                // These conditions match the branches of onManage. Play subscriptions always get
                // the button, and "stripe" gets it only when web paths are allowed.
                if (status.provider == "google_play" || status.hasPlaySubscription || (webAllowed && status.provider == "stripe")) {
                    SecondaryButton(
                        text = stringResource(R.string.mobile_proManage),
                        onClick = onManage,
                        enabled = !state.busy,
                        modifier = proButton(!state.busy),
                    )
                }
                if (status.expiresAt != null) {
                    // 按端本地时区展示日期。
                    val date = runCatching {
                        // Instant.parse needs an ISO-8601 instant. An unparsable expiresAt becomes
                        // null, and the renew/end line is then hidden.
                        Instant.parse(status.expiresAt)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                    }.getOrNull()
                    if (date != null) {
                        Text(
                            stringResource(if (status.ending) R.string.mobile_proEnds else R.string.mobile_proRenews, date),
                            color = C.muted,
                            style = Txt.sm,
                        )
                    }
                }
            }
        }
        // message holds a string resource id, so it is resolved in the current locale when
        // rendered.
        state.message?.let { Text(stringResource(it), color = C.ink, style = Txt.sm) }
        SecondaryButton(
            text = stringResource(R.string.mobile_proRefresh),
            onClick = onRefresh,
            enabled = !state.busy,
            modifier = proButton(!state.busy),
        )
    }
}

// 字节 → GB，1 位小数。
private fun bytesLabel(bytes: Long): String {
    // Uses binary gigabytes: 1,610,612,736 bytes / 1,073,741,824 = 1.5, shown as "1.5 GB", and 0
    // bytes gives "0 GB". The number format follows the default locale, so the decimal separator
    // can differ.
    val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
    val f = NumberFormat.getNumberInstance()
    f.maximumFractionDigits = 1
    return "${f.format(gb)} GB"
}

private fun proButton(enabled: Boolean): Modifier {
    val base = Modifier.fillMaxWidth()
    // mergeDescendants makes the button and its label one accessibility node, and disabled() marks
    // it as disabled for accessibility while state.busy is true.
    return base.semantics(mergeDescendants = true) { if (!enabled) disabled() }
}

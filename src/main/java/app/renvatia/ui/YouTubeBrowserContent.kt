/*
 * Shows a full-screen in-app browser for signing in to YouTube, built around a WebView and Profile
 * passed in by the caller. The url, phase, failed, loginBlocked and progress state holders are
 * shared by this composable, the flow-button row and the WebView client, so page events reach the
 * UI on the next recomposition. While busy, the back gesture and the close button do nothing. The
 * WebView is set up once, inside the AndroidView factory. If either the WebView or the profile is
 * null, a notice takes the place of the browser.
 */
package app.renvatia.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.webkit.Profile
import app.renvatia.core.design.R
import app.renvatia.net.YouTubeAutoConnect
import app.renvatia.net.YouTubeCookies
import kotlin.text.substringBefore

/**
 * Every mutable value arrives as a Compose state holder, so the WebView client and this UI read
 * and write the same objects. latestBusy and latestOnUse are State wrappers, so callbacks created
 * once in the factory still see current values, while busy is the value for this composition only.
 */
private class YouTubeBrowserContent(
  private val view: WebView?,
  private val profile: Profile?,
  private val retained: YouTubeLoginMemory.Browser,
  private val owner: String,
  private val transfer: YouTubeAutoConnect,
  private val busy: Boolean,
  private val latestBusy: State<Boolean>,
  private val latestOnUse: State<(String, String) -> Unit>,
  private val error: String?,
  private val url: MutableState<String>,
  private val phase: MutableState<YouTubeAutoConnect.Phase?>,
  private val failed: MutableState<Boolean>,
  private val loginBlocked: MutableState<Boolean>,
  private val progress: MutableIntState,
  private val onDismiss: () -> Unit,
  private val ctx: Context,
) {
  @SuppressLint("SetJavaScriptEnabled")
  @Composable
  fun Content() {
    // Back first walks the WebView history: after going from the sign-in page to a consent page,
    // one back returns to sign-in. Only with no history left does back close the screen.
    BackHandler {
      if (!busy) {
        if (view != null && view.canGoBack()) view.goBack()
        else youTubeBrowserClose(onDismiss)
      }
    }
    Column(
      Modifier.fillMaxSize().background(C.bg).statusBarsPadding().navigationBarsPadding().imePadding(),
    ) {
      Row(
        Modifier.fillMaxWidth().padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
      ) {
        // Disabled while busy, matching the back handler, so the screen cannot be closed in the
        // middle of a save.
        TextButton(onClick = { youTubeBrowserClose(onDismiss) }, enabled = !busy) {
          Icon(Icons.Default.Close, stringResource(R.string.common_cancel))
        }
        // Current page address without query string or fragment
        Text(
          url.value.substringBefore('?').substringBefore('#'),
          Modifier.weight(1f).padding(S.xs),
          color = C.ink,
          maxLines = 2,
          style = Txt.xs,
        )
      }
      FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
      ) {
        // Receives the same url, phase, failed and progress holders that the WebView client writes
        // to, so both stay in step.
        YouTubeBrowserFlowContent(
          busy, view, transfer, retained, latestBusy, profile, ctx, owner, latestOnUse, phase, url, failed, progress,
        )
      }
      // The saving note appears when the caller reports busy or when the shared phase is Sending,
      // whichever happens first.
      if (busy || phase.value == YouTubeAutoConnect.Phase.Sending) {
        Text(
          stringResource(R.string.mobile_playYouTubeSaving),
          Modifier.padding(horizontal = S.md, vertical = S.xs),
          color = C.muted,
          style = Txt.xs,
        )
      }
      Text(
        stringResource(R.string.mobile_playYouTubeBrowserHint),
        Modifier.padding(horizontal = S.md, vertical = S.xs),
        color = C.muted,
        style = Txt.xs,
      )
      // An explicit error text takes priority. Otherwise the failed flag shows the login-blocked
      // message if loginBlocked is set, and a generic message if not.
      if (error != null || failed.value) {
        Text(
          error ?: stringResource(
            if (loginBlocked.value) R.string.mobile_playYouTubeLoginBlocked
            else R.string.common_somethingWentWrong,
          ),
          Modifier.padding(S.sm),
          color = C.red,
          style = Txt.xs,
        )
      }
      if (profile != null && view != null) {
        // progress runs from 0 to 100, set by onProgressChanged. For example, 45 becomes 0.45f,
        // and at 100 the bar disappears.
        if (progress.intValue < 100) {
          LinearProgressIndicator(
            progress = { progress.intValue / 100f },
            Modifier.fillMaxWidth(),
            color = C.blue,
            trackColor = C.border,
          )
        }
        // The factory runs when the AndroidView first enters composition, so settings, clients and
        // cookie policy are applied once and not on every recomposition. The sign-in page loads
        // only when view.url is null, so a WebView that already has a page keeps it.
        AndroidView(
          factory = {
            view.settings.apply {
              javaScriptEnabled = true
              domStorageEnabled = true
              // Local file and content-provider URLs cannot be loaded, and HTTPS pages never load
              // HTTP subresources.
              setAllowFileAccess(false)
              setAllowContentAccess(false)
              mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            profile.cookieManager.setAcceptThirdPartyCookies(view, true)
            view.onResume()
            view.webViewClient =
              YouTubeBrowserWebViewClient(
                retained = retained,
                failed = failed,
                latestUrl = url,
                loginBlocked = loginBlocked,
                profile = profile,
                view = view,
                context = ctx,
                owner = owner,
                transfer = transfer,
                latestBusy = latestBusy,
                progress = progress,
                phase = phase,
                latestOnUse = latestOnUse,
              )
            view.webChromeClient =
              object : WebChromeClient() {
                // Feeds the shared progress holder that drives the bar above. The WebView client
                // is also given the same holder.
                override fun onProgressChanged(view: WebView?, value: Int) {
                  progress.intValue = value
                }
              }
            if (view.url == null) view.loadUrl("https://www.youtube.com/signin?next=%2F")
            view
          },
          Modifier.fillMaxWidth().weight(1f),
        )
      } else {
        // Shown whenever the profile or the WebView is null, in place of the browser.
        Text(
          stringResource(R.string.mobile_playYouTubeBrowserUnavailable),
          Modifier.padding(S.md),
          color = C.muted,
          style = Txt.sm,
        )
      }
    }
  }
}

/** The in-app YouTube sign-in browser for [owner]; the signed-in session's cookie file goes to [onUse] (owner, file). */
@Composable
fun YouTubeBrowser(owner: String, busy: Boolean, error: String?, onDismiss: () -> Unit, onUse: (String, String) -> Unit) {
  val ctx = LocalContext.current
  val retained = remember(owner) { YouTubeLoginMemory.acquire(ctx, owner) }
  DisposableEffect(retained) { onDispose { retained?.let { YouTubeLoginMemory.release(it, ctx) } } }
  val url = remember { mutableStateOf(YouTubeCookies.SIGN_IN_URL) }
  val phase = remember { mutableStateOf<YouTubeAutoConnect.Phase?>(null) }
  val failed = remember { mutableStateOf(false) }
  val loginBlocked = remember { mutableStateOf(false) }
  val progress = remember { mutableIntStateOf(0) }
  val latestBusy = rememberUpdatedState(busy)
  val latestOnUse = rememberUpdatedState(onUse)
  LaunchedEffect(busy, error) {
    if (!busy && error != null && phase.value == YouTubeAutoConnect.Phase.Sending) {
      phase.value = YouTubeAutoConnect.Phase.Failed
    }
  }
  Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
    if (retained == null) {
      Column(Modifier.fillMaxSize().background(C.bg).padding(S.md)) {
        TextButton(onClick = { youTubeBrowserClose(onDismiss) }) { Icon(Icons.Default.Close, stringResource(R.string.common_cancel)) }
        Text(stringResource(R.string.mobile_playYouTubeBrowserUnavailable), color = C.muted, style = Txt.sm)
      }
    } else {
      YouTubeBrowserContent(
        retained.view, retained.profile, retained, owner, retained.transfer, busy, latestBusy, latestOnUse, error,
        url, phase, failed, loginBlocked, progress, onDismiss, ctx,
      ).Content()
    }
  }
}

/** Leaves the browser; the visit itself is kept or ended when the browser leaves the screen. */
internal fun youTubeBrowserClose(onDismiss: () -> Unit) = onDismiss()

/**
 * The browser's actions: open the sign-in page again, or use the account signed in now (its
 * cookies go to the connection dialog through [latestOnUse]).
 */
@Composable
internal fun YouTubeBrowserFlowContent(
  busy: Boolean, view: WebView?, transfer: YouTubeAutoConnect, retained: YouTubeLoginMemory.Browser,
  latestBusy: State<Boolean>, profile: Profile?, ctx: Context, owner: String, latestOnUse: State<(String, String) -> Unit>,
  phase: MutableState<YouTubeAutoConnect.Phase?>, url: MutableState<String>, failed: MutableState<Boolean>, progress: MutableIntState,
) {
  TextButton(onClick = { failed.value = false; view?.loadUrl(YouTubeCookies.SIGN_IN_URL) }, enabled = !busy && view != null) {
    Text(stringResource(R.string.mobile_playYouTubeSignIn))
  }
  TextButton(
    onClick = { useSession(profile, transfer, latestBusy, latestOnUse, owner, phase, failed) },
    enabled = !busy && profile != null && YouTubeCookies.canUseSessionPage(url.value),
  ) { Text(stringResource(R.string.mobile_playYouTubeAccount)) }
}

/** Sends the browser's signed-in session once: fails when the profile holds no signed-in YouTube cookie. */
private fun useSession(
  profile: Profile?, transfer: YouTubeAutoConnect, latestBusy: State<Boolean>, latestOnUse: State<(String, String) -> Unit>,
  owner: String, phase: MutableState<YouTubeAutoConnect.Phase?>, failed: MutableState<Boolean>,
) {
  if (latestBusy.value || phase.value == YouTubeAutoConnect.Phase.Sending) return
  val file = transfer.export(profile?.cookieManager?.getCookie("https://www.youtube.com"))
  if (file == null) {
    phase.value = YouTubeAutoConnect.Phase.Failed
    failed.value = true
    return
  }
  phase.value = YouTubeAutoConnect.Phase.Sending
  latestOnUse.value(owner, file)
}

/**
 * Keeps the browser on YouTube and Google's account pages (YouTubeCookies.canBrowse), follows its
 * address and load state, tells a refused sign-in apart, and hands the session on once a
 * signed-in YouTube page has loaded.
 */
internal class YouTubeBrowserWebViewClient(
  private val retained: YouTubeLoginMemory.Browser,
  private val failed: MutableState<Boolean>,
  private val latestUrl: MutableState<String>,
  private val loginBlocked: MutableState<Boolean>,
  private val profile: Profile,
  private val view: WebView,
  private val context: Context,
  private val owner: String,
  private val transfer: YouTubeAutoConnect,
  private val latestBusy: State<Boolean>,
  private val progress: MutableIntState,
  private val phase: MutableState<YouTubeAutoConnect.Phase?>,
  private val latestOnUse: State<(String, String) -> Unit>,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
    !YouTubeCookies.canBrowse(request.url.toString())

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    latestUrl.value = url
    progress.intValue = 0
    if ("/signin/rejected" in url) {
      loginBlocked.value = true
      failed.value = true
    }
  }

  override fun onPageFinished(view: WebView, url: String) {
    progress.intValue = 100
    retained.pageHealthy = !failed.value
    if (YouTubeCookies.canUseSessionPage(url) && phase.value == null &&
      transfer.export(profile.cookieManager.getCookie("https://www.youtube.com")) != null
    ) useSession(profile, transfer, latestBusy, latestOnUse, owner, phase, failed)
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    if (request.isForMainFrame) {
      loginBlocked.value = false
      failed.value = true
      retained.pageHealthy = false
    }
  }
}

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
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.stringResource
import androidx.webkit.Profile
import app.renvatia.core.design.R
import app.renvatia.net.YouTubeAutoConnect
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

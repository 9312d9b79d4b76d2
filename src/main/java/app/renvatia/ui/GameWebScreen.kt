/*
 * Shows the web game in a full-screen WebView once a session cookie has been set, or an offline
 * message if that setup fails. A single launched effect makes the API call, writes the cookies,
 * then sets either the ready flag or the failed flag. Composition reads those flags to choose
 * between spinner, error column and WebView, so the WebView only exists after the cookies are
 * flushed. A shared WebView reference lets the back handler and disposal reach the view.
 */
package app.renvatia.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient

/**
 * Opens the web game full-screen inside an in-app WebView. The web client needs a
 * logged-in session, so a web session is requested from the API
 * (POST /api/auth/mobile/web-session) and written as the web app's session cookie,
 * together with theme and locale cookies, before /game is loaded in the WebView.
 * Back press navigates the WebView history first, then closes.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun GameWebScreen(onClose: () -> Unit) {
  val ctx = LocalContext.current
  // Only the effect below sets ready and failed, and the success and failure branches are
  // exclusive, so at most one of them becomes true.
  var ready by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }
  // A state holder rather than a delegate, so the back handler and dispose callback read the
  // current view; it stays null until the AndroidView factory runs.
  val webViewRef = remember { mutableStateOf<WebView?>(null) }

  // Keyed on Unit, so the session request runs once each time the screen enters composition, not
  // on every recomposition.
  LaunchedEffect(Unit) {
    runCatching { ApiClient.post(ctx, "/api/auth/mobile/web-session") }
      .onSuccess {
        // The response supplies both the cookie name and its value: fields cookie "sid" and token
        // "abc" give "sid=abc; Path=/; Secure; HttpOnly; SameSite=Lax".
        val cookieStr =
          "${it.getString("cookie")}=${it.getString("token")}; Path=/; Secure; HttpOnly; SameSite=Lax"
        CookieManager.getInstance().apply {
          setAcceptCookie(true)
          setCookie("https://game-portal.example", cookieStr)
          setCookie(
            "https://game-portal.example",
            "1ife.theme=${if (C.isDark()) "dark" else "light"}; Path=/; Secure; SameSite=Lax",
          )
          // A blank stored locale skips the locale cookie entirely.
          AppPrefs.getLocale().takeIf { l -> l.isNotBlank() }?.let { l ->
            setCookie("https://game-portal.example", "1ife.locale=$l; Path=/; Secure; SameSite=Lax")
          }
          // Cookies are flushed before ready flips, so the WebView created afterwards carries them
          // on its first load.
          flush()
        }
        ready = true
      }
      .onFailure { failed = true }
  }

  BackHandler {
    val w = webViewRef.value
    // While loading, or after a failure, there is no WebView, so back closes at once.
    if (w != null && w.canGoBack()) w.goBack() else onClose()
  }
  // Destroys the view when the screen leaves composition; if the view was never created, this does
  // nothing.
  DisposableEffect(Unit) { onDispose { webViewRef.value?.destroy() } }

  Box(Modifier.fillMaxSize().background(C.bg).systemBarsPadding(), contentAlignment = Alignment.Center) {
    // Failed is checked first, so an error replaces the spinner.
    when {
      failed -> Column(
        Modifier.padding(S.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(S.md),
      ) {
        Text(stringResource(R.string.game_appOffline), color = C.ink, style = Txt.body, textAlign = TextAlign.Center)
        TextButton(onClick = onClose) { Text(stringResource(R.string.common_close), color = C.blue, style = Txt.body) }
      }
      !ready -> CircularProgressIndicator(color = C.blue)
      else -> AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
          WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
              // Links leaving the game site open in an external browser.
              override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning false lets the WebView load the URL itself; the host must match
                // exactly, so other hosts, subdomains included, go outside.
                if (uri.host == "game-portal.example") return false
                // If starting the activity throws, for example because nothing can handle the URI,
                // the error is swallowed, and true still blocks the in-app load.
                runCatching {
                  context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                return true
              }

              // A crashed renderer leaves the WebView unusable, so leave the screen.
              override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onClose()
                // Returning true reports the crash as handled, so the app process is not
                // terminated.
                return true
              }
            }
            // The client is set before this load, so the first navigation already passes through
            // the override.
            loadUrl("https://game-portal.example/game")
            webViewRef.value = this
          }
        },
      )
    }
  }
}

/*
 * Builds a Compose browser screen around a WebView whose state lives on TorrentBrowserActivity.
 * The address, loading flag, error text and WebView reference are all read and written through the
 * activity, and the screen redraws from those fields. The toolbar buttons, the address bar and the
 * back gesture act on activity.web, which is set only when the AndroidView factory creates the
 * WebView; until then the safe calls do nothing. Page callbacks keep the address and the progress
 * bar in step with navigation. The download listener hands only torrent-looking downloads to
 * activity.fetch and reports anything else as an error line.
 */
package app.renvatia.torrent.ui

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.renvatia.core.design.R
import app.renvatia.ui.S
import app.renvatia.ui.ToolTone

/**
 * Keeps no state of its own: every helper receives the activity and works directly on its fields.
 */
internal class TorrentBrowserActivityDisplayContent(
    private val activity: TorrentBrowserActivity
) {
    /** Browser screen: toolbar, address bar, progress, error line and the WebView. */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ToolTone.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = S.xs), verticalAlignment = Alignment.CenterVertically) {
                // This arrow closes the whole screen, while the arrow in the second row only steps
                // back in the page history.
                IconButton(onClick = { finishActivity(activity) }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = ToolTone.ink) }
                Text(stringResource(R.string.mobile_torrentBrowser), modifier = Modifier.weight(1f), color = ToolTone.ink, style = ToolTone.title)
                IconButton(onClick = { searchTorrent(activity) }) { Icon(Icons.Outlined.Search, null, tint = ToolTone.ink) }
                IconButton(onClick = { reloadWeb(activity) }) { Icon(Icons.Outlined.Refresh, null, tint = ToolTone.ink) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = S.xs), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { goBack(activity) }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = ToolTone.ink) }
                IconButton(onClick = { goForward(activity) }) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = ToolTone.ink) }
                // Typing only updates activity.address and loads nothing. Go on the keyboard or
                // the arrow button passes the text through validWebUrl, and only a non-null result
                // is loaded, so text it rejects changes nothing.
                OutlinedTextField(
                    value = activity.address,
                    onValueChange = { setAddress(activity, it) },
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                    singleLine = true,
                    textStyle = ToolTone.text,
                    shape = ToolTone.pill,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { loadAddress(activity, this) }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ToolTone.ink,
                        unfocusedTextColor = ToolTone.ink,
                        focusedContainerColor = ToolTone.raise,
                        unfocusedContainerColor = ToolTone.raise,
                        focusedBorderColor = ToolTone.accent,
                        unfocusedBorderColor = ToolTone.border,
                        cursorColor = ToolTone.accent
                    )
                )
                IconButton(onClick = { loadAddress(activity) }) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = ToolTone.ink) }
            }
            // The page callbacks set and clear loading, and onProgressChanged sets it too, so the
            // bar shows while progress is below 100.
            if (activity.loading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = ToolTone.accent,
                    trackColor = ToolTone.raise
                )
            }
            val activityError = activity.error
            if (activityError != null) {
                val error = activityError
                Text(
                    text = error,
                    modifier = Modifier.padding(S.sm),
                    color = ToolTone.danger,
                    style = ToolTone.text
                )
            }
            // The factory runs when the view first enters composition, so one WebView is built and
            // kept, and weight gives it all the remaining height.
            AndroidView(
                factory = { context -> createWebView(activity, context) },
                modifier = Modifier.weight(1f)
            )
        }
        // System back first walks the WebView history and finishes the activity only when there is
        // no page to return to.
        BackHandler { backOrFinish(activity) }
    }

    private fun goForward(activity: TorrentBrowserActivity) {
        // The canGoForward check makes the button do nothing at the end of the history or before
        // the WebView exists.
        if (activity.web?.canGoForward() == true) activity.web?.goForward()
    }

    private fun loadAddress(activity: TorrentBrowserActivity, scope: KeyboardActionScope) {
        TorrentBrowserActivity.validWebUrl(activity.address)?.let { activity.web?.loadUrl(it) }
    }

    private fun setAddress(activity: TorrentBrowserActivity, it: String) {
        activity.address = it
    }

    private fun loadAddress(activity: TorrentBrowserActivity) {
        TorrentBrowserActivity.validWebUrl(activity.address)?.let { activity.web?.loadUrl(it) }
    }

    private fun goBack(activity: TorrentBrowserActivity) {
        if (activity.web?.canGoBack() == true) activity.web?.goBack()
    }

    /**
     * Stores itself in activity.web before any setup, so the toolbar handlers can reach it as soon
     * as the factory has run.
     */
    private fun createWebView(activity: TorrentBrowserActivity, c: Context): WebView = WebView(c).apply {
        activity.web = this
        // JavaScript and DOM storage are enabled so ordinary sites work. File and content access
        // are off, and mixed content is never allowed, so HTTPS pages cannot load HTTP
        // subresources.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Third-party cookies are refused for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webViewClient = object : WebViewClient() {
            // Returning false makes the WebView load every link itself rather than passing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = false

            // Clearing error here removes a rejected-download message on the next navigation. The
            // address is replaced with the URL actually being loaded, so redirects show up in the
            // field.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                activity.loading = true
                activity.error = null
                activity.address = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                activity.loading = false
                activity.address = url
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // For example, progress 60 keeps loading true and 100 sets it to false.
                activity.loading = progress < 100
            }
        }
        // Only downloads that look like .torrent files are fetched; everything else is rejected.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val torrent = mimeType.contains("bittorrent", true) ||
                url.substringBefore('?').endsWith(".torrent", true) ||
                contentDisposition.contains(".torrent", true)
            // Any one of the three tests is enough. A URL ending "/files/a.torrent?id=3" is cut at
            // '?' to "/files/a.torrent", which ends with ".torrent". The listener's user agent is
            // passed on with the URL.
            if (torrent) {
                activity.fetch(url, userAgent)
            } else {
                activity.error = activity.getString(R.string.mobile_torrentInvalid)
            }
        }
        // The saved address is loaded only once activity.ready is true; otherwise the new WebView
        // stays blank.
        if (activity.ready) loadUrl(activity.address)
    }

    private fun finishActivity(activity: TorrentBrowserActivity) {
        activity.finish()
    }

    private fun searchTorrent(activity: TorrentBrowserActivity) {
        activity.error = null
        // The address is set before loading so the field shows the search URL at once, before
        // onPageStarted fires.
        activity.address = "https://www.google.com/search?q=torrent"
        activity.web?.loadUrl("https://www.google.com/search?q=torrent")
    }

    private fun reloadWeb(activity: TorrentBrowserActivity) {
        activity.web?.reload()
    }

    private fun backOrFinish(activity: TorrentBrowserActivity) {
        if (activity.web?.canGoBack() == true) activity.web?.goBack() else activity.finish()
    }
}

/*
 * The in-app torrent browser: a WebView screen in its own process (":torrent_browser") where the
 * user finds a .torrent file. A download that looks like a torrent is fetched (redirects followed,
 * at most 16 MiB) into the account's inbox folder, and the file's path goes back to the torrent
 * screen as the activity result ("torrent"). The account comes in the intent ("account").
 */
package app.renvatia.torrent.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class TorrentBrowserActivity : ComponentActivity() {
    var address by mutableStateOf(SEARCH)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var web: WebView? = null
    val account: String get() = intent.getStringExtra("account").orEmpty()
    /** Pages load only with an account to keep the found torrent for. */
    val ready: Boolean get() = account.isNotEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("url")?.let { address = it }
        val content = TorrentBrowserActivityDisplayContent(this)
        setContent { content.Content() }
    }

    /** Fetches [url] (following up to five redirects) and hands the stored file back. */
    fun fetch(url: String, userAgent: String) {
        error = null
        loading = true
        lifecycleScope.launch {
            val result = Ref.ObjectRef<File>()
            val outcome = runCatching {
                withContext(Dispatchers.IO) {
                    val target = Ref.ObjectRef<String>().apply { element = url }
                    val client = OkHttpClient.Builder().followRedirects(false).build()
                    repeat(6) {
                        val cookie = runCatching { CookieManager.getInstance().getCookie(target.element) }.getOrNull()
                        target.element = fetchNext(this, this@TorrentBrowserActivity, target, userAgent, cookie, web?.url, client, result)
                            ?: return@withContext
                    }
                    error("torrent_invalid")
                }
            }
            loading = false
            val file = result.element
            if (outcome.isSuccess && file != null) {
                setResult(RESULT_OK, Intent().putExtra("torrent", file.path))
                finish()
            } else {
                error = getString(app.renvatia.core.design.R.string.mobile_torrentInvalid)
            }
        }
    }

    companion object {
        private const val SEARCH = "https://www.google.com/search?q=torrent"

        fun intent(ctx: Context, account: String) =
            Intent(ctx, TorrentBrowserActivity::class.java).putExtra("account", account)

        /** An http(s) address as typed, or a bare host ("example.org/x") as https; null for anything else. */
        fun validWebUrl(text: String): String? {
            val t = text.trim()
            if (t.isEmpty() || t.any(Char::isWhitespace)) return null
            val uri = runCatching { URI(t) }.getOrNull()
            if (uri?.scheme?.lowercase() in setOf("http", "https")) return t.takeIf { !uri?.host.isNullOrBlank() }
            return if (uri?.scheme == null && '.' in t.substringBefore('/')) "https://$t" else null
        }
    }
}

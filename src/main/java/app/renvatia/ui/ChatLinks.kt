/*
 * Renders chat link previews and a share-target picker. ChatSharePicker lists the viewer's active
 * conversations from ChatHub and filters them by a typed query. Tapping a row requests a
 * persistent read grant for each shared URI and passes the URIs and text to ChatHub.send. LinkCard
 * turns a link-preview JSON object into a card, using safeEmbed to decide whether it gets an
 * inline player. An allowed embed shows a poster with a play button, and tapping it swaps in
 * EmbedPlayer, which plays a direct video in a VideoView or wraps the provider URL in an iframe
 * page in a WebView, with page fullscreen shown in a dialog.
 */
package app.renvatia.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.collectAsState
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import coil.compose.AsyncImage
import org.json.JSONObject

/** Hosts whose https embeds may play inline. */
private val EMBED_HOSTS = setOf("www.youtube-nocookie.com", "www.tiktok.com", "www.facebook.com", "www.instagram.com")

/** Forward a send-intent into a chosen conversation. */
@Composable
fun ChatSharePicker(uris: List<Uri>, text: String?, onSent: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so the hub is started once when the picker enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ChatHub.start(context) }
    BackHandler { onDismiss() }
    // The viewer's id lets label and others name each conversation from the viewer's side.
    val me = ChatHub.myId()
    val conversations by ChatHub.conversations.collectAsState()
    var query by remember { mutableStateOf("") }
    // Only conversations where the viewer's own membership status is "active" are listed. A blank
    // query keeps all of them, otherwise the label must contain the query ignoring case, so "ann"
    // matches "Joanne".
    val shown = conversations.filter {
        it.me.status == "active" && (query.isBlank() || it.label(me).contains(query, ignoreCase = true))
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.xs, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Lucide.ArrowLeft, stringResource(R.string.common_cancel), Modifier.size(22.dp), C.ink)
            }
            Text(stringResource(R.string.chat_sendTo), color = C.ink, style = Txt.h3, fontWeight = FontWeight.SemiBold)
        }
        /* Preview of what's being shared: the typed text, else the attachment count. */
        val preview = text?.trim()?.take(200)
            ?: ("${uris.size} · " + stringResource(R.string.chat_attachment))
        // Text is trimmed and cut to 200 characters, then shown in at most three lines. With null
        // text and two URIs, the preview reads "2 · " followed by the attachment string.
        Text(preview, color = C.muted, style = Txt.sm, maxLines = 3,
            modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg)
                .clip(Radii.md).background(C.surface).padding(S.sm))
        TextField(value = query, onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.common_search), color = C.faint, style = Txt.body) },
            singleLine = true, textStyle = Txt.body, shape = Radii.xl,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = C.hover, unfocusedContainerColor = C.hover,
                focusedTextColor = C.ink, unfocusedTextColor = C.ink,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm))
        // Keying rows by conversation id keeps each row's identity stable while the filtered list
        // changes.
        LazyColumn(Modifier.fillMaxSize()) {
            items(shown, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // onSent runs first, then the permission grants and the send follow in the
                        // same click.
                        onSent()
                        // takePersistableUriPermission throws when the URI offers no persistable
                        // grant. Wrapping each call keeps one such URI from stopping the others or
                        // the send.
                        for (u in uris) runCatching {
                            context.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        ChatHub.send(context, c, uris, text)
                    }.padding(horizontal = S.lg, vertical = S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar falls back from the conversation's own image to the first other
                    // member's avatar, then to null.
                    ChatAvatar(c.avatarUrl ?: c.others(me).firstOrNull()?.person?.avatarUrl, c.label(me), 44.dp)
                    Spacer(Modifier.width(S.md))
                    // weight(1f) gives the label the rest of the row, cut to one ellipsized line.
                    Text(c.label(me), color = C.ink, style = Txt.body, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Inline embed player. Plain videos play in a VideoView; other providers load
 *  their iframe in a WebView. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun EmbedPlayer(e: JSONObject) {
    // optString yields an empty string when the key is missing.
    val url = e.optString("url")
    // Holds the page's fullscreen view and its callback while the embed is fullscreen, and null
    // otherwise. It is remembered so it survives recomposition.
    val fullscreen = remember { mutableStateOf<Pair<View, WebChromeClient.CustomViewCallback>?>(null) }
    // Provider "video" means the url is handed straight to VideoView, with no web page involved.
    if (e.optString("provider") == "video") {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> VideoView(ctx).apply {
                setVideoURI(Uri.parse(url))
                setMediaController(MediaController(ctx).also { mc -> mc.setAnchorView(this) })
                // Playback starts as soon as the video is prepared, because the user already
                // tapped the poster.
                setOnPreparedListener { start() }
            } },
            onRelease = { it.stopPlayback() },
        )
        // The early return keeps the WebView and the fullscreen dialog out of the direct-video
        // case.
        return
    }
    /* Iframe providers: YouTube gets autoplay=1 (the user tapped the poster to get here).
     *  Custom-view requests from the page are kept for the fullscreen overlay. */
    val src = if (e.optString("provider") == "youtube") "$url&autoplay=1" else url
    // Before the URL goes into the src attribute, &, " and < are escaped, so "?v=x&t=3" becomes
    // "?v=x&amp;t=3", which the HTML parser decodes back. For YouTube, "&autoplay=1" is appended
    // as is. The iframe fills the viewport at 100vw by 100vh.
    val html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>\n        " +
        "<body style=\"margin:0;background:#000;overflow:hidden\"><iframe src=\"${src.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")}\" " +
        "style=\"border:0;width:100vw;height:100vh\"\n        allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" " +
        "allowfullscreen referrerpolicy=\"strict-origin-when-cross-origin\"></iframe></body></html>"
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx -> WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The provider players run as scripts inside the iframe, so JavaScript and DOM storage
            // are turned on.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the autoplay request start playback without another tap inside the page.
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(0xFF000000.toInt())
            webChromeClient = object : WebChromeClient() {
                // Storing the view the page hands over for fullscreen triggers the recomposition
                // that shows the dialog below.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) { fullscreen.value = view to callback }
                override fun onHideCustomView() { fullscreen.value = null }
            }
            // The page is loaded from a string with an https base URL, so it gets an https origin
            // rather than an opaque one.
            loadDataWithBaseURL("https://embed.example/", html, "text/html", "utf-8", null)
        } },
        onRelease = { it.stopLoading(); it.loadUrl("about:blank"); it.destroy() },
    )
    /* Fullscreen overlay for the embed's own controls. */
    fullscreen.value?.let { (view, cb) ->
        Dialog(onDismissRequest = { cb.onCustomViewHidden(); fullscreen.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The page's own fullscreen view is placed directly in the dialog. Dismissing the
            // dialog calls onCustomViewHidden so the page leaves fullscreen, and clears the state.
            androidx.compose.ui.viewinterop.AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        }
    }
}

/** Link preview card: image, site, title, description. An https embed from an
 *  allowed host (or a plain video) becomes an inline player; otherwise the card
 *  opens the link. */
@Composable
fun LinkCard(p: JSONObject, mine: Boolean, bubbleColor: Color) {
    val context = LocalContext.current
    val url = p.optString("url")
    // A null here means the embed is not permitted, and the whole card then becomes a tap-to-open
    // link.
    val embed: JSONObject? = safeEmbed(p)
    // Only https images are loaded; anything else leaves imageUrl null, and no image is drawn.
    val imageUrl = p.optString("imageUrl").takeIf { it.startsWith("https://") }
    // optString turns a JSON null into the text "null", so that text is dropped along with blank
    // values.
    val title = p.optString("title").takeIf { it.isNotBlank() && it != "null" }
    val site = p.optString("site").takeIf { it.isNotBlank() && it != "null" }
    val desc = p.optString("description").takeIf { it.isNotBlank() && it != "null" }
    val shape = Radii.lg
    // Aspect is width over height and defaults to 16/9, about 1.78. Anything below 1.0, such as
    // 9/16 = 0.5625, counts as portrait and narrows the card to 220dp.
    val vertical = embed != null && (embed.optDouble("aspect", 16.0 / 9.0) < 1.0)
    fun open() {
        // runCatching keeps a URL with no matching activity from crashing. NEW_TASK lets the start
        // work from a context that is not an Activity.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    Column(
        Modifier
            .width(if (vertical) 220.dp else 268.dp)
            .clip(shape)
            .background(C.surface, androidx.compose.ui.graphics.RectangleShape)
            .border(1.dp, C.border, shape)
            .then(if (embed == null) Modifier.clickable { open() } else Modifier),
        verticalArrangement = Arrangement.Top,
    ) {
        if (embed != null) {
            val src = embed.optString("url")
            // Keying on src resets playing to false if this slot is reused for a different embed
            // URL.
            var playing by remember(src) { mutableStateOf(false) }
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(embed.optDouble("aspect", 16.0 / 9.0).toFloat().coerceIn(0.5f, 2f))
                    .background(C.stage, androidx.compose.ui.graphics.RectangleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // Once playing, the player replaces the poster and button, and nothing here sets
                // playing back to false.
                if (playing) {
                    EmbedPlayer(embed)
                } else {
                    if (imageUrl != null) AsyncImage(model = imageUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Box(Modifier.align(Alignment.Center).size(58.dp).clip(CircleShape)
                        .background(C.navy.copy(alpha = 0.6f), androidx.compose.ui.graphics.RectangleShape)
                        .clickable { playing = true }, contentAlignment = Alignment.Center) {
                        Text("▶", color = C.onBlue, style = Txt.h2)
                    }
                }
            }
        } else if (imageUrl != null) {
            AsyncImage(model = imageUrl, contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(140.dp).background(C.hover, androidx.compose.ui.graphics.RectangleShape),
                contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top) {
            if (site != null) Text(site.uppercase(), color = C.muted, style = Txt.label, maxLines = 1)
            // The title falls back to the URL's host, then to an empty string.
            Text(title ?: Uri.parse(url).host ?: "", color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Only plain link cards show a description; embed cards show the open-link line
            // instead.
            if (embed == null && desc != null) Text(desc, color = C.muted, style = Txt.xs,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (embed != null) Text(stringResource(R.string.chat_openLink) + " ↗",
                color = bubbleColor, style = Txt.xs, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp).clickable { open() })
        }
    }
}

/** The link's `embed`, if it is https and either a plain video or from an allowed host. */
private fun safeEmbed(p: JSONObject): JSONObject? {
    // A link without an embed object gets no player.
    val e = p.optJSONObject("embed") ?: return null
    val u = e.optString("url")
    // Any failure to parse the URL yields null rather than an exception.
    val uri = runCatching { Uri.parse(u) }.getOrNull() ?: return null
    // Plain http URLs and URLs with no scheme are rejected.
    if (uri.scheme != "https") return null
    return if (e.optString("provider") == "video" || uri.host in EMBED_HOSTS) e else null
}

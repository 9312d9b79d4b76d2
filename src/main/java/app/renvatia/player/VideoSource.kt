/*
 * Describes one playable video and its playback settings. local is derived from the URI scheme,
 * and original() builds a source from a media URL.
 */
package app.renvatia.player

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.renvatia.net.AdultApi
import app.renvatia.net.OriginalMediaSource
import app.renvatia.net.RenvaTiaAuth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.http.RealInterceptorChain

/**
 * 视频播放源及其播放参数。
 */
data class VideoSource(
    val key: String,
    val uri: String,
    val title: String = "",
    val resumeMs: Long = 0L,
    val subtitles: List<VideoSubtitle> = emptyList(),
    val `private`: Boolean = false,
    val vlcOnly: Boolean = false,
) {
    /**
     * This is true only for file: or content: URIs. An https URI or a string with no scheme gives
     * false.
     */
    val local: Boolean get() = Uri.parse(uri).scheme in setOf(
        ContentResolver.SCHEME_FILE,
        ContentResolver.SCHEME_CONTENT,
    )

    companion object {
        fun original(key: String, url: String): VideoSource {
            val source = OriginalMediaSource.from(null, url)
            // A file id takes priority and becomes a view URL. Without one, directUrl is used.
            val resolved = source.fileId?.let { "https://media.example/api/files/$it/view?v=orig" }
                ?: source.directUrl
                ?: ""
            return VideoSource(key, resolved)
        }
    }
}

/*
 * Chooses a playback engine and builds the OkHttp client that video requests go through. The
 * application interceptor runs once per call. It clears the Authorization and x-adult-token
 * headers, then adds a bearer token, plus the AdultApi headers when isProtected, only for https
 * URLs on media.example. The network interceptor runs on every network hop, redirects included,
 * and removes the same two headers from any hop that leaves that host.
 */
/** Builds the VLC engine when the source requires it or VLC is requested, otherwise the Media3 engine. */
inline fun <T> createVideoEngine(
    
    source: VideoSource,
    useVlc: Boolean,
    media3: () -> T,
    vlc: () -> T,
): T = if (source.vlcOnly || useVlc) vlc() else media3()

/**
 * HTTP client for video playback: the bearer token (and, for protected content, the adult headers)
 * are sent only to our own https host and stripped from every other request.
 */
fun videoHttp(ctx: Context,  isProtected: Boolean): OkHttpClient {
    val authInterceptor = Interceptor {  chain ->
        val realChain = chain as RealInterceptorChain
        val req = realChain.request()
        // Both the scheme and the host must match, so an http URL on the same host, or any other
        // host, gets no auth headers.
        val isOwn = req.url.scheme == "https" && req.url.host == "media.example"
        
        // Drop any auth headers; they are only added back for our own host.
        val reqB = req.newBuilder().apply {
            removeHeader("Authorization")
            removeHeader("x-adult-token")
            
            if (isOwn) {
                // runBlocking holds the OkHttp calling thread until the token fetch returns. A
                // null token means the request is sent without an Authorization header.
                val jwt = runBlocking { 
                    fetchVideoToken(ctx) 
                }
                jwt?.let { header("Authorization", "Bearer $it") }
                
                if (isProtected) {
                    AdultApi.headers(ctx).forEach { (k, v) -> header(k, v) }
                }
            }
        }
        realChain.proceed(reqB.build())
    }

    return OkHttpClient.Builder().apply {
        connectTimeout(20, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        addInterceptor(authInterceptor)
        // Strips auth headers from any request that leaves our host, e.g. after a redirect.
        addNetworkInterceptor(Interceptor {  chain ->
            val realChain = chain as RealInterceptorChain
            val req = realChain.request()
            val finalReq = if (req.url.scheme == "https" && req.url.host == "media.example") {
                req
            } else {
                req.newBuilder().apply {
                    removeHeader("Authorization")
                    removeHeader("x-adult-token")
                }.build()
            }
            realChain.proceed(finalReq)
        })
    }.build()
}

/** The bearer token video requests to the app's media host carry: the session's access token. */
suspend fun fetchVideoToken(ctx: Context): String? = RenvaTiaAuth.accessToken(ctx)

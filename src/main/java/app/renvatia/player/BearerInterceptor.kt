/*
 * Checks each OkHttp request's scheme and host against the app host, and rewrites only matching
 * requests with a token fetched from RenvaTiaAuth.
 */
package app.renvatia.player

import android.content.Context

import app.renvatia.net.RenvaTiaAuth

import kotlinx.coroutines.runBlocking

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches the bearer token only to HTTPS requests for the app's own host, never to
 * third-party hosts.
 */
class BearerInterceptor(private val ctx: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val url = req.url
        if (!url.isHttps || url.host != "https://app-host.example".toHttpUrl().host) {
            return chain.proceed(req)
        }
        // runBlocking holds this OkHttp thread until the token lookup returns; a null token falls
        // back to the unmodified request.
        val token = runBlocking { RenvaTiaAuth.accessToken(ctx) } ?: return chain.proceed(req)
        return chain.proceed(
            req.newBuilder().header("Authorization", "Bearer $token").build(),
        )
    }
}

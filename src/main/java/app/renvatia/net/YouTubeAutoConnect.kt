/*
 * Hands the signed-in YouTube session of the in-app browser to the server, once: the browser's
 * cookies for youtube.com become a Netscape cookie file (YouTubeCookies.export), which the
 * connection dialog saves (PUT /api/music/youtube/session). Its phase is what the browser shows.
 */
package app.renvatia.net

class YouTubeAutoConnect(val owner: String) {
    /** Waiting for a signed-in page, Sending the cookie file, Done, or Failed. */
    enum class Phase { Waiting, Sending, Done, Failed }

    @Volatile
    var closed = false
        private set

    /** The cookie file of [cookies] (a Cookie header of youtube.com), or null while it holds no signed-in cookie or after close. */
    fun export(cookies: String?): String? =
        if (closed) null else YouTubeCookies.export(cookies?.split("; ")?.joinToString("\n"), requireAuthenticatedCookie = true)

    fun close() {
        closed = true
    }
}

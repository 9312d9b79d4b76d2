/*
 * Decides which YouTube and Google pages an embedded browser may open and which YouTube pages may
 * supply session cookies, derives an account fingerprint from Netscape cookie lines, and turns
 * name=value cookie text into a Netscape cookie file. canUseSessionPage first applies canBrowse,
 * then narrows it to YouTube hosts outside the sign-in and redirect paths.
 */
package app.renvatia.net

import java.net.URI

/**
 * YouTube Cookie 过滤、导航边界和 Netscape 文件格式。
 */
object YouTubeCookies {
    const val SESSION_EXPORT_URL = "https://www.youtube.com/robots.txt"
    const val SIGN_IN_URL = "https://www.youtube.com/signin?next=%2F"

    // 只允许 https、默认端口、无用户信息的 YouTube 与 Google 账号页，并排除 OAuth 路径。
    fun canBrowse(raw: String): Boolean = runCatching {
        // Malformed input makes URI throw, and runCatching turns that into false.
        val uri = URI(raw)
        val host = uri.host.orEmpty().lowercase()
        // Port -1 means no explicit port, so even an explicit 443 is rejected; a host like
        // notyoutube.com fails both the exact match and the dot-suffix check.
        uri.scheme == "https" && uri.port == -1 && uri.rawUserInfo == null &&
            (host == "youtube.com" || host.endsWith(".youtube.com") ||
                host in setOf("accounts.google.com", "consent.google.com", "myaccount.google.com")) &&
            !uri.path.orEmpty().startsWith("/o/oauth") && !uri.path.orEmpty().startsWith("/oauth")
    }.getOrDefault(false)
    // 只允许 YouTube 域内、且不是登录/登出/切换账号/跳转路径的页面。
    fun canUseSessionPage(raw: String): Boolean {
        if (!canBrowse(raw)) return false
        return runCatching {
            val uri = URI(raw)
            val host = uri.host.lowercase()
            // Google account hosts pass canBrowse but are refused here.
            if (host != "youtube.com" && !host.endsWith(".youtube.com")) return@runCatching false
            // Trailing slashes are trimmed, so /signin/ is refused as well.
            uri.path.orEmpty().trimEnd('/') !in setOf("/signin", "/logout", "/signout", "/account_switcher", "/redirect")
        }.getOrDefault(false)
    }
    // 表示已登录的 Cookie 名。
    private val signedIn = setOf("", "SAPISID", "__Secure-1PSID", "__Secure-3PSID", "LOGIN_INFO")
    // 筛出登录态 Cookie 行（不含 LOGIN_INFO），排序后拼接。
    fun accountFingerprint(cookies: String): String = cookies.lineSequence()
        .filter { line -> line.split(*charArrayOf()).getOrNull(5)?.let { it in signedIn && it != "LOGIN_INFO" } == true }
        .sorted().joinToString("\n")

    /**
     * 把 name=value 形式的 Cookie 串转为 Netscape Cookie 文件；没有登录态 Cookie 时返回 null。
     */
    fun export(netscape: String?, requireAuthenticatedCookie: Boolean = false): String? {
        // Input over 64 KiB is refused before any parsing.
        if (netscape == null || netscape.length > 64 * 1024) return null
        // 同名 Cookie 以后出现的为准；按名排序输出。
        val cookies = linkedMapOf<String, String>()
        netscape.split(*charArrayOf()).forEach { row ->
            val columns = row.trim().substringBefore('=')
            val value = row.trim().substringAfter('=', "")
            if (Regex("").matches(columns) && Regex("").matches(value)) cookies[columns] = value
        }
        // With requireAuthenticatedCookie set, LOGIN_INFO alone is not enough; otherwise any
        // listed name suffices.
        if (cookies.keys.none { it in signedIn && (!requireAuthenticatedCookie || it != "LOGIN_INFO") }) return null
        // Each cookie is written for .youtube.com and its subdomains, path /, secure only, with
        // expiry 0.
        val columns = cookies.toSortedMap().map { (name, v) ->
                ".youtube.com\tTRUE\t/\tTRUE\t0\t$name\t$v"
            }
        return "# Netscape HTTP Cookie File\n" + columns.joinToString("\n", postfix = "\n")
    }
}

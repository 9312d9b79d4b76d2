/*
 * Builds masked, length-capped log lines for torrent activity and sends them to LogBus under one
 * tag. Free-form text goes through clean, which masks magnets, URLs, absolute paths, IPv4
 * addresses and 40-hex hashes, then truncates. endpoint and host reduce URLs to their origin, and
 * probe uses both to run a DNS lookup and a HEAD request, logging counts, codes and timings only.
 * network and status format one-line summaries from values the caller supplies.
 */
package app.renvatia.torrent

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import app.renvatia.LogBus

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

/**
 * Torrent log lines with magnets, paths, IPs and info hashes masked.
 * IP presence may be counted, but individual addresses are not written.
 */
object TorrentLog {
    const val TAG = "TORRENT"
    const val EVERY_MS = 60_000L
    private const val MAX = 200

    /**
     * The cap applies to the message before the prefix, so an ERR line can reach MAX plus four
     * characters.
     */
    fun event(message: String) = LogBus.log(TAG, message.take(MAX))

    fun problem(message: String) = LogBus.log(TAG, "ERR ${message.take(MAX)}")

    fun failure(e: Throwable): String = "${e::class.java.simpleName} ${clean(e.message)}"

    /**
     * Null or blank input becomes "unknown", so callers never log an empty reason.
     */
    fun clean(value: String?): String {
        if (value.isNullOrBlank()) return "unknown"
        return value
            .replace(Regex("magnet:\\?\\S*", RegexOption.IGNORE_CASE), "<magnet>")
            .replace(Regex("""[a-z][a-z0-9+.-]*://([^/\s:]+)\S*""", RegexOption.IGNORE_CASE)) {
                it.groupValues[1]
            }
            .replace(Regex("""(?:^|(?<=[\s:=(\"']))/[^\s\"')]+"""), "<path>")
            .replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}\b"""), "<ip>")
            .replace(Regex("""\b[0-9a-fA-F]{40}\b"""), "<hash>")
            .trim()
            .take(MAX)
    }

    /**
     * A short tag from the first 8 characters; a shorter hash is kept whole.
     */
    fun id(hash: String) = "#${hash.take(8)}"

    fun network(manager: ConnectivityManager, mobile: Boolean, allowed: Boolean): String {
        val active = manager.activeNetwork
        // Null capabilities, such as when there is no active network, end early with
        // allowed=false, whatever the argument says.
        val capabilities = manager.getNetworkCapabilities(active) ?: return "network none allowed=false"
        // Matching transports are joined with '+', so Wi-Fi under a VPN gives "wifi+vpn"; none of
        // the four gives "other".
        val kinds = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
        ).filter { capabilities.hasTransport(it.first) }.joinToString("+") { it.second }
            .ifEmpty { "other" }
        return "network $kinds metered=${manager.isActiveNetworkMetered} internet=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)} validated=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} mobileSwitch=$mobile allowed=$allowed"
    }

    /** Scheme, host and optional port, lowercased; path, query and fragment are dropped. */
    fun endpoint(u: String?): String {
        if (u.isNullOrBlank()) return "none"
        val match = Regex(
            """^([a-z][a-z0-9+.-]*)://([^/:?#\s]+)(:\d+)?""",
            RegexOption.IGNORE_CASE,
        ).find(u) ?: return "none"
        return match.value.lowercase(Locale.ROOT)
    }

    /** Host part of a URL, or "none" when there is none. */
    fun host(value: String?): String {
        if (value.isNullOrBlank()) return "none"
        // Unlike endpoint, the host keeps its original case.
        return Regex("^[a-z][a-z0-9+.-]*://([^/:?#\\s]+)", RegexOption.IGNORE_CASE)
            .find(value)?.groupValues?.get(1) ?: "none"
    }

    /**
     * Probes only an http/https endpoint: DNS lookup, then a HEAD request.
     * Other schemes are skipped.
     */
    fun probe(u: String?) {
        val endpoint = endpoint(u)
        // This check relies on endpoint lowercasing, so an upper-case scheme still passes.
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            event("probe $endpoint skipped: only http and https can be tried")
            return
        }
        val host = host(u)
        val started = System.currentTimeMillis()
        val dns = try {
            val addresses = InetAddress.getAllByName(host)
            "dns v4=${addresses.count { it is Inet4Address }} v6=${addresses.count { it is Inet6Address }}"
        } catch (e: Exception) {
            event("probe $endpoint dns failed: ${failure(e)}")
            return
        }
        try {
            // The slash is added because endpoint drops the path. Redirects are not followed, so a
            // 3xx code is reported as it is.
            val connection = URL("$endpoint/").openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = "HEAD"
            // Reading responseCode sends the request. serverCertificates needs an open connection,
            // so it is read after this.
            val code = connection.responseCode
            var tls = ""
            if (connection is HttpsURLConnection) {
                val certificates = connection.serverCertificates
                val certificate = certificates?.firstOrNull()
                tls = certificate?.let {
                    val issuer = (it as? X509Certificate)?.issuerX500Principal?.name.orEmpty()
                    // Only the O= attribute of the issuer name is kept.
                    val organization = Regex("(?:^|,)O=([^,]+)").find(issuer)?.groupValues?.get(1)
                        ?: "unknown"
                    " tls=ok issuer=$organization"
                } ?: ""
            }
            connection.disconnect()
            // ms includes the DNS lookup, because started is read before it.
            event("probe $endpoint $dns http=$code$tls ms=${System.currentTimeMillis() - started}")
        } catch (e: Exception) {
            event("probe $endpoint $dns failed: ${failure(e)} ms=${System.currentTimeMillis() - started}")
        }
    }

    /**
     * Thresholds use powers of 1024. 1536 bytes prints "2KB" because %.0f rounds, and
     * 5,368,709,120 prints "5.0GB".
     */
    fun size(bytes: Long) = when {
        bytes >= 1024L * 1024 * 1024 -> "%.1fGB".format(bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024 * 1024 -> "%.0fMB".format(bytes / (1024.0 * 1024))
        else -> "%.0fKB".format(bytes / 1024.0)
    }

    /**
     * Rates arrive as Int bytes per second and are widened for size. The swarm field prints
     * connected over swarm, for example "swarm=12/80".
     */
    fun status(
        hash: String,
        state: String,
        native: String,
        progress: Int,
        done: Long,
        total: Long,
        down: Int,
        up: Int,
        peers: Int,
        seeds: Int,
        connected: Int,
        swarm: Int,
        candidates: Int,
        tracker: String,
    ) = "${id(hash)} $state native=$native $progress% ${size(done)}/${size(total)} down=${size(down.toLong())}/s up=${size(up.toLong())}/s peers=$peers seeds=$seeds swarm=$connected/$swarm candidates=$candidates tracker=$tracker"
}

/*
 * Resolves a tracker hostname to public IPv4 addresses by asking DNS-over-HTTPS resolvers in turn,
 * falling back to the system resolver. resolve checks for an IPv4 literal, then the cache, then
 * calls ask for each server. parseAnswers pulls A records out of the returned JSON, and isPublic
 * filters them. A concurrent map, shared by all callers, keeps each winning answer until its
 * expiry, and forgetAll empties it.
 */
package app.renvatia.torrent

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

/**
 * The addresses behind a hostname, asked over `https://` at a public resolver.
 */
object TrackerDns {
    /**
     * Five minutes in milliseconds (300000), added to the lookup time to set Answer.until.
     */
    private const val KEEP_MS = 5 * 60_000L

    /** Resolvers tried in order; the first with a public answer wins. */
    private val SERVERS = listOf(
        Server("1.1.1.1", "https://1.1.1.1/dns-query"),
        Server("8.8.8.8", "https://8.8.8.8/resolve"),
    )

    data class Server(val name: String, val url: String)

    /**
     * until is epoch milliseconds. An entry is used only while until is greater than the current
     * time. Expired entries stay in the map until they are overwritten or forgetAll runs.
     */
    class Answer(val addresses: List<InetAddress>, val until: Long)

    private val cache = ConcurrentHashMap<String, Answer>()

    /** Drops every cached answer. */
    fun forgetAll() {
        cache.clear()
    }

    /** Whether the host is a dotted IPv4 literal. */
    fun isAddress(host: String): Boolean = host.matches(Regex("\\d{1,3}(?:\\.\\d{1,3}){3}"))

    /**
     * Whether an IPv4 address is publicly routable: not loopback, site-local, link-local,
     * wildcard, multicast, `0.x`, `224.x` and above, or CGNAT `100.64/10`.
     */
    fun isPublic(address: InetAddress): Boolean {
        if (address !is Inet4Address) return false
        if (address.isLoopbackAddress || address.isSiteLocalAddress ||
            address.isLinkLocalAddress || address.isAnyLocalAddress || address.isMulticastAddress
        ) {
            return false
        }
        // Kotlin bytes are signed, so each octet is masked with 0xff: 200 is stored as -56 and
        // masks back to 200.
        val o = address.address
        val a = o[0].toInt() and 0xff
        val b = o[1].toInt() and 0xff
        if (a == 0 || a >= 224) return false
        if (a == 100 && b in 64..127) return false
        return true
    }

    /**
     * The `A` record addresses out of a DNS-over-HTTPS JSON answer's `Answer` array.
     */
    fun parseAnswers(json: String): List<String> {
        // Captures lazily up to the first closing bracket. JSON with no Answer key gives an empty
        // list.
        val array = Pattern.compile("\"Answer\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL)
            .matcher(json).takeIf { it.find() }?.group(1) ?: return emptyList()
        // Splits the array into flat brace-delimited records. The word boundary after 1 keeps
        // "type":12 from counting as an A record.
        return Regex("\\{[^\\{\\}]*\\}").findAll(array)
            .map { it.value }
            .filter { Pattern.compile("\"type\"\\s*:\\s*1\\b").matcher(it).find() }
            .mapNotNull {
                Pattern.compile("\"data\"\\s*:\\s*\"(\\d{1,3}(?:\\.\\d{1,3}){3})\"")
                    .matcher(it).takeIf { m -> m.find() }?.group(1)
            }
            .toList()
    }

    /**
     * Public IPv4 addresses for the host, from the cache, an encrypted resolver, or as a last
     * resort the system resolver.
     */
    @Throws(UnknownHostException::class)
    fun resolve(host: String, log: (String) -> Unit = {}): List<InetAddress> {
        // Literals skip the public check and the cache.
        if (isAddress(host)) return listOf(InetAddress.getByName(host))

        val now = System.currentTimeMillis()
        // An expired entry falls through to a fresh lookup.
        cache[host]?.takeIf { it.until > now }?.let { return it.addresses }

        // The system resolver's answer, only to report whether it agrees.
        val system = runCatching { InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().map { it.hostAddress } }.getOrNull()

        for (server in SERVERS) {
            val answers = try {
                ask(server, host)
            } catch (e: Exception) {
                log("dns $host via=${server.name} failed: ${TorrentLog.failure(e)}")
                continue
            }
            // Answers are dotted literals, so getByName parses them without a lookup.
            val addresses = answers.map(InetAddress::getByName).filter(::isPublic)
            if (addresses.isEmpty()) {
                log("dns $host via=${server.name} no public address")
                continue
            }
            val system_ = when {
                system == null -> "failed"
                // Compares the system's addresses with the resolver's raw answers, before the
                // public filter.
                system.isNotEmpty() && system.any { it in answers } -> "same"
                else -> "differs"
            }
            log("dns $host via=${server.name} v4=${addresses.size} system=$system_")
            // Only an encrypted answer with at least one public address is cached. The fallback
            // below never is.
            cache[host] = Answer(addresses, now + KEEP_MS)
            return addresses
        }

        log("dns $host encrypted lookups failed, using the network's own")
        // May return an empty list. getAllByName throws UnknownHostException if the name does not
        // resolve.
        return InetAddress.getAllByName(host).filter(::isPublic)
    }

    /**
     * `GET` of the server's URL with `name=` the escaped host and `type=A`, answered as
     * `application/dns-json`; at most 65536 characters of the body are read.
     */
    @Throws(IOException::class)
    private fun ask(server: Server, host: String): List<String> {
        val connection = URL("${server.url}?name=${URLEncoder.encode(host, "UTF-8")}&type=A")
            .openConnection() as HttpsURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("Accept", "application/dns-json")
        try {
            // A non-200 status throws IllegalStateException, which resolve logs before moving on
            // to the next server.
            check(connection.responseCode == 200) { "answered ${connection.responseCode}" }
            return parseAnswers(connection.inputStream.bufferedReader().use { it.readText().take(65_536) })
        } finally {
            connection.disconnect()
        }
    }
}

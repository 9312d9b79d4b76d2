/*
 * Turns a notice's JSON into a colon-separated destination code, and opens such a code through
 * FeatureNav. noticeDestination tries specific type and field rules first, then an in-app link in
 * "url", then a per-type fallback table, so earlier rules win when several match. An identifier
 * goes into a code only when it passes the canonical UUID or date round-trip check; otherwise the
 * code falls back to its bare form. openDestination splits a code on colons, writes any argument
 * into a TabRequests value before navigating, and passes the codes it does not handle to
 * homeNavigate.
 */
package app.renvatia.ui

import java.net.URI
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/** Where a notice leads: a stable destination code, or null when there is nowhere useful to go. */
fun noticeDestination(notice: JSONObject): String? {
    val type = notice.optString("type")
    if (type == "downloads" && notice.optString("destination") == "play:torrent") return "play:torrent"
    // && binds tighter than ||, so every adult-share notice goes here but share-response only when
    // private is true; because this comes before the series and plan rules, a private response
    // never reaches them.
    if (type == "adult-share" || type == "share-response" && notice.optBoolean("private")) return "play:adult"
    if (type == "pass") return "play:passes"
    if (type == "bill-cash" || type == "bill-payment") {
        // A canonical billId yields calendar:bills:<id>; a missing or malformed one falls back to
        // the bills list rather than to null.
        return notice.optString("billId").takeIf(::isUuid)
            ?.let { "calendar:bills:$it" } ?: "calendar:bills"
    }
    if ((type == "share" || type == "share-response") &&
        notice.optString("target") == "series" &&
        notice.optString("status") == "accepted"
    ) {
        val showId = notice.optUuid("ref")
        val episodeId = notice.optUuid("targetId")
        // Without both ids this rule does not return, so the notice goes on through the later
        // checks and, failing a url, ends at the share fallback, play.
        if (showId != null && episodeId != null) return "play:shared:series:$showId:$episodeId"
    }
    if ((type == "share" || type == "share-response") &&
        notice.optString("target") == "plan" &&
        notice.optString("status") == "accepted"
    ) {
        return notice.optString("targetId").takeIf(::isUuid)?.let { "calendar:plans:$it" } ?: "calendar:plans"
    }
    if (type == "bill-claim") {
        val spaceId = notice.optClaimUuid("spaceId")
        val billId = notice.optClaimUuid("billId")
        // If either id is missing or not canonical the notice falls through, and bill-claim has no
        // fallback entry, so it ends at null unless its url maps.
        if (spaceId != null && billId != null) return "calendar:finance:$spaceId:bill:$billId"
    }
    if (type == "calendar" && notice.optString("tool") == "shared") {
        val spaceId = notice.optSharedUuid("spaceId")
        if (spaceId != null && notice.optString("source") == "task" &&
            notice.optSharedUuid("sourceId") != null
        ) {
            return "calendar:finance:$spaceId:task:${notice.optSharedUuid("sourceId")}"
        }
        if (spaceId != null && notice.optString("source") == "goal" &&
            notice.optSharedUuid("sourceId") != null
        ) {
            return "calendar:finance:$spaceId:saving:${notice.optSharedUuid("sourceId")}"
        }
        val kind = notice.optString("financeKind")
        val itemId = notice.optSharedUuid("financeId")
        // Only money and bill are accepted here, because the kind itself becomes a segment of the
        // code.
        if (spaceId != null && kind in setOf("money", "bill") && itemId != null) {
            return "calendar:finance:$spaceId:$kind:$itemId"
        }
        if (spaceId != null) {
            return "calendar:shared:$spaceId:${notice.optSharedUuid("noteId").orEmpty()}"
        }
    }
    // An in-app link outranks the type table below but not the specific rules above.
    urlDestination(notice.optString("url"))?.let { return it }
    return when (type) {
        "uploads", "downloads" -> "files:transfers"
        "share", "share-response" -> when (notice.optString("target")) {
            "story", "short" -> "stories"
            "album" -> "stories"
            "movie", "series", "music-category", "song", "playlist" -> "play"
            "folder", "file" -> "files"
            "gps" -> "gps"
            "plan" -> "calendar:plans"
            "life" -> "life"
            else -> "home"
        }
        "device", "connection" -> "settings:devices"
        "security" -> "settings:security"
        "calendar" -> notice.optString("day").takeIf(::isLocalDate)
            ?.let { "calendar:day:$it" } ?: "calendar"
        "summary-week" -> "calendar"
        "cycle" -> "calendar:cycle"
        "asset-care" -> "calendar:assets"
        "weather", "weather-day" -> "home:weather"
        "tracking" -> "gps"
        "navigation" -> "gps:travel"
        "workout" -> "gps:workout"
        "vehicle-service" -> "gps"
        "billing" -> "settings:pro"
        "music-download" -> "play"
        else -> null
    }
}

/** Maps an in-app notice link to a destination; external URLs are not interpreted. */
private fun urlDestination(raw: String): String? {
    return try {
        val uri = URI(raw)
        // Opaque URIs such as mailto: are rejected; absolute ones pass only as https with no user
        // info on the default port or 443.
        if (uri.isOpaque || uri.isAbsolute && !(uri.scheme == "https" && uri.host == "" &&
                uri.userInfo == null && uri.port in setOf(-1, 443))
        ) return null
        if (!uri.isAbsolute && (!uri.path.startsWith("/") || uri.rawAuthority != null)) return null
        val parts = uri.path.split('/').filter(String::isNotBlank)
        // The first path segment is skipped and the section is the second:
        // /a/calendar/plans/<uuid> splits into [a, calendar, plans, <uuid>] and yields
        // calendar:plans:<uuid>.
        when (parts.getOrNull(1)) {
            "gps" -> "gps"
            "life" -> "life"
            "play" -> "play"
            "files" -> "files"
            "stories" -> "stories"
            "calendar" -> parts.getOrNull(3)?.takeIf {
                parts.getOrNull(2) == "plans" && isUuid(it)
            }?.let { "calendar:plans:$it" } ?: when {
                // tool=plans must appear as a whole &-separated pair of the raw, undecoded query.
                uri.rawQuery?.split('&')?.contains("tool=plans") == true -> "calendar:plans"
                parts.getOrNull(2) == "assets" -> "calendar:assets"
                else -> "calendar"
            }
            else -> null
        }
    } catch (_: Throwable) {
        // URI throws on malformed syntax; any failure just means the url is ignored.
        null
    }
}

private fun isUuid(value: String?) = runCatching {
    // The round trip through UUID lets only the canonical lowercase, zero-padded form pass: an
    // upper-case UUID parses but reprints in lower case and is rejected, and null makes fromString
    // throw, which also gives false.
    UUID.fromString(value).toString() == value
}.getOrElse { false }

private fun isLocalDate(value: String?) = runCatching {
    // Same rule for dates: only text that reprints identically as an ISO local date counts.
    LocalDate.parse(value).toString() == value
}.getOrElse { false }

private fun JSONObject.optUuid(name: String) = optString(name).takeIf(::isUuid)
private fun JSONObject.optClaimUuid(name: String) = optString(name).takeIf(::isUuid)
private fun JSONObject.optSharedUuid(name: String) = optString(name).takeIf(::isUuid)

/**
 * Opens what a destination code names (a notice's, from noticeDestination, or a widget tap's);
 * the codes Home already opens go through homeNavigate.
 */
fun openDestination(nav: FeatureNav, code: String) {
    val parts = code.split(':')
    val arg = parts.getOrNull(1).orEmpty()
    when (parts[0]) {
        "home" -> { if (arg.isNotEmpty()) TabRequests.homeDayTab.value = arg; nav.openApp("home") }
        "play" -> {
            // Both flags are set before the app opens; other play codes, such as play:torrent, set
            // neither.
            if (arg == "adult") TabRequests.adultTab.value = "incoming"
            if (arg == "passes") TabRequests.playPasses.value = true
            nav.openApp("play")
        }
        "settings" -> { TabRequests.settingsPage.value = arg.ifEmpty { null }; nav.openSettings() }
        "files" -> nav.openFiles(null)
        "gps" -> when (arg) {
            "workout" -> nav.openWorkout()
            "travel" -> nav.openTravel()
            else -> homeNavigate(nav, code)
        }
        "calendar" -> when (arg) {
            "bills" -> { TabRequests.calendarBillId.value = parts.getOrNull(2); nav.openCalendarTool("bills") }
            "plans" -> { TabRequests.calendarPlan.value = parts.getOrNull(2); nav.openCalendarTool("plans") }
            "finance", "shared" -> { TabRequests.calendarSpace.value = parts.getOrNull(2); nav.openCalendarTool("shared") }
            else -> homeNavigate(nav, code)
        }
        else -> homeNavigate(nav, code)
    }
}

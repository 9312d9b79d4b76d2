/*
 * Wraps the app's JSON endpoints for the home feed, the life timeline, chronicle chapters,
 * upcoming items, email verification and sharing grants as typed data classes. Each suspend
 * function makes one ApiClient call, reads the returned JSONObject with lenient opt getters, and
 * maps nested arrays into the classes declared alongside. A missing field becomes an empty string,
 * zero, default or null, so parsing does not stop on it. The object holds no state, so calls are
 * independent and can run in any order. The write calls (offer, block, answer, revoke,
 * resendVerification) return nothing, so callers refetch through grants or emailVerified to see
 * their effect.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

/**
 * Client for the home feed. GET /api/home returns everything the feed renders in one call:
 *
 *   todays      | 今日                       | list
 *   onThisDay   | 今天的记忆                  | list
 *   activity    | 活跃墙                      | list
 *   usage       | storage / transfer meters  | meters
 *   pins, track | map pins and the GPS track | lists
 *
 * The joint memory pane ("我们的") comes via [grants].
 */
object HomeApi {

    /**
     * Maps one item of the todays or onThisDay arrays into an Entry. Fields that the home payload
     * lacks (title, sharedBy, sharedKind, songUrl) are passed as null, and the trailing parameters
     * keep their defaults.
     */
    private fun toEntry(o: JSONObject): HomeApi.Entry {
        // Only the exact mediaType "video" gives "short". A missing field reads as "", so it gives
        // "story".
        val kind = if (o.optString("mediaType") == "video") "short" else "story"
        val width = o.optDouble("width", 0.0)
        val height = o.optDouble("height", 0.0)
        // Aspect ratio only when both dimensions are known.
        val ratio = if (width > 0 && height > 0) width / height else null
        // Arguments are positional, so their order must track Entry's constructor. Example: width
        // 1200 and height 800 give ratio 1.5, and a width of 0 gives null.
        return HomeApi.Entry(
            kind,
            o.optString("id"),
            o.optString("takenAt"),
            null,
            o.stringOrNull("caption"),
            mediaPreviewUrl(o.stringOrNull("thumbUrl")),
            o.stringOrNull("mediaUrl"),
            ratio,
            o.optString("visibility") == "public",
            null,
            null,
            null,
        )
    }

    /**
     * Carries the server's today and until strings unchanged, alongside the parsed items.
     */
    data class Upcoming(val today: String, val until: String, val items: List<UpItem>)

    data class UpItem(val date: String, val type: String, val title: String, val amount: Double?)

    /**
     * Fetches upcoming items. Each item's optional amount sits inside a nested meta object, not at
     * the top level.
     */
    suspend fun upcoming(context: Context): Upcoming {
        val body = ApiClient.get(context, "/api/home/upcoming")
        return Upcoming(
            body.optString("today"),
            body.optString("until"),
            body.objects("items").map {
                // A missing meta short-circuits to a null amount. optDouble yields NaN for a
                // missing or non-numeric value, and takeIf turns that into null, as it does for 0
                // or -3, while 12.5 is kept.
                val meta = it.optJSONObject("meta")
                UpItem(
                    it.optString("date"),
                    it.optString("type"),
                    it.optString("title"),
                    // Only a positive, parseable amount counts.
                    meta?.optDouble("amount")?.takeIf { amount -> !amount.isNaN() && amount > 0.0 },
                )
            },
        )
    }

    /**
     * age is nullable so that chapters without an age can still be listed and sorted.
     */
    data class Chapter(
        val id: String,
        val slug: String,
        val title: String,
        val age: Int?,
        val coverUrl: String?,
        val status: String,
    )

    /** Just the 纪事 chapters (category "chronicle"), newest-first. */
    suspend fun chronicles(context: Context): List<Chapter> {
        /**
         * Fetches every post, then keeps only those whose category is exactly "chronicle" before
         * mapping them.
         */
        val body = ApiClient.get(context, "/api/life/posts")
        /**
         * sortedByDescending treats null as smallest, so chapters with ages 30, null and 12 come
         * out as 30, 12, null.
         */
        return body.objects("posts")
            .filter { it.optString("category") == "chronicle" }
            .map {
                // isNull is true both for an absent key and for JSON null, and either case gives a
                // null age instead of optInt's 0.
                Chapter(
                    it.optString("id"),
                    it.optString("slug"),
                    it.optString("title"),
                    if (it.isNull("age")) null else it.optInt("age"),
                    it.stringOrNull("coverUrl"),
                    it.optString("status"),
                )
            }
            .sortedByDescending { it.age }
    }

    /** Per-category lines for one day (GET /api/life/day?date=&kind=). */
    data class TallyLine(val id: String, val label: String, val detail: String?, val amount: String?)

    /**
     * The date and kind values are interpolated into the query string exactly as given.
     */
    suspend fun tallyLines(context: Context, date: String, kind: String): List<TallyLine> {
        val body = ApiClient.get(context, "/api/life/day?date=$date&kind=$kind")
        return body.objects("lines").map {
            HomeApi.TallyLine(
                it.optString("id"),
                it.optString("label"),
                it.stringOrNull("detail"),
                it.stringOrNull("amount"),
            )
        }
    }

    /**
     * Groups one date's entries with its per-kind tallies, as one element of a days page.
     */
    data class Day(val date: String, val entries: List<HomeApi.Entry>, val tallies: List<HomeApi.Tally>)

    /** One page of life days, optionally before a cursor. */
    suspend fun days(context: Context, before: String? = null, limit: Int = 10): List<Day> {
        /**
         * With no cursor the URL is "/api/life?limit=10". With a cursor c, "&before=c" is
         * appended.
         */
        val beforeParam = before?.let { "&before=$it" } ?: ""
        val body = ApiClient.get(context, "/api/life?limit=$limit$beforeParam")
        return body.objects("days").map { day ->
            Day(
                day.optString("date"),
                day.objects("entries").map { e ->
                    HomeApi.Entry(
                        e.optString("kind"),
                        e.optString("id"),
                        e.optString("at"),
                        e.stringOrNull("title"),
                        e.stringOrNull("body"),
                        mediaPreviewUrl(e.stringOrNull("thumbUrl")),
                        e.stringOrNull("mediaUrl"),
                        if (e.isNull("ratio")) null else e.optDouble("ratio"),
                        e.optBoolean("isPublic"),
                        e.stringOrNull("sharedBy"),
                        e.stringOrNull("sharedKind"),
                        // Relative song URLs are resolved against the app host.
                        e.optJSONObject("song")?.stringOrNull("audioUrl")?.let {
                            // A path such as "/a.mp3" is prefixed with the app host, and a value
                            // not starting with "/" is kept as is.
                            if (it.startsWith("/")) "https://app.example".plus(it) else it
                        },
                        e.optJSONObject("song")?.stringOrNull("trackId"),
                        e.stringOrNull("href"),
                        if (e.isNull("lat")) null else e.optDouble("lat").takeUnless { it.isNaN() },
                        if (e.isNull("lng")) null else e.optDouble("lng").takeUnless { it.isNaN() },
                        e.stringOrNull("targetId"),
                        e.stringOrNull("mediaKind"),
                    )
                },
                day.objects("tallies").map {
                    // A missing count reads as 0 and a missing amount as null.
                    HomeApi.Tally(
                        it.optString("kind"),
                        it.optInt("count"),
                        it.stringOrNull("amount"),
                    )
                },
            )
        }
    }

    /** Everything GET /api/home returns for the feed. */
    data class Home(
        val today: String,
        val timeZone: String,
        val todays: List<HomeApi.Entry>,
        val onThisDay: List<HomeApi.Entry>,
        val activity: List<HomeApi.ActivityDay>,
        val meters: HomeApi.Meters,
        val pins: List<HomeApi.Pin> = emptyList(),
        val track: List<GpsApi.Point> = emptyList(),
    )

    /**
     * count defaults to 1 so that a single-item pin needs no count from the server.
     */
    data class Pin(
        val id: String,
        val lat: Double,
        val lng: Double,
        val caption: String?,
        val thumbUrl: String?,
        val mediaType: String,
        val takenAt: String,
        val count: Int = 1,
    )

    /**
     * Built both by toEntry, which fills only the home fields, and by days, which fills every
     * field. Nullable trailing parameters default to null so the shorter call compiles.
     */
    data class Entry(
        val kind: String,
        val id: String,
        val at: String,
        val title: String?,
        val body: String?,
        val thumbUrl: String?,
        val mediaUrl: String?,
        val ratio: Double?, // width / height
        val isPublic: Boolean,
        val sharedBy: String?,
        /** What kind of thing this is (feed stream only). */
        val sharedKind: String?,
        /** The story's soundtrack URL. */
        val songUrl: String?,
        val songId: String? = null, // track id of the soundtrack
        /** This feed item's route. */
        val href: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        /** ID of the shared target. */
        val targetId: String? = null,
        /** Media kind of the target. */
        val mediaKind: String? = null,
    )

    /**
     * amount stays a String, so its formatting is whatever the server sends.
     */
    data class Tally(val kind: String, val count: Int, val amount: String?)

    /**
     * Per-date activity counters. Each missing counter reads as 0.
     */
    data class ActivityDay(val date: String, val count: Int, val storyCount: Int, val lifeCount: Int)

    /**
     * Storage and transfer figures as Longs. They are zero when the usage block is absent.
     */
    data class Meters(
        val used: Long,
        val quota: Long,
        val transferred: Long,
        val transferQuota: Long,
    )

    /**
     * Fetches the whole feed in one call. A missing track object becomes an empty JSONObject, so
     * track parses to an empty list.
     */
    suspend fun home(context: Context): Home {
        val b = ApiClient.get(context, "/api/home")
        // Falling back to an empty object lets Meters be built without null checks, and every
        // figure is then 0.
        val usage = b.optJSONObject("usage") ?: JSONObject()
        return Home(
            today = b.optString("today"),
            timeZone = b.optString("timeZone"),
            todays = b.objects("todays").map(::toEntry),
            onThisDay = b.objects("onThisDay").map(::toEntry),
            activity = b.objects("activity").map {
                ActivityDay(
                    it.optString("date"),
                    it.optInt("count"),
                    it.optInt("storyCount"),
                    it.optInt("lifeCount"),
                )
            },
            meters = Meters(
                usage.optLong("used"),
                usage.optLong("quota"),
                usage.optLong("transferred"),
                usage.optLong("transferQuota"),
            ),
            pins = b.objects("pins").map {
                // lat and lng use optDouble without a default, so a missing coordinate comes back
                // as NaN, not null. mediaType falls back to "image" and count to 1.
                Pin(
                    it.optString("id"),
                    it.optDouble("lat"),
                    it.optDouble("lng"),
                    it.stringOrNull("caption"),
                    mediaPreviewUrl(it.stringOrNull("thumbUrl")),
                    it.optString("mediaType", "image"),
                    it.optString("takenAt"),
                    it.optInt("count", 1),
                )
            },
            track = (b.optJSONObject("track") ?: JSONObject()).objects("points").map(GpsApi::parsePoint),
        )
    }

    /**
     * A share received by the user. The avatar and originalUrl go through absoluteUrl, while the
     * thumbnail goes through mediaPreviewUrl.
     */
    data class Inbox(
        val id: String,
        val status: String,
        val fromHandle: String,
        val fromName: String?,
        val fromAvatarUrl: String?,
        val targetType: String,
        val message: String?,
        val title: String?,
        val thumbUrl: String?,
        val createdAt: String,
        val targetId: String? = null,
        val originalUrl: String? = null,
        val fileId: String? = null,
        val mediaKind: String? = null,
    )

    /** One given item (GET /api/shares/grants → given[]). */
    data class Given(
        val id: String,
        val toHandle: String,
        val toName: String?,
        val targetType: String,
        val title: String?,
        val status: String,
        val targetId: String? = null,
        val respondedAt: String? = null,
        val previewUrl: String? = null,
        val createdAt: String? = null,
    )

    /** Whether the user's email is verified; treated as verified when the server omits it. */
    suspend fun emailVerified(context: Context): Boolean {
        /**
         * Reads the current user from /api/auth/me.
         */
        val body = ApiClient.get(context, "/api/auth/me")
        /**
         * Both a missing user object and a missing emailVerified flag give true.
         */
        return body.optJSONObject("user")?.optBoolean("emailVerified", true) ?: true
    }

    /** Ask the server to resend the verification email. */
    suspend fun resendVerification(context: Context) {
        // Sends a POST with no body. Nothing from the response is read.
        ApiClient.post(context, "/api/auth/resend-verification")
    }

    /** Joint memory pane: 收到的 (inbox) + 送出的 (given) in one call. */
    suspend fun grants(context: Context): Pair<List<HomeApi.Inbox>, List<HomeApi.Given>> {
        // One request fills both panes, so the inbox and given lists always come from the same
        // response.
        val body = ApiClient.get(context, "/api/shares/grants")
        // The string fields here map to empty strings when absent, and the nullable fields map to
        // null.
        val inbox = body.objects("inbox").map {
            HomeApi.Inbox(
                it.optString("id"),
                it.optString("status"),
                it.optString("fromHandle"),
                it.stringOrNull("fromName"),
                absoluteUrl(it.stringOrNull("fromAvatarUrl")),
                it.optString("targetType"),
                it.stringOrNull("message"),
                it.stringOrNull("title"),
                mediaPreviewUrl(it.stringOrNull("thumbUrl")),
                it.optString("createdAt"),
                it.stringOrNull("targetId"),
                absoluteUrl(it.stringOrNull("originalUrl")),
                it.stringOrNull("fileId"),
                it.stringOrNull("mediaKind"),
            )
        }
        // previewUrl goes through mediaPreviewUrl, like the thumbnails elsewhere in this object.
        val given = body.objects("given").map {
            HomeApi.Given(
                it.optString("id"),
                it.optString("toHandle"),
                it.stringOrNull("toName"),
                it.optString("targetType"),
                it.stringOrNull("title"),
                it.optString("status"),
                it.stringOrNull("targetId"),
                it.stringOrNull("respondedAt"),
                mediaPreviewUrl(it.stringOrNull("previewUrl")),
                it.stringOrNull("createdAt"),
            )
        }
        // The Pair is ordered inbox first, then given.
        return inbox to given
    }

    /** Withdraw a grant. */
    suspend fun revoke(context: Context, grantId: String) {
        // grantId is placed into the path as given.
        ApiClient.delete(context, "/api/shares/grants/$grantId")
    }

    /** Offer an item to a handle, with an optional message. */
    suspend fun offer(
        context: Context,
        targetType: String,
        targetId: String,
        handle: String,
        message: String? = null,
    ) {
        // The handle is trimmed and then loses one leading "@", so " @ann " is sent as "ann".
        val body = JSONObject()
            .put("targetType", targetType)
            .put("targetId", targetId)
            .put("handle", handle.trim().removePrefix("@"))
        // A null, empty or whitespace-only message is left out of the body entirely, not sent as
        // an empty field.
        if (!message.isNullOrBlank()) body.put("message", message)
        // Nothing is returned, so callers reload grants to see the new offer in the given list.
        ApiClient.post(context, "/api/shares/grants", body)
    }

    /** Offer one of my home entries to a handle; the handle it went to. */
    suspend fun give(context: Context, entry: Entry, handle: String, message: String?): Result<String> = runCatching {
        offer(context, entry.sharedKind ?: entry.kind, entry.targetId ?: entry.id, handle, message)
        "@" + handle.trim().removePrefix("@")
    }

    /** Block a handle from sending shares. */
    suspend fun block(context: Context, handle: String) {
        // Only one leading "@" is removed from the handle, so "@ann" is sent as "ann".
        ApiClient.post(
            context,
            "/api/shares/blocks",
            JSONObject().put("handle", handle.removePrefix("@")),
        )
    }

    /** Receiver decision: accepted or declined. */
    suspend fun answer(context: Context, grantId: String, accepted: Boolean) {
        // The boolean is sent as the string "accepted" or "declined" under the key answer.
        ApiClient.post(
            context,
            "/api/shares/grants/$grantId",
            JSONObject().put("answer", if (accepted) "accepted" else "declined"),
        )
    }
}

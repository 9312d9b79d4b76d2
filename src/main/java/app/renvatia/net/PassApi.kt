/*
 * Wraps the server's pass endpoints. Each suspend function builds a path and, where needed, a
 * JSONObject body, sends it through ApiClient, and turns the reply into the immutable data classes
 * declared at the bottom. Parsing goes through the private pass, member and joined helpers and the
 * public item helper, which fill absent fields with fixed defaults and fail only where
 * getJSONObject is used. Create and update share one body builder, and every member call returns
 * the roster read from the reply's "members" array. Adult item requests switch to ApiClient.call
 * so that AdultApi headers travel with them, and the object keeps no mutable state, so calls need
 * no particular order.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pass API: creating, listing and editing passes, their members and their items.
 */
object PassApi {
    /**
     * Missing fields fall back to fixed values: priceThb 99, defaultMemberGb 50, status "open", 0
     * for counters and an empty string for optString fields. For example, {"id":"p1"} parses to an
     * open pass priced 99 with 50 GB per member.
     */
    private fun pass(o: JSONObject) = Pass(
        id = o.optString("id"),
        title = o.optString("title"),
        description = o.stringOrNull("description"),
        priceThb = o.optInt("priceThb", 99),
        defaultMemberGb = o.optInt("defaultMemberGb", 50),
        status = o.optString("status", "open"), // "open" / "closed"
        sources = o.objects("sources").map { s -> Source(s.optString("kind"), s.optString("target")) },
        members = o.optInt("members"),
        activeMembers = o.optInt("activeMembers"),
        bytesUsed = o.optLong("bytesUsed"),
        creatorDueSatang = o.optLong("creatorDueSatang"),
        bandwidthReserveSatang = o.optLong("bandwidthReserveSatang"),
    )

    /**
     * An absent gbLimit defaults to 1 here, not to the 50 used for passes, and absent booleans
     * read as false.
     */
    private fun member(o: JSONObject) = Member(
        id = o.optString("id"),
        handle = o.optString("handle"),
        name = o.stringOrNull("name"),
        avatarUrl = o.stringOrNull("avatarUrl"),
        active = o.optBoolean("active"),
        revoked = o.optBoolean("revoked"),
        periodEnd = o.optString("periodEnd"),
        gbLimit = o.optInt("gbLimit", 1),
        bytesUsed = o.optLong("bytesUsed"),
    )

    /**
     * Parses a pass the user has joined, where the nested "owner" object is required.
     */
    private fun joined(o: JSONObject): Joined {
        // getJSONObject throws JSONException when "owner" is missing or not an object, so one bad
        // entry makes the whole list call throw instead of skipping that entry.
        val owner = o.getJSONObject("owner")
        return Joined(
            id = o.optString("id"), title = o.optString("title"),
            description = o.stringOrNull("description"),
            priceThb = o.optInt("priceThb", 99), open = o.optBoolean("open"),
            owner = Owner(owner.optString("id"), owner.optString("handle"),
                owner.stringOrNull("name"), owner.stringOrNull("avatarUrl")),
            periodEnd = o.optString("periodEnd"), active = o.optBoolean("active"),
            gbLimit = o.optInt("gbLimit", 1), bytesUsed = o.optLong("bytesUsed"),
        )
    }

    /** Parses one pass item. */
    fun item(o: JSONObject) = Item(
        kind = o.optString("kind"), id = o.optString("id"),
        title = o.optString("title"),
        artist = o.stringOrNull("artist"), album = o.stringOrNull("album"),
        year = if (o.isNull("year")) null else o.optInt("year"),
        durationMs = if (o.isNull("durationMs")) null else o.optLong("durationMs"),
        fileId = o.optString("fileId"), folder = o.stringOrNull("folder"),
        // Optional extras; null when the server leaves them out.
        catalogType = o.stringOrNull("catalogType"),
        seriesId = o.stringOrNull("seriesId"),
        addedAt = o.stringOrNull("addedAt"),
    )

    // Fallback price tiers, used when /api/passes/options sends none.
    val PRICE_TIERS = listOf(29, 49, 79, 99, 149, 199, 299, 499)
    /**
     * Bytes in one GB, 1024³ = 1,073,741,824, as a Long. Joined.overLimit multiplies gbLimit by it
     * in Long arithmetic, so 3 GB becomes 3,221,225,472 without overflowing Int.
     */
    const val GB = 1024L * 1024 * 1024

    // ── what's-included sources ── //

    /** A source as offered by /api/passes/options — id names the picked item (playlist id / folder name). */
    data class Named(val id: String, val name: String, val count: Int)

    /**
     * Reply of options. priceTiers is never empty here, because options substitutes PRICE_TIERS
     * when the server sends none.
     */
    data class Options(
        val playlists: List<Named>, val musicFolders: List<Named>, val movieFolders: List<Named>,
        val movies: Int, val priceTiers: List<Int>,
    )

    /** GET /api/passes/options — the account's creatable sources. */
    suspend fun options(context: Context): Options {
        val j = ApiClient.get(context, "/api/passes/options")
        /**
         * A missing "priceTiers" becomes an empty array, so the ifEmpty below returns PRICE_TIERS.
         * A present but empty array falls back the same way, and optInt reads any non-numeric
         * entry as 0.
         */
        val tiers = j.optJSONArray("priceTiers") ?: JSONArray()
        return Options(
            playlists = j.namedOptions("playlists", "id"),
            musicFolders = j.namedOptions("musicFolders", "name"),
            movieFolders = j.namedOptions("movieFolders", "name"),
            movies = j.optInt("movies"),
            priceTiers = List(tiers.length()) { tiers.optInt(it) }.ifEmpty { PRICE_TIERS },
        )
    }

    /**
     * idKey picks which field becomes Named.id: "id" for playlists and "name" for folders. A
     * folder's id and display name are therefore the same string.
     */
    private fun JSONObject.namedOptions(key: String, idKey: String) = objects(key).map { s ->
        // playlists are named by their title, the rest by their name.
        Named(s.optString(idKey), s.optString(if (key == "playlists") "title" else "name"), s.optInt("count"))
    }

    /**
     * Writes the same kind/target shape that pass() reads back from "sources".
     */
    private fun Source.toJson() = JSONObject().put("kind", kind).put("target", target)

    /**
     * The body shared by create/update. [sources] null leaves them out of the request; non-null
     * sends them as the pass's sources. A blank [description] is sent as null.
     */
    private fun body(title: String, description: String?, priceThb: Int, defaultMemberGb: Int,
                     sources: List<Source>?) = JSONObject()
        .put("title", title)
        .put("description", description?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("priceThb", priceThb)
        .put("defaultMemberGb", defaultMemberGb)
        .apply { sources?.let { put("sources", JSONArray(it.map { s -> s.toJson() })) } }

    /** GET /api/passes → mine (owner) + joined (member). */
    suspend fun list(context: Context): Pair<List<Pass>, List<Joined>> {
        val j = ApiClient.get(context, "/api/passes")
        // The pair holds owned passes first and joined passes second, so callers destructure in
        // that order.
        return j.objects("mine").map(::pass) to j.objects("joined").map(::joined)
    }

    /** GET /api/passes/{id}/items; [adult] adds ?adult=1 and sends the age-token headers. */
    suspend fun items(context: Context, passId: String, adult: Boolean = false): List<Item> {
        // In adult mode the query gains adult=1 and the request goes through ApiClient.call with
        // AdultApi headers. Both branches yield the JSON reply read below.
        val j = if (adult) {
            ApiClient.call(context, "GET", "/api/passes/$passId/items?adult=1", null,
                headers = AdultApi.headers(context)).json()
        } else ApiClient.get(context, "/api/passes/$passId/items")
        return j.objects("items").map(::item)
    }

    /**
     * GET /api/passes/pricing — the server's quote for [gb] and [price] on the given [channel]
     * (`web` by default).
     */
    suspend fun quote(context: Context, gb: Int, price: Int, channel: String = "web"): Quote {
        // The parameters are interpolated directly into the query string, and the channel defaults
        // to "web".
        val j = ApiClient.get(context, "/api/passes/pricing?gb=$gb&price=$price&channel=$channel")
        // The reply must carry a "quote" object, or getJSONObject throws. Inside it, a missing
        // available or funded reads as false and missing amounts read as 0.
        val q = j.getJSONObject("quote")
        return Quote(
            available = q.optBoolean("available"),
            minimumPriceThb = q.optInt("minimumPriceThb"),
            feeSatang = q.optLong("feeSatang"),
            creatorSatang = q.optLong("creatorSatang"),
            reserveSatang = q.optLong("reserveSatang"),
            funded = q.optBoolean("funded"),
        )
    }

    /**
     * The server's price breakdown. Amounts with the Satang suffix are Longs, the same as the Pass
     * revenue fields.
     */
    data class Quote(
        val available: Boolean,
        val minimumPriceThb: Int,
        val feeSatang: Long,
        val creatorSatang: Long,
        val reserveSatang: Long,
        val funded: Boolean,
    )

    /**
     * Both URLs use the same file view endpoint and differ only in v=thumb versus v=orig. fileId
     * goes into the path as given.
     */
    fun thumbUrl(fileId: String) = "https://files.example/api/files/$fileId/view?v=thumb"
    fun fileUrl(fileId: String) = "https://files.example/api/files/$fileId/view?v=orig"

    /** POST /api/passes — creates a pass with its [sources]. */
    suspend fun create(context: Context, title: String, description: String?, priceThb: Int,
                       defaultMemberGb: Int, sources: List<Source>): Pass {
        // acceptTerms: the user accepted the pass terms on this device.
        val body = body(title, description, priceThb, defaultMemberGb, sources)
            .put("acceptTerms", true)
        // The reply must contain "pass". The returned Pass is the server's copy, including
        // counters the request never sent.
        val j = ApiClient.post(context, "/api/passes", body)
        return pass(j.getJSONObject("pass"))
    }

    /** PATCH /api/passes/{id} — no sources = sources left out of the request. */
    suspend fun update(context: Context, passId: String, title: String, description: String?,
                       priceThb: Int, defaultMemberGb: Int, sources: List<Source>? = null): Pass {
        // With sources left null, the "sources" key is omitted from the body. Description is
        // always sent, and a blank one goes as JSON null, so every update overwrites it.
        val j = ApiClient.patch(context, "/api/passes/$passId",
            body(title, description, priceThb, defaultMemberGb, sources))
        return pass(j.getJSONObject("pass"))
    }

    /** PATCH /api/passes/{id} status open|closed. */
    suspend fun setOpen(context: Context, passId: String, open: Boolean): Pass {
        // The body carries only status, unlike update, which sends every field. The result is
        // parsed from the reply, so Pass.open reflects the server's answer.
        val j = ApiClient.patch(context, "/api/passes/$passId",
            JSONObject().put("status", if (open) "open" else "closed"))
        return pass(j.getJSONObject("pass"))
    }

    /** DELETE /api/passes/{id}. */
    suspend fun delete(context: Context, passId: String) {
        // The reply is not read and nothing is returned.
        ApiClient.delete(context, "/api/passes/$passId")
    }

    /** POST /api/passes/{id}/report — report objectionable content in the pass. */
    suspend fun report(context: Context, passId: String, reason: String) {
        // The reason is sent as given, and the reply is ignored.
        ApiClient.post(context, "/api/passes/$passId/report", JSONObject().put("reason", reason))
    }

    /** GET /api/passes/{id} — the pass's member roster. */
    suspend fun members(context: Context, passId: String): List<Member> {
        // Fetches the single-pass path but reads only its "members" array.
        val j = ApiClient.get(context, "/api/passes/$passId")
        return j.objects("members").map(::member)
    }

    /** POST /api/passes/{id}/members {handle, gbLimit?} — add a member by handle. */
    suspend fun addMember(context: Context, passId: String, handle: String, gbLimit: Int? = null): List<Member> {
        // When gbLimit is null the body carries only the handle.
        val body = JSONObject().put("handle", handle)
        gbLimit?.let { body.put("gbLimit", it) }
        // Returns the roster from the reply, so the caller can replace its list without calling
        // members again.
        val j = ApiClient.post(context, "/api/passes/$passId/members", body)
        return j.objects("members").map(::member)
    }

    /**
     * PATCH /api/passes/{id}/members/{handle} — tune ([gbLimit]), extend or revoke.
     */
    suspend fun updateMember(context: Context, passId: String, handle: String,
                             gbLimit: Int? = null, extend: Boolean = false,
                             revoke: Boolean = false): List<Member> {
        // Each change is optional and only the flags that are set are written, so with all
        // defaults the body is an empty object. extend and revoke can both be sent in one request,
        // because nothing here keeps them apart.
        val body = JSONObject()
        gbLimit?.let { body.put("gbLimit", it) }
        if (extend) body.put("extend", true)
        if (revoke) body.put("revoke", true)
        // The handle goes into the path as given.
        val j = ApiClient.patch(context, "/api/passes/$passId/members/$handle", body)
        return j.objects("members").map(::member)
    }

    /**
     * POST/DELETE /api/passes/{id}/items — grow/shrink the pinned set. kind=adult sends the
     * age-token headers.
     */
    suspend fun addItems(context: Context, passId: String, kind: String, targets: List<String>) {
        // Targets become a JSON string array, for example ["a","b"].
        val body = JSONObject().put("kind", kind).put("targets", JSONArray(targets))
        // The comparison is exact, so only the lowercase "adult" adds the headers.
        if (kind == "adult") {
            ApiClient.call(context, "POST", "/api/passes/$passId/items", body,
                headers = app.renvatia.net.AdultApi.headers(context))
        } else {
            ApiClient.post(context, "/api/passes/$passId/items", body)
        }
    }

    /**
     * Mirrors addItems: it sends the same kind/targets body on a DELETE, with the same adult
     * branching.
     */
    suspend fun removeItems(context: Context, passId: String, kind: String, targets: List<String>) {
        val body = JSONObject().put("kind", kind).put("targets", JSONArray(targets))
        if (kind == "adult") {
            ApiClient.call(context, "DELETE", "/api/passes/$passId/items", body,
                headers = app.renvatia.net.AdultApi.headers(context))
        } else {
            ApiClient.delete(context, "/api/passes/$passId/items", body)
        }
    }

    // ── models ── mirror /api/passes ──

    /** A pass item the member can stream. */
    data class Item(
        val kind: String,            // e.g. "song", "movie" or "adult"
        val id: String,
        val title: String,
        val artist: String?,
        val album: String?,
        val year: Int?,
        val durationMs: Long?,
        val fileId: String,
        val folder: String?,
        // optional extras; null when the server leaves them out
        val catalogType: String? = null,
        val seriesId: String? = null,
        val addedAt: String? = null,
    ) {
        /** Render bucket: the kind for songs and adult items, else movie, series or anime. */
        val category: String get() = when {
            // Songs and adult items keep their kind as the category. Other items take catalogType
            // when it is movie, series or anime; failing that, a non-null seriesId gives "series"
            // and anything else gives "movie". For example, catalogType "anime" gives "anime",
            // catalogType "tv" with seriesId "s1" gives "series", and neither field gives "movie".
            kind == "song" || kind == "adult" -> kind
            else -> catalogType?.takeIf { it in listOf("movie", "series", "anime") }
                ?: if (seriesId != null) "series" else "movie"
        }
    }

    /**
     * The owner of a joined pass; name and avatarUrl may be null.
     */
    data class Owner(val id: String, val handle: String, val name: String?, val avatarUrl: String?)

    /** One chosen source of a pass. */
    data class Source(val kind: String, val target: String)

    /**
     * One pass owned by the user, as returned by list, create, update and setOpen.
     */
    data class Pass(
        val id: String, val title: String, val description: String?,
        val priceThb: Int, val defaultMemberGb: Int,
        val status: String,          // "open" / "closed"
        val sources: List<Source>,
        val members: Int, val activeMembers: Int,
        val bytesUsed: Long,
        // Revenue in satang.
        val creatorDueSatang: Long = 0,
        val bandwidthReserveSatang: Long = 0,
    ) {
        /**
         * Only the exact string "open" counts as open, so "closed" or any unknown status reads as
         * closed.
         */
        val open get() = status == "open"
    }

    /**
     * One roster entry. gbLimit is in GB and bytesUsed is in bytes, the same split that
     * Joined.overLimit converts using GB.
     */
    data class Member(
        val id: String, val handle: String, val name: String?, val avatarUrl: String?,
        val active: Boolean, val revoked: Boolean, val periodEnd: String,
        val gbLimit: Int, val bytesUsed: Long,
    )

    /** A pass I belong to. */
    data class Joined(
        val id: String, val title: String, val description: String?, val priceThb: Int, val open: Boolean,
        val owner: Owner, val periodEnd: String, val active: Boolean,
        val gbLimit: Int, val bytesUsed: Long,
    ) {
        /** True once [bytesUsed] reaches the [gbLimit] cap. */
        val overLimit get() = bytesUsed >= gbLimit.toLong() * GB
    }
}

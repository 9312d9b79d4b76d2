/*
 * Wraps the marketplace HTTP endpoints in ApiClient calls and turns their JSON replies into plain
 * data classes. Reads fetch listings a page at a time, one listing, its offer and the seller's own
 * draft. Writes publish, unlist or report a listing. Seller writes send a revision that the caller
 * takes from an earlier read. Every listing is decoded by the private listing helper, and a
 * missing required key throws JSONException.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder

/*
 * Marketplace client: browsing listings, reading offers, and publishing,
 * unlisting and reporting listings.
 */
object MarketplaceApi {

    data class Listing(
        val id: String,
        val title: String,
        val description: String,
        val category: String,
        val priceThb: Int,
        val memberGb: Int,
        val songs: Int,
        val movies: Int,
        val revision: Int,
        val seller: String,              // seller's handle
    )

    // the seller's own listing as the server holds it
    data class Draft(
        val title: String,
        val description: String,
        val category: String,
        val status: String,
        val revision: Int,
        val note: String?,               // review note, if any
    )

    data class Offer(
        val owner: Boolean,
        val active: Boolean,
        val until: String?,
        val gb: Int,
        val used: Long,                  // bytes used
        val available: Boolean,          // billing available
    )

    /**
     * A null cursor means the server sent no nextCursor, or a blank one. Otherwise, pass it back
     * to list to get the next page.
     */
    data class Page(val items: List<Listing>, val cursor: String?)

    // -- reads --

    suspend fun draft(context: Context, handle: String): Draft? {
        val res = ApiClient.get(context, "/api/passes/$handle/listing")
        /**
         * A reply without a listing object gives null instead of throwing. A required field
         * missing inside that object still throws.
         */
        val l = res.optJSONObject("listing") ?: return null
        return Draft(
            title = l.getString("title"), description = l.getString("description"),
            category = l.getString("category"), status = l.getString("status"),
            revision = l.getInt("revision"), note = l.nullable("reviewNote"),
        )
    }

    suspend fun list(context: Context, query: String, category: String,
                     cursor: String?): Page {
        // The query and category are URL-encoded so that spaces or ampersands can't split the
        // query string. For example, "a&b" becomes "a%26b".
        val q = URLEncoder.encode(query, "UTF-8")
        val c = URLEncoder.encode(category, "UTF-8")
        // The cursor parameter is added only when a cursor is given. A cursor of "x y" becomes
        // "&cursor=x+y".
        val after = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        val res = ApiClient.get(context, "/api/marketplace?q=$q&category=$c$after")
        val arr = res.getJSONArray("items")
        // Items keep the server's order. One malformed item throws, and the whole page is lost.
        val out = buildList { for (i in 0 until arr.length()) add(listing(arr.getJSONObject(i))) }
        return Page(out, res.nullable("nextCursor"))
    }

    suspend fun detail(context: Context, id: String): Listing =
        listing(ApiClient.get(context, "/api/marketplace/$id").getJSONObject("listing"))

    suspend fun offer(context: Context, id: String): Offer {
        val res = ApiClient.get(context, "/api/marketplace/$id/offer")
        val o = res.getJSONObject("offer")
        // The member block is optional. Without it, the offer reads as inactive, with no end date,
        // 0 GB and 0 bytes used. The billing object, by contrast, is required.
        val m = o.optJSONObject("member")
        return Offer(
            owner = o.optBoolean("isOwner"),
            active = m?.optBoolean("active") ?: false,
            until = m?.nullable("periodEnd"),
            gb = m?.optInt("gbLimit") ?: 0,
            used = m?.optLong("bytesUsed") ?: 0L,
            available = res.getJSONObject("billing").optBoolean("available"),
        )
    }

    // -- seller --

    suspend fun publish(context: Context, handle: String, title: String,
                        description: String, category: String, revision: Int) {
        // Every call sends submit as true, together with the caller's revision.
        ApiClient.put(context, "/api/passes/$handle/listing", JSONObject()
            .put("title", title).put("description", description)
            .put("category", category).put("submit", true).put("revision", revision))
    }

    suspend fun unlist(context: Context, handle: String, revision: Int) {
        ApiClient.delete(context, "/api/passes/$handle/listing",
            JSONObject().put("revision", revision))
    }

    suspend fun report(context: Context, id: String, reason: String) {
        ApiClient.post(context, "/api/marketplace/$id/report", JSONObject().put("reason", reason))
    }

    // -- decode --

    private fun listing(o: JSONObject): Listing {
        // The nested seller object is required, but only its handle is kept. A missing description
        // reads as an empty string, not an error.
        val seller = o.getJSONObject("seller").getString("handle")
        return Listing(
            id = o.getString("id"), title = o.getString("title"),
            description = o.optString("description"),
            category = o.getString("category"),
            priceThb = o.getInt("priceThb"), memberGb = o.getInt("memberGb"),
            songs = o.getInt("songs"), movies = o.getInt("movies"),
            revision = o.getInt("revision"),
            seller = seller)
    }

    // an absent key, a JSON null and a blank value all read as null
    private fun JSONObject.nullable(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }
}

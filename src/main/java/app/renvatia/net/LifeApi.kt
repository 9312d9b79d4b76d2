/*
 * Wraps the journal post endpoints by turning JSON responses into immutable data classes and
 * sending Draft objects out as JSON bodies. Every network call is a suspend function that goes
 * through ApiClient with the caller's Context, so it must run inside a coroutine. Each response is
 * unwrapped from one envelope key, such as "post", "section", "article" or "review", before it is
 * mapped, and a missing key throws JSONException. A Post carries its sections, and each section
 * carries its articles. The yearly review builds its chapter Post by hand instead of calling
 * toPost.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Client for the Life journal endpoints under /api/life. */
object LifeApi {
    /**
     * A post as the server returns it. content and sections keep their defaults when a response
     * leaves them out.
     */
    data class Post(
        val id: String,
        val slug: String,
        val title: String,
        val titleEn: String?,
        val excerpt: String?,
        val coverUrl: String?,
        val coverFileId: String?,
        val status: String,
        val tripDate: String?,
        val locationName: String?,
        val tags: List<String>,
        val category: String,
        val age: Int?,
        val viewCount: Int,
        val publishedAt: String?,
        val updatedAt: String,
        val content: String? = null,
        val sections: List<Section> = emptyList(),
    )

    /**
     * Client-side input for create and update. status starts as "draft" unless the caller sets it.
     */
    data class Draft(
        val slug: String,
        val title: String,
        val excerpt: String? = null,
        val content: String? = null,
        val coverFileId: String? = null,
        val status: String = "draft",
        val category: String,
        val age: Int?,
        val tags: List<String> = emptyList(),
        val titleEn: String? = null,
        val tripDate: String? = null,
        val locationName: String? = null,
    ) {
        // Blank optional texts are sent as JSON null.
        fun json() = JSONObject().apply {
            put("slug", slug); put("title", title); put("status", status)
            // A null age is written as an explicit JSON null, so the "age" key is always present
            // and never left out.
            put("category", category); put("age", age ?: JSONObject.NULL)
            // content is checked only for null, so an empty or blank content string is sent as
            // that string, unlike excerpt.
            put("excerpt", excerpt?.takeIf { it.isNotBlank() } ?: JSONObject.NULL); put("content", content ?: JSONObject.NULL)
            put("coverFileId", coverFileId ?: JSONObject.NULL)
            put("titleEn", titleEn?.takeIf { it.isNotBlank() } ?: JSONObject.NULL); put("tripDate", tripDate?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            put("locationName", locationName?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            // Always sent, even when empty; an empty list becomes [].
            put("tags", JSONArray(tags))
        }
    }

    /**
     * Fills in defaults for missing keys: an empty string for id, slug, title and updatedAt,
     * "draft" for status, "journal" for category and 0 for viewCount. A missing or null "tags"
     * gives an empty list, and age is null when the key is missing or JSON null.
     */
    private fun toPost(o: JSONObject) = Post(
        id = o.optString("id"), slug = o.optString("slug"), title = o.optString("title"),
        titleEn = o.stringOrNull("titleEn"), excerpt = o.stringOrNull("excerpt"),
        coverUrl = o.stringOrNull("coverUrl"), coverFileId = o.stringOrNull("coverFileId"),
        status = o.optString("status", "draft"), tripDate = o.stringOrNull("tripDate"),
        locationName = o.stringOrNull("locationName"),
        tags = (0 until (o.optJSONArray("tags") ?: JSONArray()).length()).map { (o.optJSONArray("tags") ?: JSONArray()).optString(it) },
        category = o.optString("category", "journal"),
        age = if (o.isNull("age")) null else o.optInt("age"),
        viewCount = o.optInt("viewCount"),
        publishedAt = o.stringOrNull("publishedAt"),
        updatedAt = o.optString("updatedAt"),
        content = o.stringOrNull("content"),
        sections = o.objects("sections").map { toSection(it) },
    )

    suspend fun posts(ctx: Context): List<Post> =
        ApiClient.get(ctx, "/api/life/posts").objects("posts").map(::toPost)

    suspend fun post(ctx: Context, id: String): Post =
        toPost(ApiClient.get(ctx, "/api/life/posts/$id").getJSONObject("post"))

    /**
     * The server's copy of the post is returned, so fields it fills in, such as id and updatedAt,
     * come from that response.
     */
    suspend fun create(ctx: Context, d: Draft): Post =
        toPost(ApiClient.post(ctx, "/api/life/posts", d.json()).getJSONObject("post"))

    suspend fun update(ctx: Context, id: String, d: Draft): Post =
        toPost(ApiClient.put(ctx, "/api/life/posts/$id", d.json()).getJSONObject("post"))

    suspend fun delete(ctx: Context, id: String) {
        ApiClient.delete(ctx, "/api/life/posts/$id")
    }

    data class Article(val id: String, val title: String?, val content: String?)
    data class Section(val id: String, val title: String, val icon: String?, val articles: List<Article>)

    private fun toArticle(o: JSONObject) = Article(
        id = o.optString("id"), title = o.stringOrNull("title"), content = o.stringOrNull("content"),
    )

    private fun toSection(o: JSONObject) = Section(
        id = o.optString("id"), title = o.optString("title"), icon = o.stringOrNull("icon"),
        articles = o.objects("articles").map(::toArticle),
    )

    /**
     * Articles in the new section are read from the response, and an empty list results when it
     * has none.
     */
    suspend fun addSection(ctx: Context, postId: String, title: String): Section =
        toSection(
            ApiClient.post(ctx, "/api/life/posts/sections", JSONObject().put("postId", postId).put("title", title))
                .getJSONObject("section"),
        )

    suspend fun deleteSection(ctx: Context, id: String) { ApiClient.delete(ctx, "/api/life/posts/sections/$id") }

    /** add (articleId null) or edit (articleId set) a card in a section. */
    suspend fun saveArticle(ctx: Context, sectionId: String, title: String?, content: String?, articleId: String? = null): Article {
        // A null title or content is sent as an explicit JSON null rather than being left out.
        val body = JSONObject().put("sectionId", sectionId).put("title", title ?: JSONObject.NULL).put("content", content ?: JSONObject.NULL)
        // A set articleId picks PUT on that article's path; otherwise POST creates the article
        // under sectionId.
        val o: JSONObject = if (articleId != null) ApiClient.put(ctx, "/api/life/posts/articles/$articleId", body)
                            else ApiClient.post(ctx, "/api/life/posts/articles", body)
        return toArticle(o.getJSONObject("article"))
    }

    suspend fun deleteArticle(ctx: Context, id: String) { ApiClient.delete(ctx, "/api/life/posts/articles/$id") }

    /** Grants the given handle (leading "@" optional) access to this life post. */
    suspend fun shareTo(ctx: Context, targetId: String, handle: String) {
        // Only surrounding whitespace and one leading "@" are removed, so "  @@ana " is sent as
        // "@ana".
        ApiClient.post(ctx, "/api/shares/grants", org.json.JSONObject()
            .put("targetType", "life").put("targetId", targetId).put("handle", handle.trim().removePrefix("@")))
    }

    /** Asks the server to set this post's cover; the post comes back with it. */
    suspend fun autoCover(ctx: Context, postId: String): Post =
        toPost(ApiClient.post(ctx, "/api/life/posts/$postId/cover").getJSONObject("post"))

    /**
     * Category keys in a fixed order; the "chronicle" and "journal" entries have special cases in
     * slugFor.
     */
    val CATEGORIES = listOf("chronicle", "health", "money", "love", "travel", "work", "learning", "hobby", "journal")

    /** Default slug built from category and age. */
    fun slugFor(category: String, age: Int?): String = when {
        // Examples: chronicle with age 30 gives "age-30", and chronicle with no age gives "".
        category == "chronicle" -> if (age != null) "age-$age" else ""
        // Any other category with an age gives a slug like "age-25-travel", and "journal" with age
        // 40 gives "age-40-journal" because this branch is checked first.
        age != null -> "age-$age-$category"
        // journal without an age gives "", and any other category without an age is its own slug,
        // such as "health".
        category == "journal" -> ""
        else -> category
    }

    /**
     * One shelf entry per category in the yearly review. Every field except category may be null.
     */
    data class Shelf(val category: String, val id: String?, val slug: String?, val title: String?, val excerpt: String?, val status: String?)

    /**
     * longestDay pairs a day string with its km, and is null when the response has no "longestDay"
     * object.
     */
    data class Gps(val km: Double, val days: Int, val movingHours: Double, val longestDay: Pair<String, Double>?)
    /**
     * Each top entry is a (name, icon, total) triple, and each months entry is a (month, total)
     * pair.
     */
    data class Money(val total: Double, val count: Int, val top: List<Triple<String, String, Double>>, val months: List<Pair<String, Double>>)
    data class Checklist(val days: Int, val ticks: Int, val perfect: Int, val streak: Int)
    data class Kept(val notes: Int, val billsPaid: Int, val billsCount: Int, val trades: Int, val bought: Int, val sold: Int, val plansDone: Int, val plansDue: Int)
    data class Year(
        val age: Int, val currentAge: Int, val from: String, val to: String,
        val photos: Int, val clips: Int, val places: Int, val strip: List<Pair<String, String>>,
        val days: List<YearDay>, val months: List<Month>,
        val shelves: List<Shelf>,
        val gps: Gps?, val money: Money?, val checklist: Checklist?, val kept: Kept?,
        val chapter: Post?,
    )
    data class YearDay(val day: String, val photos: Int, val km: Double?, val ticks: Int, val note: Boolean)
    /**
     * km and spent use optYearNum, and ticks and notes use optYearInt, so a missing or null value
     * stays null instead of becoming zero.
     */
    data class Month(val month: String, val photos: Int, val clips: Int, val km: Double?, val spent: Double?, val ticks: Int?, val notes: Int?)

    /** Number for the key, or null when it is missing, null or not a number. */
    private fun optYearNum(o: JSONObject, key: String): Double? =
        if (o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() }

    /**
     * Unlike optYearNum, a value that is present but not a number gives 0, not null.
     */
    private fun optYearInt(o: JSONObject, key: String): Int? =
        if (o.isNull(key)) null else o.optInt(key)

    suspend fun year(ctx: Context, age: Int): Year {
        // The age is put into the query string as-is.
        val o = ApiClient.get(ctx, "/api/life/year?age=$age")
        // The review body sits under "review", while currentAge and the chapter "year" object are
        // read from the top level of the response.
        val r = o.getJSONObject("review")
        // Missing ints in the review default to 0. The doubles inside gps and money use optDouble,
        // so a missing value gives NaN, not null.
        return Year(
            age = r.optInt("age"), currentAge = o.optInt("currentAge"),
            from = r.optString("from"), to = r.optString("to"),
            photos = r.optInt("photos"), clips = r.optInt("clips"), places = r.optInt("places"),
            strip = r.objects("strip").map { it.optString("thumbUrl") to it.optString("takenAt") },
            days = r.objects("days").map { YearDay(it.optString("day"), it.optInt("photos"), optYearNum(it, "km"), it.optInt("ticks"), it.optBoolean("note")) },
            months = r.objects("months").map { Month(it.optString("month"), it.optInt("photos"), it.optInt("clips"), optYearNum(it, "km"), optYearNum(it, "spent"), optYearInt(it, "ticks"), optYearInt(it, "notes")) },
            shelves = r.objects("shelves").map { Shelf(it.optString("category"), it.stringOrNull("id"), it.stringOrNull("slug"), it.stringOrNull("title"), it.stringOrNull("excerpt"), it.stringOrNull("status")) },
            gps = r.optJSONObject("gps")?.let { g ->
                Gps(g.optDouble("km"), g.optInt("days"), g.optDouble("movingHours"),
                    g.optJSONObject("longestDay")?.let { it.optString("day") to it.optDouble("km") })
            },
            money = r.optJSONObject("money")?.let { m ->
                Money(m.optDouble("total"), m.optInt("count"),
                    m.objects("top").map { Triple(it.optString("name"), it.optString("icon"), it.optDouble("total")) },
                    m.objects("months").map { it.optString("month") to it.optDouble("total") })
            },
            checklist = r.optJSONObject("checklist")?.let {
                // The whole checklist is null when the review has no "checklist" object, but
                // missing fields inside it read as 0.
                Checklist(it.optInt("days"), it.optInt("ticks"), it.optInt("perfect"), it.optInt("streak"))
            },
            kept = r.optJSONObject("kept")?.let {
                // Bills and plans come in done/total pairs, such as billsPaid out of billsCount
                // and plansDone out of plansDue.
                Kept(it.optInt("notes"), it.optInt("billsPaid"), it.optInt("billsCount"),
                    it.optInt("trades"), it.optInt("bought"), it.optInt("sold"),
                    it.optInt("plansDone"), it.optInt("plansDue"))
            },
            chapter = o.optJSONObject("year")?.let { y ->
                Post(id = y.optString("id"), slug = y.optString("slug"), title = y.optString("title"),
                    titleEn = null, excerpt = null, coverUrl = y.stringOrNull("coverUrl"), coverFileId = null,
                    status = y.optString("status", "draft"), tripDate = null, locationName = null,
                    tags = emptyList(), category = "chronicle", age = age, viewCount = 0,
                    publishedAt = null, updatedAt = "", content = y.stringOrNull("content"),
                    sections = y.objects("sections").map(::toSection))
            },
        )
    }
}

/*
 * The pen notebooks' endpoints (/api/pen/...): each account's notebooks and their pages. A page
 * holds its strokes as the app's own bytes (base64), the stroke count, a thumbnail and a revision
 * that each save raises; a save based on an older revision is refused with 409 page_changed, so the
 * app merges with the newer copy and saves again. Pages are ordered by position; a page added after
 * another goes halfway to the next one. A notebook's firstPage and page count come from its pages,
 * and every write to a page or notebook moves the notebook's updatedAt.
 */
package app.renvatia.stub

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class PenStub(api: StubApi) : StubArea(api) {
  private val papers = setOf("blank", "lined", "grid", "dots", "plain", "graph")

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    if (!c.path.startsWith("/api/pen/")) return null
    val uid = me.getString("userId")
    val books = store.coll(uid, "pen_notebooks")
    val pages = store.coll(uid, "pen_pages")
    val seg = c.path.removePrefix("/api/pen/").split('/')
    val at = "${c.method} ${seg[0]}/${seg.size}" + (seg.getOrNull(2)?.let { "/$it" } ?: "")
    return when (at) {
      "GET notebooks/1" -> ok(JSONObject().put("notebooks",
        JSONArray(items(books).sortedByDescending { it.getString("updatedAt") }.map { notebook(it, pages) })))
      "POST notebooks/1" -> create(c.json, books, pages)
      "GET notebooks/2" -> book(books, seg[1]).let { b ->
        ok(JSONObject().put("notebook", notebook(b, pages)).put("pages", JSONArray(pagesOf(pages, seg[1]).map(::info))))
      }
      "PATCH notebooks/2" -> update(c.json, book(books, seg[1]), pages)
      "DELETE notebooks/2" -> {
        book(books, seg[1])
        remove(books) { it.getString("id") == seg[1] }
        remove(pages) { it.getString("notebookId") == seg[1] }
        ok(JSONObject().put("deleted", true))
      }
      "POST notebooks/3/pages" -> addPage(c.json, book(books, seg[1]), pages)
      "GET pages/2" -> page(pages, seg[1]).let { p ->
        ok(JSONObject().put("page", info(p).put("notebookId", p.getString("notebookId")).put("data", p.opt("data") ?: JSONObject.NULL)))
      }
      "PUT pages/2" -> save(c.json, page(pages, seg[1]), books)
      "DELETE pages/2" -> {
        val p = page(pages, seg[1])
        remove(pages) { it.getString("id") == seg[1] }
        touch(books, p.getString("notebookId"))
        ok(JSONObject().put("deleted", true))
      }
      "GET pages/3/thumb" -> page(pages, seg[1]).optString("_thumb").takeIf { it.isNotEmpty() }
        ?.let { StubAnswer(200, JSONObject(), Base64.getDecoder().decode(it), "image/webp") }
        ?: refuse(404, "not_found", "This page has no thumbnail yet")
      else -> null
    }
  }

  private fun create(b: JSONObject, books: JSONArray, pages: JSONArray): StubAnswer {
    val now = store.now()
    val book = JSONObject().put("id", store.newId("nb")).put("title", title(b.optString("title")))
      .put("cover", b.optString("cover").ifBlank { "sage" }).put("paper", paper(b.optString("paper", "lined")))
      .put("createdAt", now).put("updatedAt", now)
    books.put(book)
    // A new notebook opens on its first, empty page.
    pages.put(newPage(book.getString("id"), 1.0))
    return ok(JSONObject().put("notebook", notebook(book, pages)))
  }

  private fun update(b: JSONObject, book: JSONObject, pages: JSONArray): StubAnswer {
    if (b.has("title")) book.put("title", title(b.optString("title")))
    if (b.has("cover")) book.put("cover", b.optString("cover").ifBlank { refuse(400, "invalid_cover", "Pick a cover") })
    if (b.has("paper")) book.put("paper", paper(b.optString("paper")))
    book.put("updatedAt", store.now())
    return ok(JSONObject().put("notebook", notebook(book, pages)))
  }

  private fun addPage(b: JSONObject, book: JSONObject, pages: JSONArray): StubAnswer {
    val mine = pagesOf(pages, book.getString("id"))
    val after = if (b.isNull("after")) null else b.getString("after")
    val position = if (after == null) (mine.lastOrNull()?.getDouble("position") ?: 0.0) + 1 else {
      val p = mine.firstOrNull { it.getString("id") == after }?.getDouble("position")
        ?: refuse(404, "not_found", "No such page in this notebook")
      mine.map { it.getDouble("position") }.filter { it > p }.minOrNull()?.let { (p + it) / 2 } ?: (p + 1)
    }
    val page = newPage(book.getString("id"), position)
    pages.put(page)
    book.put("updatedAt", store.now())
    return ok(JSONObject().put("page", info(page)))
  }

  private fun save(b: JSONObject, page: JSONObject, books: JSONArray): StubAnswer {
    if (b.getInt("base") != page.getInt("revision"))
      refuse(409, "page_changed", "This page was changed on another device")
    val data = b.getString("data")
    val thumb = if (b.isNull("thumb")) null else b.getString("thumb")
    try {
      Base64.getDecoder().decode(data); thumb?.let(Base64.getDecoder()::decode)
    } catch (e: IllegalArgumentException) {
      refuse(400, "bad_request", "data and thumb must be base64")
    }
    page.put("data", data).put("strokes", b.getInt("strokes")).put("revision", page.getInt("revision") + 1)
      .put("updatedAt", store.now())
    thumb?.let { page.put("_thumb", it) }
    if (b.has("paper")) page.put("paper", paper(b.optString("paper")))
    touch(books, page.getString("notebookId"))
    return ok(JSONObject().put("page", info(page)))
  }

  private fun newPage(book: String, position: Double) = JSONObject().put("id", store.newId("pg"))
    .put("notebookId", book).put("position", position).put("strokes", 0).put("revision", 0).put("updatedAt", store.now())

  private fun title(t: String) = t.trim().ifEmpty { refuse(400, "invalid_title", "Give the notebook a title") }

  private fun paper(p: String) = p.takeIf { it in papers } ?: refuse(400, "invalid_paper", "Unknown paper: $p")

  private fun book(books: JSONArray, id: String) =
    items(books).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such notebook")

  private fun page(pages: JSONArray, id: String) =
    items(pages).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such page")

  private fun pagesOf(pages: JSONArray, book: String) =
    items(pages).filter { it.getString("notebookId") == book }.sortedBy { it.getDouble("position") }

  private fun touch(books: JSONArray, id: String) {
    items(books).firstOrNull { it.getString("id") == id }?.put("updatedAt", store.now())
  }

  private fun remove(a: JSONArray, which: (JSONObject) -> Boolean) {
    for (i in a.length() - 1 downTo 0) if (which(a.getJSONObject(i))) a.remove(i)
  }

  private fun notebook(b: JSONObject, pages: JSONArray): JSONObject {
    val mine = pagesOf(pages, b.getString("id"))
    return JSONObject().put("id", b.getString("id")).put("title", b.getString("title")).put("cover", b.getString("cover"))
      .put("paper", b.getString("paper")).put("pages", mine.size)
      .put("firstPage", mine.firstOrNull()?.getString("id") ?: JSONObject.NULL).put("updatedAt", b.getString("updatedAt"))
  }

  private fun info(p: JSONObject) = JSONObject().put("id", p.getString("id")).put("position", p.getDouble("position"))
    .put("paper", p.opt("paper") ?: JSONObject.NULL).put("strokes", p.getInt("strokes")).put("revision", p.getInt("revision"))
    .put("thumb", p.has("_thumb")).put("updatedAt", p.getString("updatedAt"))
}

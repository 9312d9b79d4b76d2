/*
 * One area's endpoints in the stub server (a file of its own, e.g. HomeStub.kt), listed in StubApi's
 * `areas`. StubApi asks each area in turn: [authed] for web.example /api/... and api.service.example
 * /v1/... with the caller's account (its bearer token already checked), [open] for any other host or
 * path. An area answers null for what it does not serve. State lives in [store] (StubStore.coll).
 */
package app.renvatia.stub

import org.json.JSONArray
import org.json.JSONObject

abstract class StubArea(val api: StubApi) {
  val store: StubStore get() = api.store

  /** An answer for a signed-in call ([me] is the caller's account), or null. */
  open fun authed(c: StubCall, me: JSONObject): StubAnswer? = null

  /** An answer for a call to another host or a public path, or null. */
  open fun open(c: StubCall): StubAnswer? = null

  /** What an offer of [owner]'s item [id] of [type] carries to its recipient besides the given
   *  fields (a title, a picture to open), or null for items this area does not keep. */
  open fun offered(owner: JSONObject, type: String, id: String): JSONObject? = null

  protected fun ok(body: JSONObject = JSONObject()) = StubAnswer(200, body)

  protected fun refuse(status: Int, error: String, message: String): Nothing = throw Refusal(status, error, message)

  protected fun items(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

  /** A copy without the server's own fields (names starting with "_"). */
  protected fun shown(o: JSONObject): JSONObject =
    JSONObject(o.toString()).apply { keys().asSequence().toList().filter { it.startsWith("_") }.forEach { remove(it) } }

  protected fun shown(list: List<JSONObject>) = JSONArray(list.map { shown(it) })
}

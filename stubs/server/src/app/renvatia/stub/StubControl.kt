/*
 * What a test may do to the stub server beyond the app's own calls: make an account, set its plan
 * (only tests may make an account paid), give it an API key, change how long access tokens live, end
 * an account's access tokens now, and forget everything. It talks to the server over HTTPS through the same proxy
 * properties the app uses (the control host stub.example), so it works from inside Robolectric's
 * sandbox and with the external server alike.
 */
package app.renvatia.stub

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object StubControl {
  private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

  /** Signs up an account as the app would (POST /v1/auth/signup); returns its recovery words. */
  fun createAccount(handle: String, email: String, password: String, displayName: String = handle,
                    birthDate: String = "1990-01-01"): List<String> {
    val reply = post("https://api.service.example/v1/auth/signup", JSONObject().put("handle", handle)
      .put("email", email).put("password", password).put("displayName", displayName).put("birthDate", birthDate))
    val words = reply.getJSONArray("words")
    return (0 until words.length()).map { words.getString(it) }
  }

  /** Sets the plan of the account with this handle or email: "pro" (paid) or "free" (unpaid). */
  fun setPlan(login: String, plan: String, expiresAt: String? = null) {
    post("https://stub.example/plan", JSONObject().put("login", login).put("plan", plan).putOpt("expiresAt", expiresAt))
  }

  /** Access tokens issued from now on live [seconds] (and say so in expiresIn); 900 is the default. */
  fun setTokenTtl(seconds: Long) { post("https://stub.example/tokens", JSONObject().put("ttl", seconds)) }

  /** Ends the account's access tokens now: its next call gets 401, and the app must refresh. */
  fun expireAccess(login: String) { post("https://stub.example/tokens", JSONObject().put("expire", login)) }

  /** Gives the account an API key named [name], as one made on the web would be. */
  fun createKey(login: String, name: String) { post("https://stub.example/keys", JSONObject().put("login", login).put("name", name)) }

  /** Adds [item] to the collection [coll] of the account with this handle or email, as the feature
   *  that keeps it would have (stories, expenses, GPS points...). */
  fun seed(login: String, coll: String, item: JSONObject) {
    post("https://stub.example/seed", JSONObject().put("login", login).put("coll", coll).put("item", item))
  }

  /** Forgets every account, token and collection. */
  fun reset() { post("https://stub.example/reset", JSONObject()) }

  private fun post(url: String, body: JSONObject): JSONObject {
    val req = Request.Builder().url(url)
      .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    client.newCall(req).execute().use {
      val text = it.body?.string().orEmpty()
      check(it.isSuccessful) { "stub control $url: ${it.code} $text" }
      return JSONObject(text)
    }
  }
}

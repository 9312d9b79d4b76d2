/*
 * The stub server's state: accounts, sessions and their tokens, Google sign-up tickets, the mail it
 * "sent", and each account's JSON collections (devices, grants). It is one JSON tree kept in memory
 * and, when a file is given (stub.state, or the external server's third argument), written back to
 * that file after every change. Callers hold the store's lock (StubApi does).
 */
package app.renvatia.stub

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StubStore(private val file: File?) {
  var root: JSONObject = file?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: fresh()
    private set

  /** Lifetime of new access tokens, in seconds; it is also the `expiresIn` of the token reply. */
  var tokenTtl: Long = (System.getProperty("stub.token.ttl") ?: "900").toLong()

  val random = SecureRandom()

  private fun fresh() = JSONObject().put("seq", 0).put("accounts", JSONObject()).put("tokens", JSONObject())
    .put("tickets", JSONObject()).put("data", JSONObject()).put("mail", JSONArray())

  fun reset() { root = fresh(); save() }

  fun save() {
    val f = file ?: return
    val tmp = File(f.path + ".tmp")
    tmp.writeText(root.toString(1))
    tmp.renameTo(f)
  }

  fun now(): String = Instant.now().toString()

  /** Ids are a prefix and a number counted over the whole store: u1, d2, s3… */
  fun newId(prefix: String): String {
    val n = root.getLong("seq") + 1
    root.put("seq", n)
    return "$prefix$n"
  }

  fun secret(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

  fun hash(salt: String, text: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$text".toByteArray())
      .joinToString("") { "%02x".format(it) }

  // ── Accounts ─────────────────────────────────────────────────────────

  val accounts: JSONObject get() = root.getJSONObject("accounts")

  fun account(userId: String?): JSONObject? = userId?.let { accounts.optJSONObject(it) }

  /** An account by handle or email, letter case ignored. */
  fun findAccount(login: String): JSONObject? {
    val key = login.trim().lowercase()
    return accounts.keys().asSequence().map { accounts.getJSONObject(it) }
      .firstOrNull { it.optString("handle") == key || it.optString("email").lowercase() == key }
  }

  fun handleTaken(handle: String) = findAccount(handle)?.optString("handle") == handle.lowercase()
  fun emailTaken(email: String) = findAccount(email)?.optString("email")?.lowercase() == email.trim().lowercase()

  fun setPassword(acc: JSONObject, password: String) {
    val salt = secret(12)
    acc.put("_passSalt", salt).put("_passHash", hash(salt, password))
  }

  fun passwordMatches(acc: JSONObject, password: String): Boolean =
    acc.has("_passHash") && hash(acc.getString("_passSalt"), password) == acc.getString("_passHash")

  /** One of the account's JSON collections, made empty on first use. */
  fun coll(userId: String, name: String): JSONArray {
    val data = root.getJSONObject("data")
    val mine = data.optJSONObject(userId) ?: JSONObject().also { data.put(userId, it) }
    return mine.optJSONArray(name) ?: JSONArray().also { mine.put(name, it) }
  }

  fun mail(kind: String, to: String, extra: JSONObject = JSONObject()) {
    root.getJSONArray("mail").put(extra.put("kind", kind).put("to", to).put("at", now()))
  }

  // ── Sessions and tokens ──────────────────────────────────────────────

  private val tokens: JSONObject get() = root.getJSONObject("tokens")

  /** A new access token and refresh token for [session] (a new session when null). */
  fun issue(userId: String, session: String? = null): Pair<String, String> {
    val now = System.currentTimeMillis()
    // expired access tokens are dropped here, so the table does not grow without end
    tokens.keys().asSequence().toList().forEach { k ->
      val t = tokens.getJSONObject(k)
      if (t.getString("kind") == "access" && t.getLong("exp") <= now) tokens.remove(k)
    }
    val s = session ?: newId("s")
    val access = secret()
    val refresh = secret()
    tokens.put(access, JSONObject().put("kind", "access").put("user", userId).put("session", s)
      .put("exp", now + tokenTtl * 1000))
    tokens.put(refresh, JSONObject().put("kind", "refresh").put("user", userId).put("session", s))
    return access to refresh
  }

  /** The account and session an unexpired access token belongs to, or null. */
  fun accessOwner(token: String): JSONObject? =
    tokens.optJSONObject(token)?.takeIf { it.getString("kind") == "access" && it.getLong("exp") > System.currentTimeMillis() }

  /** Spends a refresh token: the session gets a new pair; the old refresh token stops working. */
  fun rotate(refresh: String): Pair<String, Pair<String, String>>? {
    val t = tokens.optJSONObject(refresh)?.takeIf { it.getString("kind") == "refresh" } ?: return null
    tokens.remove(refresh)
    val user = t.getString("user")
    if (account(user) == null) return null
    return user to issue(user, t.getString("session"))
  }

  fun revokeSession(session: String) {
    tokens.keys().asSequence().toList().forEach { k ->
      if (tokens.getJSONObject(k).getString("session") == session) tokens.remove(k)
    }
  }

  /** What is known of each session (device, app, last call), by session id. */
  val sessions: JSONObject get() = root.optJSONObject("sessions") ?: JSONObject().also { root.put("sessions", it) }

  /** Notes a call of [session]: the device and app it names, and when. */
  fun seen(session: String, userId: String, c: StubCall) {
    val s = sessions.optJSONObject(session) ?: JSONObject().put("id", session).put("user", userId).also { sessions.put(session, it) }
    s.put("platform", c.header("x-platform") ?: "web").put("deviceName", c.header("x-device-name") ?: JSONObject.NULL)
      .put("appVersion", c.header("x-app-version") ?: JSONObject.NULL).put("lastSeenAt", now())
  }

  /** The account's sessions that still hold a token. */
  fun sessionsOf(userId: String): List<JSONObject> {
    val live = tokens.keys().asSequence().map { tokens.getJSONObject(it) }.filter { it.getString("user") == userId }
      .map { it.getString("session") }.toSet()
    return live.map { sessions.optJSONObject(it) ?: JSONObject().put("id", it).put("user", userId) }
  }

  /** Ends every access token of the account now; its refresh tokens still work. */
  fun expireAccess(userId: String) {
    tokens.keys().asSequence().toList().forEach { k ->
      val t = tokens.getJSONObject(k)
      if (t.getString("kind") == "access" && t.getString("user") == userId) tokens.remove(k)
    }
  }
}

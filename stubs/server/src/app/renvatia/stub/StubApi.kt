/*
 * The stub server's endpoints: what the app's own server would answer, computed from StubStore.
 * Hosts: api.service.example (/v1/auth/..., /v1/devices), service.example (Google sign-in),
 * web.example (/api/...), and stub.example, the control host that only tests call (StubControl).
 * A bearer token is required on web.example /api/... and api.service.example /v1/... except the public
 * paths below; without a valid one the answer is 401 {error:"unauthorized"}. Every error is
 * {error, message}. An endpoint not written yet answers 404 {error:"not_found"}.
 */
package app.renvatia.stub

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One request as the server saw it: [path] without the query, [query] decoded, [raw] the body's bytes. */
class StubCall(
  val method: String, val host: String, val path: String, val query: Map<String, String>,
  val raw: ByteArray, private val headers: (String) -> String?,
) {
  val body: String by lazy { raw.decodeToString() }
  fun header(name: String) = headers(name)
  val json: JSONObject by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }

  /** The bytes of the multipart/form-data part named [name], or null. */
  fun part(name: String): ByteArray? {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
    val text = String(raw, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstOrNull { it.contains("name=\"$name\"") }
      ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
  }
}

/** A JSON answer, or [bytes] of the content [type] (a file, an image) when they are given; [headers] go along;
 *  [socket] takes the request's WebSocket upgrade. */
class StubAnswer(
  val status: Int, val body: JSONObject, val bytes: ByteArray? = null, val type: String? = null,
  val headers: Map<String, String> = emptyMap(), val socket: okhttp3.WebSocketListener? = null,
)

/** An error answer: [status] with {error, message}. */
class Refusal(val status: Int, val error: String, message: String) : Exception(message)

class StubApi(val store: StubStore) {

  /** Each area's endpoints (a file of its own beside this one), asked in turn after the ones here. */
  private val areas: List<StubArea> = listOf(
    SettingsStub(this),
    VaultStub(this),
    FilesStub(this),
    SpaceStub(this),
    CalendarStub(this),
    ThingsStub(this),
    StoriesStub(this),
    ChatStub(this),
    GpsStub(this),
    PenStub(this),
    HomeStub(this),
    NavStub(this),
    TripStub(this),
    MusicStub(this),
    CycleStub(this),
    GymStub(this),
    VideoStub(this),
    TorrentStub(this),
  )

  fun handle(c: StubCall): StubAnswer = synchronized(store) {
    try {
      val answer = route(c)
      if (c.method != "GET") store.save()
      answer
    } catch (r: Refusal) {
      StubAnswer(r.status, JSONObject().put("error", r.error).put("message", r.message))
    } catch (e: JSONException) {
      StubAnswer(400, JSONObject().put("error", "bad_request").put("message", e.message))
    }
  }

  private fun route(c: StubCall): StubAnswer {
    val at = "${c.method} ${c.host}${c.path}"
    return when (at) {
      "POST api.service.example/v1/auth/login" -> login(c)
      "POST api.service.example/v1/auth/refresh" -> refresh(c)
      "POST api.service.example/v1/auth/signup" -> signUp(c)
      "POST service.example/api/auth/mobile/google" -> google(c)
      "POST service.example/api/auth/mobile/google/complete" -> googleComplete(c)
      "GET web.example/api/auth/handle" -> ok(JSONObject().put("available", handleFree(c.query["handle"].orEmpty())))
      "POST web.example/api/auth/forgot" -> forgot(c)
      else -> when (c.host) {
        "stub.example" -> control(c)
        "web.example", "api.service.example" ->
          if (c.path.startsWith("/api/") || c.path.startsWith("/v1/")) authed(c, user(c))
          else areas.firstNotNullOfOrNull { it.open(c) } ?: notFound(c)
        else -> areas.firstNotNullOfOrNull { it.open(c) } ?: notFound(c)
      }
    }
  }

  private fun authed(c: StubCall, me: JSONObject): StubAnswer {
    val uid = me.getString("userId")
    val device = Regex("/v1/devices/([^/]+)").matchEntire(c.path)?.groupValues?.get(1)
    return when {
      c.path == "/v1/auth/logout" && c.method == "POST" -> {
        store.revokeSession(me.getString("_session")); ok(JSONObject())
      }
      c.path == "/v1/devices" && c.method == "GET" -> ok(JSONObject().put("devices", shown(store.coll(uid, "devices"))))
      c.path == "/v1/devices" && c.method == "POST" -> registerDevice(c, uid)
      device != null && c.method == "PATCH" -> updateDevice(c, uid, device)
      device != null && c.method == "DELETE" -> {
        val devices = store.coll(uid, "devices")
        val i = items(devices).indexOfFirst { it.getString("id") == device }
        if (i < 0) throw Refusal(404, "not_found", "No such device")
        devices.remove(i)
        ok(JSONObject())
      }
      c.path == "/api/auth/me" && c.method == "GET" -> ok(JSONObject().put("user", JSONObject()
        .put("userId", uid).put("handle", me.getString("handle")).put("email", me.getString("email"))
        .put("displayName", me.getString("displayName")).put("emailVerified", me.getBoolean("emailVerified"))
        .put("avatarFile", me.opt("avatarFile") ?: JSONObject.NULL)))
      c.path == "/api/auth/resend-verification" && c.method == "POST" -> {
        if (!me.getBoolean("emailVerified")) store.mail("verify_email", me.getString("email"), JSONObject().put("token", store.secret(16)))
        ok(JSONObject().put("sent", true))
      }
      c.path == "/api/settings/profile" && c.method == "GET" -> ok(JSONObject().put("settings", settings(me)))
      (c.path == "/api/settings" || c.path == "/api/settings/profile") && c.method == "PATCH" -> updateSettings(c, me)
      c.path == "/api/billing/status" && c.method == "GET" -> ok(billing(me))
      c.path == "/api/shares/grants" && c.method == "POST" -> offer(c, me)
      c.path.startsWith("/api/shares/grants/") && c.method == "POST" -> answer(c, uid, c.path.substringAfterLast('/'))
      c.path == "/api/shares/grants" && c.method == "GET" -> ok(JSONObject()
        .put("inbox", shown(grants(uid, "in"))).put("given", shown(grants(uid, "out"))))
      c.path == "/api/shares" && c.method == "GET" -> ok(JSONObject().put("shares", shown(store.coll(uid, "links"))))
      c.path == "/api/shares" && c.method == "POST" -> link(c, uid)
      c.path.startsWith("/api/shares/") && c.path.count { it == '/' } == 3 && c.method == "DELETE" -> {
        items(store.coll(uid, "links")).firstOrNull { it.getString("id") == c.path.substringAfterLast('/') }
          ?.put("revokedAt", store.now()) ?: throw Refusal(404, "not_found", "No such link")
        ok(JSONObject())
      }
      c.path == "/api/play/xxx/pending" && c.method == "GET" -> ok(JSONObject().put("pending",
        grants(uid, "in").count { it.optString("targetType") == "xxx" && it.optString("status") == "pending" }))
      c.path == "/api/music/shared/news" && c.method == "GET" -> musicNews(uid)
      c.path.startsWith("/api/chat/passkey") -> passkey(c, uid)
      else -> areas.firstNotNullOfOrNull { it.authed(c, me) } ?: notFound(c)
    }
  }

  // ── Accounts and tokens ──────────────────────────────────────────────

  /** The account of the request's bearer token, with the token's session under `_session`. */
  fun user(c: StubCall): JSONObject {
    val token = c.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
    val t = store.accessOwner(token) ?: throw Refusal(401, "unauthorized", "Sign in again")
    val acc = store.account(t.getString("user")) ?: throw Refusal(401, "unauthorized", "Sign in again")
    store.seen(t.getString("session"), t.getString("user"), c)
    return JSONObject(acc.toString()).put("_session", t.getString("session"))
  }

  private fun tokenReply(acc: JSONObject, pair: Pair<String, String>) = JSONObject()
    .put("accessToken", pair.first).put("refreshToken", pair.second).put("expiresIn", store.tokenTtl)
    .put("plan", acc.getString("plan"))
    .put("user", JSONObject().put("userId", acc.getString("userId")).put("handle", acc.getString("handle"))
      .put("email", acc.getString("email")).put("displayName", acc.getString("displayName")))

  private fun login(c: StubCall): StubAnswer {
    val acc = store.findAccount(c.json.optString("login"))
    if (acc == null || !store.passwordMatches(acc, c.json.optString("password")))
      throw Refusal(401, "invalid_credentials", "Wrong login or password")
    return ok(tokenReply(acc, store.issue(acc.getString("userId"))))
  }

  private fun refresh(c: StubCall): StubAnswer {
    val (uid, pair) = store.rotate(c.json.optString("token"))
      ?: throw Refusal(401, "invalid_token", "Session ended; sign in again")
    return ok(tokenReply(store.account(uid)!!, pair))
  }

  private fun signUp(c: StubCall): StubAnswer {
    val b = c.json
    val handle = b.optString("handle").trim().lowercase()
    val email = b.optString("email").trim()
    val birth = b.optString("birthDate")
    if (!HANDLE.matches(handle)) throw Refusal(400, "invalid_handle", HANDLE_RULE)
    if (!EMAIL.matches(email)) throw Refusal(400, "invalid_email", "Enter a valid email address")
    if (b.optString("password").length < 10) throw Refusal(400, "weak_password", "Use at least 10 characters")
    if (birth.isNotEmpty() && runCatching { LocalDate.parse(birth) }.isFailure)
      throw Refusal(400, "invalid_birth_date", "Birth date must be yyyy-MM-dd")
    checkHandle(handle)
    if (store.emailTaken(email)) throw Refusal(409, "email_taken", "That email already has an account")
    val acc = newAccount(handle, email, b.optString("displayName").trim().ifBlank { handle }, false)
    acc.put("birthDate", birth.ifEmpty { JSONObject.NULL })
    store.setPassword(acc, b.getString("password"))
    val words = (1..12).map { WORDS[store.random.nextInt(WORDS.size)] }
    acc.put("_recoveryHash", store.hash(acc.getString("userId"), words.joinToString(" ")))
    store.mail("verify_email", email, JSONObject().put("token", store.secret(16)))
    return ok(tokenReply(acc, store.issue(acc.getString("userId"))).put("words", JSONArray(words)))
  }

  private fun checkHandle(handle: String) {
    if (!HANDLE.matches(handle)) throw Refusal(400, "invalid_handle", HANDLE_RULE)
    if (store.handleTaken(handle)) throw Refusal(409, "handle_taken", "That handle is taken")
  }

  private fun handleFree(handle: String) = HANDLE.matches(handle) && !store.handleTaken(handle)

  private fun newAccount(handle: String, email: String, displayName: String, verified: Boolean): JSONObject {
    val uid = store.newId("u")
    val acc = JSONObject().put("userId", uid).put("handle", handle).put("email", email)
      .put("displayName", displayName).put("emailVerified", verified).put("plan", "free")
      .put("avatarFile", JSONObject.NULL).put("createdAt", store.now())
      .put("settings", JSONObject().put("locale", "en").put("timezone", "Asia/Bangkok").put("timeFormat", "auto")
        .put("defaultVisibility", "private").put("gender", JSONObject.NULL).put("bio", JSONObject.NULL)
        .put("residenceCountry", JSONObject.NULL).put("defaultPromptpay", JSONObject.NULL)
        .put("dailyBudget", JSONObject.NULL).put("rainAlert", false).put("weatherBriefing", false))
    store.accounts.put(uid, acc)
    return acc
  }

  private fun forgot(c: StubCall): StubAnswer {
    val email = c.json.optString("email").trim()
    if (!EMAIL.matches(email)) throw Refusal(400, "invalid_email", "Enter a valid email address")
    // the answer is the same whether or not the address has an account
    store.mail("password_reset", email, JSONObject().put("known", store.emailTaken(email)))
    return ok(JSONObject().put("sent", true))
  }

  private fun google(c: StubCall): StubAnswer {
    val id = GoogleStandIn.verify(c.json.optString("idToken"))
      ?: throw Refusal(401, "invalid_google_token", "Google sign-in failed")
    val sub = id.getString("sub")
    val email = id.getString("email")
    val acc = store.accounts.keys().asSequence().map { store.accounts.getJSONObject(it) }
      .firstOrNull { it.optString("_googleSub") == sub }
      ?: store.findAccount(email)?.also { it.put("_googleSub", sub).put("emailVerified", true) }
    if (acc != null) return ok(tokenReply(acc, store.issue(acc.getString("userId"))))
    val ticket = store.secret()
    store.root.getJSONObject("tickets").put(ticket, JSONObject().put("sub", sub).put("email", email)
      .put("name", id.optString("name")).put("exp", System.currentTimeMillis() + 15 * 60_000))
    return ok(JSONObject().put("needsHandle", true).put("ticket", ticket).put("suggested", JSONObject()
      .put("email", email).put("displayName", id.optString("name")).put("handle", suggestHandle(email))))
  }

  private fun suggestHandle(email: String): String {
    val base = email.substringBefore('@').lowercase().replace(Regex("[^a-z0-9_-]"), "")
      .trimStart('_', '-').take(24).padEnd(3, '0')
    return generateSequence(0) { it + 1 }.map { if (it == 0) base else "$base$it" }.first { !store.handleTaken(it) }
  }

  private fun googleComplete(c: StubCall): StubAnswer {
    val tickets = store.root.getJSONObject("tickets")
    val t = tickets.optJSONObject(c.json.optString("ticket"))?.takeIf { it.getLong("exp") > System.currentTimeMillis() }
      ?: throw Refusal(401, "invalid_ticket", "Start Google sign-in again")
    val handle = c.json.optString("handle").trim().lowercase()
    checkHandle(handle)
    tickets.remove(c.json.getString("ticket"))
    val name = c.json.optString("displayName").trim().ifBlank { t.optString("name").ifBlank { handle } }
    val acc = newAccount(handle, t.getString("email"), name, true).put("_googleSub", t.getString("sub"))
    return ok(tokenReply(acc, store.issue(acc.getString("userId"))))
  }

  // ── Settings and billing ─────────────────────────────────────────────

  fun settings(acc: JSONObject): JSONObject = JSONObject(acc.getJSONObject("settings").toString())
    .put("handle", acc.getString("handle")).put("email", acc.getString("email"))
    .put("displayName", acc.getString("displayName")).put("avatarFile", acc.opt("avatarFile") ?: JSONObject.NULL)
    .put("birthDate", acc.opt("birthDate") ?: JSONObject.NULL).put("hasPin", acc.has("_pinHash"))

  private fun updateSettings(c: StubCall, me: JSONObject): StubAnswer {
    val acc = store.account(me.getString("userId"))!!
    val s = acc.getJSONObject("settings")
    val b = c.json
    for (k in b.keys()) when (k) {
      "displayName" -> acc.put(k, b.getString(k).trim().ifBlank { acc.getString("handle") })
      "birthDate" -> {
        val v = b.opt(k)
        if (v != JSONObject.NULL && runCatching { LocalDate.parse(v.toString()) }.isFailure)
          throw Refusal(400, "invalid_birth_date", "Birth date must be yyyy-MM-dd")
        acc.put(k, v)
      }
      "timezone" -> {
        if (runCatching { ZoneId.of(b.getString(k)) }.isFailure) throw Refusal(400, "invalid_timezone", "Unknown time zone")
        s.put(k, b.getString(k))
      }
      "pin" -> { val salt = store.secret(12); acc.put("_pinSalt", salt).put("_pinHash", store.hash(salt, b.getString(k))) }
      "clearPin" -> if (b.optBoolean(k)) { acc.remove("_pinSalt"); acc.remove("_pinHash") }
      "locale", "timeFormat", "defaultVisibility", "gender", "bio", "residenceCountry", "defaultPromptpay",
      "dailyBudget", "rainAlert", "weatherBriefing" -> s.put(k, b.get(k))
      else -> throw Refusal(400, "unknown_setting", "Unknown setting: $k")
    }
    return ok(JSONObject().put("settings", settings(acc)))
  }

  /** Every account is on the free plan and unpaid, unless a test set it with StubControl.setPlan. */
  private fun billing(acc: JSONObject): JSONObject {
    val paid = acc.getString("plan") != "free"
    return JSONObject()
      .put("current", JSONObject().put("plan", acc.getString("plan")).put("provider", if (paid) "test" else "none")
        .put("expiresAt", acc.opt("planExpiresAt") ?: JSONObject.NULL).put("cancelAtPeriodEnd", false))
      .put("pro", JSONObject().put("storageBytes", 1L shl 40).put("maxFileBytes", 10L shl 30))
      .put("play", JSONObject().put("packageName", "app.renvatia").put("available", false)
        .put("productId", JSONObject.NULL).put("accountId", acc.getString("userId")).put("hasSubscription", false))
      .put("web", JSONObject().put("available", false).put("url", "https://pro-site.example/pricing"))
  }

  // ── App-lock passkey (the account's 6-digit PIN) ─────────────────────

  /** GET tells whether one is set; POST sets it; /verify checks one (403 wrong, 429 after ten wrong
   *  in a row); /recovery mails the account's address and names it. */
  private fun passkey(c: StubCall, uid: String): StubAnswer {
    val acc = store.account(uid)!!
    val given = c.json.optString("passkey")
    return when ("${c.method} ${c.path}") {
      "GET /api/chat/passkey" -> ok(JSONObject().put("exists", acc.has("_pinHash")))
      "POST /api/chat/passkey" -> {
        if (!Regex("\\d{6}").matches(given) || given.toSet().size == 1)
          throw Refusal(400, "invalid_passkey", "Choose six digits that are not all the same")
        val salt = store.secret(12)
        acc.put("_pinSalt", salt).put("_pinHash", store.hash(salt, given)).put("_pinWrong", 0)
        ok(JSONObject())
      }
      "POST /api/chat/passkey/verify" -> {
        if (!acc.has("_pinHash")) throw Refusal(404, "no_passkey", "No passkey is set")
        if (acc.optInt("_pinWrong") >= 10) throw Refusal(429, "too_many", "Too many tries; try again later")
        if (store.hash(acc.getString("_pinSalt"), given) != acc.getString("_pinHash")) {
          acc.put("_pinWrong", acc.optInt("_pinWrong") + 1)
          throw Refusal(403, "wrong_passkey", "Wrong passkey")
        }
        acc.put("_pinWrong", 0)
        ok(JSONObject())
      }
      "POST /api/chat/passkey/recovery" -> {
        store.mail("passkey_recovery", acc.getString("email"), JSONObject().put("token", store.secret(16)))
        ok(JSONObject().put("emails", JSONArray().put(acc.getString("email"))))
      }
      else -> notFound(c)
    }
  }

  // ── Devices ──────────────────────────────────────────────────────────

  /** Registers the calling device, or updates the one this x-device-key (or legacyDeviceId) names. */
  private fun registerDevice(c: StubCall, uid: String): StubAnswer {
    val key = c.header("x-device-key")?.takeIf { it.isNotBlank() }
      ?: throw Refusal(400, "device_key_required", "x-device-key is missing")
    val devices = store.coll(uid, "devices")
    val all = items(devices)
    val legacy = c.json.optString("legacyDeviceId")
    val d = all.firstOrNull { it.optString("_key") == key }
      ?: all.firstOrNull { legacy.isNotEmpty() && it.getString("id") == legacy && !it.has("_key") }
      ?: JSONObject().put("id", store.newId("d")).put("createdAt", store.now()).put("isDefault", all.none { it.optBoolean("isDefault") })
        .put("lastLatitude", JSONObject.NULL).put("lastLongitude", JSONObject.NULL).put("lastBattery", JSONObject.NULL)
        .also { devices.put(it) }
    val name = c.header("x-device-name")?.takeIf { it.isNotBlank() }
    val platform = c.header("x-platform") ?: "android"
    d.put("_key", key).put("name", name ?: JSONObject.NULL).put("platform", platform)
      .put("label", name ?: platform).put("appVersion", c.header("x-app-version") ?: JSONObject.NULL)
      .put("lastSeenAt", store.now())
    return ok(JSONObject().put("device", shown(d)))
  }

  private fun updateDevice(c: StubCall, uid: String, id: String): StubAnswer {
    val all = items(store.coll(uid, "devices"))
    val d = all.firstOrNull { it.getString("id") == id } ?: throw Refusal(404, "not_found", "No such device")
    val b = c.json
    if (b.optBoolean("isDefault")) all.forEach { it.put("isDefault", it === d) }
    for (k in listOf("label", "name", "disabled")) if (b.has(k)) d.put(k, b.get(k))
    return ok(JSONObject().put("device", shown(d)))
  }

  // ── Grants and the badges counted from them ──────────────────────────

  /** The account's grants in one direction ("in": shared with me, "out": given by me), newest first. */
  private fun grants(uid: String, direction: String): List<JSONObject> =
    items(store.coll(uid, "grants")).filter { it.optString("direction") == direction }
      .sortedByDescending { it.optString("createdAt") }

  /** Offers an item to the account [handle] names: a pending grant in its inbox, and one given here. */
  private fun offer(c: StubCall, me: JSONObject): StubAnswer {
    val b = c.json
    val to = store.findAccount(b.optString("handle").removePrefix("@"))
      ?.takeIf { it.getString("userId") != me.getString("userId") }
      ?: throw Refusal(404, "user_not_found", "No such account")
    if (items(store.coll(to.getString("userId"), "share_blocks")).any { it.optString("handle") == me.getString("handle") })
      throw Refusal(403, "blocked", "This account takes no shares from you")
    val id = store.newId("g")
    val common = JSONObject().put("id", id).put("targetType", b.getString("targetType"))
      .put("targetId", b.getString("targetId")).put("title", b.optString("title")).put("status", "pending")
      .put("createdAt", store.now())
    areas.firstNotNullOfOrNull { it.offered(me, b.getString("targetType"), b.getString("targetId")) }
      ?.let { extra -> extra.keys().forEach { common.put(it, extra.get(it)) } }
    store.coll(to.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "in")
      .put("fromHandle", me.getString("handle")).put("fromName", me.getString("displayName"))
      .put("message", b.optString("message")))
    store.coll(me.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "out")
      .put("toHandle", to.getString("handle")).put("toName", to.getString("displayName")))
    return ok(JSONObject().put("id", id))
  }

  /** Accepts or declines an offer in my inbox; the giver's copy follows. */
  private fun answer(c: StubCall, uid: String, id: String): StubAnswer {
    val status = c.json.optString("answer").takeIf { it == "accepted" || it == "declined" }
      ?: throw Refusal(400, "bad_answer", "Answer accepted or declined")
    val mine = grants(uid, "in").firstOrNull { it.getString("id") == id } ?: throw Refusal(404, "not_found", "No such offer")
    mine.put("status", status).put("respondedAt", store.now())
    store.accounts.keys().asSequence().forEach { other ->
      grants(other, "out").firstOrNull { it.getString("id") == id }?.put("status", status)?.put("respondedAt", store.now())
    }
    return ok(JSONObject())
  }

  /**
   * A public link to one of my items (a Drive file, a song...): anyone with its url may open it until
   * it expires (expiresInDays) or is revoked. Every feature's links are listed by GET /api/shares.
   */
  private fun link(c: StubCall, uid: String): StubAnswer {
    val b = c.json
    val token = store.secret(12)
    val days = b.optInt("expiresInDays", 0)
    val l = JSONObject().put("id", store.newId("l")).put("targetType", b.getString("targetType"))
      .put("targetId", b.getString("targetId")).put("label", b.opt("label") ?: b.opt("note") ?: JSONObject.NULL)
      .put("allowDownload", b.optBoolean("allowDownload")).put("viewCount", 0).put("revokedAt", JSONObject.NULL)
      .put("createdAt", store.now()).put("url", "https://app.example/s/$token").put("_token", token)
      .put("expiresAt", if (days > 0) java.time.Instant.now().plusSeconds(days * 86_400L).toString() else JSONObject.NULL)
    store.coll(uid, "links").put(l)
    return ok(JSONObject().put("share", shown(l)).put("url", l.getString("url")))
  }

  /** Music shared with me that has items I have not seen yet, one category per grant. */
  private fun musicNews(uid: String): StubAnswer {
    val news = grants(uid, "in").filter {
      it.optString("status") == "accepted" && it.optString("targetType") in MUSIC && it.optInt("newCount") > 0
    }
    val categories = JSONArray(news.map {
      JSONObject().put("grantId", it.getString("id")).put("handle", it.optString("fromHandle"))
        .put("folder", it.opt("folder") ?: JSONObject.NULL).put("count", it.getInt("newCount"))
        .put("latestAt", it.optString("latestAt", it.optString("createdAt")))
    })
    return ok(JSONObject().put("total", news.sumOf { it.getInt("newCount") }).put("categories", categories))
  }

  // ── Control host (tests only) ────────────────────────────────────────

  /**
   * POST https://stub.example/plan {login, plan, expiresAt?}: sets an account's plan ("free" = unpaid).
   * POST /tokens {ttl?, expire?: login}: lifetime of new access tokens in seconds, and/or ends an
   * account's access tokens now (its next call gets 401 and the app must refresh).
   * POST /reset: forgets everything. GET /ping: the start-up self-test.
   * POST /seed {login, coll, item}: adds an item to an account's collection (what a feature not in
   * the build yet would have stored).
   */
  private fun control(c: StubCall): StubAnswer {
    val b = c.json
    fun acc() = store.findAccount(b.optString("login")) ?: throw Refusal(404, "not_found", "No such account")
    when ("${c.method} ${c.path}") {
      "GET /ping" -> {}
      "POST /plan" -> acc().put("plan", b.getString("plan")).put("planExpiresAt", b.opt("expiresAt") ?: JSONObject.NULL)
      "POST /tokens" -> {
        if (b.has("ttl")) store.tokenTtl = b.getLong("ttl")
        if (b.has("expire")) store.expireAccess(store.findAccount(b.getString("expire"))?.getString("userId")
          ?: throw Refusal(404, "not_found", "No such account"))
      }
      "POST /reset" -> store.reset()
      "POST /seed" -> store.coll(acc().getString("userId"), b.getString("coll"))
        .put(b.getJSONObject("item").apply { if (!has("id")) put("id", store.newId("x")) })
      // an API key made on the web: {login, name}
      "POST /keys" -> store.coll(acc().getString("userId"), "keys").put(JSONObject().put("id", store.newId("k"))
        .put("name", b.getString("name")).put("keyPrefix", "rk_" + store.secret(4)).put("isActive", true)
        .put("lastUsedAt", JSONObject.NULL).put("expiresAt", JSONObject.NULL))
      else -> return notFound(c)
    }
    return ok(JSONObject().put("ok", true).put("tokenTtl", store.tokenTtl))
  }

  // ── Helpers ──────────────────────────────────────────────────────────

  private fun ok(body: JSONObject) = StubAnswer(200, body)

  private fun notFound(c: StubCall): StubAnswer =
    throw Refusal(404, "not_found", "The stub server has no ${c.method} ${c.host}${c.path}")

  private fun items(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

  /** A copy without the server's own fields (names starting with "_"). */
  private fun shown(o: JSONObject): JSONObject =
    JSONObject(o.toString()).apply { keys().asSequence().toList().filter { it.startsWith("_") }.forEach { remove(it) } }

  private fun shown(list: List<JSONObject>) = JSONArray(list.map { shown(it) })
  private fun shown(a: JSONArray) = shown(items(a))

  private companion object {
    val HANDLE = Regex("^[a-z0-9][a-z0-9_-]{2,29}$")
    const val HANDLE_RULE = "3 to 30 letters, digits, _ or -, starting with a letter or digit"
    val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    val MUSIC = setOf("song", "playlist", "music")
    val WORDS = listOf(
      "amber", "anchor", "apple", "arrow", "basil", "beach", "birch", "breeze", "bronze", "cabin", "candle", "cedar",
      "cliff", "clover", "comet", "coral", "delta", "desert", "ember", "fable", "falcon", "fern", "forest", "galaxy",
      "garden", "glacier", "harbor", "hazel", "island", "ivory", "jasmine", "juniper", "kettle", "lagoon", "lantern",
      "lemon", "lotus", "maple", "meadow", "mango", "marble", "meteor", "mist", "nectar", "oasis", "olive", "orbit",
      "pebble", "pepper", "pine", "planet", "prairie", "quartz", "river", "saffron", "shadow", "silver", "sparrow",
      "summit", "thunder", "tulip", "valley", "willow", "zephyr")
  }
}

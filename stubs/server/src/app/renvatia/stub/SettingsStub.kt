/*
 * Settings endpoints of the stub server: storage and transfer usage, password change, avatar,
 * recovery email, sessions, API keys, the billing portal, the published app release and its file
 * (from stubs/server/data/app-release.json, which a test may rewrite), and the web game's session.
 * Avatars are served back at https://service.example/avatars/{file}; the release file at
 * https://downloads.example/app/{version}.apk.
 */
package app.renvatia.stub

import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class SettingsStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val acc = store.account(uid)!!
    return when ("${c.method} ${c.path}") {
      "GET /api/settings/usage" -> ok(usage(uid, acc))
      "POST /api/settings/password" -> password(c, acc, me.getString("_session"))
      "POST /api/settings/avatar" -> {
        val bytes = c.part("avatar")?.takeIf { it.isNotEmpty() } ?: refuse(400, "no_file", "Send an image as avatar")
        val file = "${store.newId("a")}.jpg"
        store.root.optJSONObject("avatars") ?: store.root.put("avatars", JSONObject())
        store.root.getJSONObject("avatars").put(file, java.util.Base64.getEncoder().encodeToString(bytes))
        acc.put("avatarFile", file)
        ok(JSONObject().put("settings", api.settings(acc)))
      }
      "DELETE /api/settings/avatar" -> { acc.put("avatarFile", JSONObject.NULL); ok(JSONObject().put("settings", api.settings(acc))) }
      "GET /api/settings/recovery-email" -> ok(recovery(acc))
      "POST /api/settings/recovery-email" -> {
        val email = c.json.optString("email").trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) refuse(400, "invalid_email", "Enter a valid email address")
        if (email.equals(acc.getString("email"), ignoreCase = true)) refuse(400, "is_primary", "That is the account's own address")
        acc.put("_recoveryPending", email)
        store.mail("verify_recovery", email, JSONObject().put("token", store.secret(16)))
        ok(recovery(acc))
      }
      "DELETE /api/settings/recovery-email" -> {
        acc.remove("_recoveryEmail"); acc.remove("_recoveryVerifiedAt"); acc.remove("_recoveryPending")
        ok(recovery(acc))
      }
      "GET /api/auth/sessions" -> ok(JSONObject().put("sessions", JSONArray(store.sessionsOf(uid).map {
        JSONObject().put("id", it.getString("id")).put("kind", if (it.optString("platform", "web") == "web") "web" else "mobile")
          .put("deviceName", it.opt("deviceName") ?: JSONObject.NULL).put("platform", it.opt("platform") ?: JSONObject.NULL)
          .put("appVersion", it.opt("appVersion") ?: JSONObject.NULL).put("ip", "127.0.0.1")
          .put("lastSeenAt", it.opt("lastSeenAt") ?: JSONObject.NULL).put("current", it.getString("id") == me.getString("_session"))
      })))
      "GET /api/keys" -> ok(JSONObject().put("keys", shown(items(store.coll(uid, "keys")))))
      "POST /api/billing/portal" -> {
        // Only a paid account has a subscription to manage.
        if (acc.getString("plan") == "free") refuse(400, "no_subscription", "There is no subscription to manage")
        ok(JSONObject().put("url", "https://app.example/billing/portal?session=${store.secret(12)}"))
      }
      "GET /api/app/release" -> ok(release())
      "POST /api/auth/mobile/web-session" -> ok(JSONObject().put("cookie", "1ife.sid").put("token", store.secret()))
      else -> when {
        c.method == "DELETE" && c.path.startsWith("/api/auth/sessions/") -> {
          val id = c.path.substringAfterLast('/')
          if (store.sessionsOf(uid).none { it.getString("id") == id }) refuse(404, "not_found", "No such session")
          store.revokeSession(id)
          ok()
        }
        c.method == "DELETE" && c.path.startsWith("/api/keys/") -> {
          items(store.coll(uid, "keys")).firstOrNull { it.getString("id") == c.path.substringAfterLast('/') }
            ?.put("isActive", false) ?: refuse(404, "not_found", "No such key")
          ok()
        }
        else -> null
      }
    }
  }

  override fun open(c: StubCall): StubAnswer? = when {
    c.host == "service.example" && c.method == "GET" && c.path.startsWith("/avatars/") -> {
      val b64 = store.root.optJSONObject("avatars")?.optString(c.path.substringAfterLast('/'))?.takeIf { it.isNotEmpty() }
      if (b64 == null) null else StubAnswer(200, JSONObject(), java.util.Base64.getDecoder().decode(b64), "image/jpeg")
    }
    c.host == "downloads.example" && c.method == "GET" && c.path == "/app/${release().getString("version")}.apk" ->
      StubAnswer(200, JSONObject(), apk(release().getString("version")), "application/vnd.android.package-archive")
    else -> null
  }

  /** Bytes stored under every collection's items that carry a size, and the files' (sizeBytes), against the plan's quota. */
  private fun usage(uid: String, acc: JSONObject): JSONObject {
    val mine = store.root.getJSONObject("data").optJSONObject(uid) ?: JSONObject()
    val used = mine.keys().asSequence().mapNotNull { mine.optJSONArray(it) }.flatMap { items(it) }
      .filter { it.has("size") && !it.has("deletedAt") }.sumOf { it.optLong("size") } +
      (mine.optJSONArray("files")?.let { items(it) }.orEmpty().sumOf { it.optLong("sizeBytes") })
    val month = LocalDate.now().toString().take(7)
    val paid = acc.getString("plan") != "free"
    return JSONObject().put("used", used).put("quota", if (paid) 1L shl 40 else 5L shl 30)
      .put("transferred", if (acc.optString("_transferMonth") == month) acc.optLong("_transferred") else 0L)
      .put("transferQuota", if (paid) 2L shl 40 else 20L shl 30)
  }

  /** Checks the current password, sets the next one and signs every other session out. */
  private fun password(c: StubCall, acc: JSONObject, session: String): StubAnswer {
    if (!store.passwordMatches(acc, c.json.optString("current"))) refuse(403, "wrong_password", "The current password is wrong")
    val next = c.json.optString("next")
    if (next.length < 10) refuse(400, "weak_password", "Use at least 10 characters")
    store.setPassword(acc, next)
    val others = store.sessionsOf(acc.getString("userId")).map { it.getString("id") }.filter { it != session }
    others.forEach(store::revokeSession)
    return ok(JSONObject().put("signedOut", others.size))
  }

  private fun recovery(acc: JSONObject) = JSONObject().put("email", acc.opt("_recoveryEmail") ?: JSONObject.NULL)
    .put("verifiedAt", acc.opt("_recoveryVerifiedAt") ?: JSONObject.NULL).put("pending", acc.opt("_recoveryPending") ?: JSONObject.NULL)

  /** The published release (stub.release, or stubs/server/data/app-release.json), with its file's url and size. */
  private fun release(): JSONObject {
    val file = File(System.getProperty("stub.release") ?: "stubs/server/data/app-release.json")
    val r = JSONObject(file.readText())
    val version = r.getString("version")
    return JSONObject().put("version", version).put("sizeBytes", apk(version).size)
      .put("url", "https://downloads.example/app/$version.apk")
  }

  /** The release's package: a zip holding its version, which the package installer stand-in takes. */
  private fun apk(version: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(out).use { z ->
      z.putNextEntry(java.util.zip.ZipEntry("version.txt")); z.write(version.toByteArray()); z.closeEntry()
    }
    return out.toByteArray()
  }
}

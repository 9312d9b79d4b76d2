/*
 * The private vault (/api/play/xxx/...) in the stub server. The vault opens with the account's PIN
 * (the same PIN as Settings', "_pinHash"; the first unlock sets it when it is repeated) or with a
 * fingerprint key: the app signs a one-time challenge with its P-256 key and the signature is
 * checked here against the public key it registered. An unlock gives a short-lived token
 * ("vault_sessions") that every other vault call sends as x-adult-token; five wrong PINs in a row
 * refuse further tries. The vault's files are the account's uploads of the category play/xxx/...
 * (the Files area's "files" collection) with the vault's own title, folder, favourite and bin
 * marks; its folders are "vault_folders". Shares are grants of the type "xxx" (StubApi's "grants",
 * one copy for each side); an accepted one shows the giver's file in the recipient's vault. The
 * access log ("vault_access") records unlocks, failures, locks and factor changes. Listed before
 * FilesStub, it answers views of vault files (token required) and checks the token or upload
 * ticket of a private upload before FilesStub takes it.
 */
package app.renvatia.stub

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class VaultStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val m = c.method
    if (p.startsWith("/api/files/") && p.endsWith("/view") && m == "GET") return view(c, uid, p.split('/')[3])
    if (p == "/api/uploads/presign" && m == "POST" && c.json.optString("category").startsWith(CATEGORY)) {
      val ticket = c.header("x-adult-upload")
      if (ticket == null || live(uid, "vault_tickets", ticket) == null) session(c, uid)
      c.json.optString("folderId").takeIf { it.isNotEmpty() }?.let { folder(uid, it) }
      return null
    }
    if (!p.startsWith("/api/play/xxx/")) return null
    val what = p.removePrefix("/api/play/xxx/")
    val id = what.substringAfter('/', "")
    return when {
      what == "unlock" && m == "POST" -> ok(unlock(c, me))
      what == "unlock" && m == "DELETE" -> { lock(c, uid); ok() }
      what == "biometric/unlock" && m == "POST" -> ok(bioUnlock(c, me))
      what == "biometric/challenge" && m == "GET" -> ok(challenge(c, uid))
      what == "pending" -> null
      else -> { session(c, uid); vault(c, me, what, id) }
    }
  }

  /** The calls made with an open vault. */
  private fun vault(c: StubCall, me: JSONObject, what: String, id: String): StubAnswer? {
    val uid = me.getString("userId")
    val m = c.method
    val b = c.json
    return when {
      what == "files" && m == "GET" -> ok(listing(uid))
      what == "changes" && m == "GET" -> ok(JSONObject().put("revision", listing(uid).getString("revision")))
      what == "images" && m == "GET" -> ok(images(uid))
      what.startsWith("files/") && m == "PATCH" -> { edit(uid, id, b); ok() }
      what == "folders" && m == "POST" -> ok(JSONObject().put("folder", shown(JSONObject().put("id", store.newId("vf"))
        .put("name", name(b)).also { store.coll(uid, "vault_folders").put(it) })))
      what.startsWith("folders/") && m == "PATCH" -> { folder(uid, id).put("name", name(b)); ok() }
      what.startsWith("folders/") && m == "DELETE" -> { removeFolder(uid, folder(uid, id)); ok() }
      what == "shares" && m == "POST" -> ok(JSONObject().put("grant", share(me, b)))
      what.startsWith("shares/") && m == "PATCH" -> { answer(uid, id, b.optString("action")); ok() }
      what == "upload-ticket" && m == "POST" -> {
        val t = JSONObject().put("token", store.secret()).put("expires", System.currentTimeMillis() + TICKET_S * 1000)
        store.coll(uid, "vault_tickets").put(t)
        ok(JSONObject().put("ticket", t.getString("token")).put("expiresIn", TICKET_S))
      }
      what == "picker" && m == "POST" -> ok()
      what == "access" && m == "GET" -> ok(access(uid, c.query["before"]?.toLongOrNull()))
      what == "biometric" && m == "GET" -> ok(JSONObject().put("keys", factors(uid)))
      what == "biometric" && m == "POST" -> ok(JSONObject().put("id", register(c, uid, b)))
      what == "biometric" && m == "DELETE" -> { removeKeys(c, uid); ok() }
      what == "factors" && m == "POST" -> { enroll(c, uid, b); ok() }
      what == "pin" && m == "POST" -> {
        checkPin(c, uid, b.optString("currentPin"))
        setPin(uid, b.optString("newPin"))
        log(c, uid, "pin_changed")
        ok()
      }
      else -> null
    }
  }

  // ── Unlocking ─────────────────────────────────────────────────────────

  private fun account(uid: String) = store.account(uid)!!

  /** POST unlock {pin, confirm?}: the first one sets the PIN (confirm repeats it); a token. */
  private fun unlock(c: StubCall, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val pin = c.json.optString("pin")
    if (!account(uid).has("_pinHash")) {
      if (c.json.isNull("confirm")) refuse(400, "pin_required", "Set a PIN first")
      if (c.json.getString("confirm") != pin) refuse(400, "pin_mismatch", "The PINs differ")
      setPin(uid, pin)
    } else checkPin(c, uid, pin)
    log(c, uid, "unlock_pin")
    return open(c, uid)
  }

  /** Checks [pin] against the account's; wrong ones count, and five in a row refuse more tries. */
  private fun checkPin(c: StubCall, uid: String, pin: String) {
    val acc = account(uid)
    if (acc.optInt("_vaultWrong") >= MAX_WRONG) { log(c, uid, "rate_limited"); refuse(429, "rate_limited", "Too many tries") }
    if (!acc.has("_pinHash") || store.hash(acc.getString("_pinSalt"), pin) != acc.getString("_pinHash")) {
      acc.put("_vaultWrong", acc.optInt("_vaultWrong") + 1)
      log(c, uid, "pin_wrong")
      refuse(403, "pin_wrong", "Wrong PIN")
    }
    acc.put("_vaultWrong", 0)
  }

  private fun setPin(uid: String, pin: String) {
    if (!Regex("\\d{4,12}").matches(pin)) refuse(400, "pin_invalid", "A PIN is 4 to 12 digits")
    val salt = store.secret(12)
    account(uid).put("_pinSalt", salt).put("_pinHash", store.hash(salt, pin)).put("_pinAt", store.now()).put("_vaultWrong", 0)
  }

  /** A new vault token for the account. */
  private fun open(c: StubCall, uid: String): JSONObject {
    val token = store.secret()
    store.coll(uid, "vault_sessions").put(JSONObject().put("token", token)
      .put("expires", System.currentTimeMillis() + SESSION_S * 1000).put("device", device(c)))
    return JSONObject().put("token", token).put("expiresIn", SESSION_S)
  }

  /** The unexpired entry of [coll] holding [token], or null. */
  private fun live(uid: String, coll: String, token: String?) =
    items(store.coll(uid, coll)).firstOrNull { it.getString("token") == token && it.getLong("expires") > System.currentTimeMillis() }

  /** The call's vault session; without one the vault is locked. */
  private fun session(c: StubCall, uid: String) =
    live(uid, "vault_sessions", c.header("x-adult-token")) ?: refuse(403, "locked", "Enter the PIN first")

  /** DELETE unlock: ends the call's token, or with everywhere=1 every token of the account. */
  private fun lock(c: StubCall, uid: String) {
    val all = store.coll(uid, "vault_sessions")
    val token = c.header("x-adult-token")
    val everywhere = c.query["everywhere"] == "1" && live(uid, "vault_sessions", token) != null
    for (i in all.length() - 1 downTo 0) if (everywhere || all.getJSONObject(i).getString("token") == token) all.remove(i)
    // the app ends every session only when the vault went idle
    log(c, uid, if (everywhere) "idle" else "lock")
  }

  /** GET biometric/challenge?key=: a one-time nonce to sign, for enrolling (an open vault) or a key. */
  private fun challenge(c: StubCall, uid: String): JSONObject {
    val key = c.query["key"].orEmpty()
    if (key == "enroll") session(c, uid) else key(uid, key)
    val nonce = store.secret(24)
    store.coll(uid, "vault_challenges").put(JSONObject().put("token", nonce).put("key", key)
      .put("expires", System.currentTimeMillis() + 120_000))
    return JSONObject().put("nonce", nonce)
  }

  /** Uses up challenge [nonce] given for [key]; false when there is none. */
  private fun spend(uid: String, nonce: String, key: String): Boolean {
    val all = store.coll(uid, "vault_challenges")
    val i = (0 until all.length()).firstOrNull { all.getJSONObject(it).getString("token") == nonce } ?: return false
    val ch = all.getJSONObject(i)
    all.remove(i)
    return ch.getString("key") == key && ch.getLong("expires") > System.currentTimeMillis()
  }

  /** Whether [signature] (Base64 DER) signs [nonce] with the P-256 [publicKey] (Base64 X.509). */
  private fun verify(publicKey: String, nonce: String, signature: String): Boolean = runCatching {
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
    Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(nonce.toByteArray())
      verify(Base64.getDecoder().decode(signature))
    }
  }.getOrDefault(false)

  private fun key(uid: String, id: String) = items(store.coll(uid, "vault_keys")).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "bio_key_unknown", "This fingerprint key is not known")

  /** POST biometric/unlock {keyId, nonce, signature}: a token when an enrolled key signed the challenge. */
  private fun bioUnlock(c: StubCall, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val b = c.json
    val k = key(uid, b.getString("keyId"))
    if (!k.getBoolean("enrolled")) refuse(403, "bio_key_unknown", "This fingerprint key is not turned on")
    if (!spend(uid, b.getString("nonce"), k.getString("id")) || !verify(k.getString("_publicKey"), b.getString("nonce"), b.getString("signature"))) {
      log(c, uid, "bio_failed")
      refuse(403, "biometric_failed", "The fingerprint could not be checked")
    }
    k.put("lastUsedAt", store.now())
    log(c, uid, "unlock_bio")
    return open(c, uid)
  }

  /** POST biometric {pin, publicKey, nonce, signature}: registers a key that signed an enroll challenge. */
  private fun register(c: StubCall, uid: String, b: JSONObject): String {
    if (b.optString("pin").isNotEmpty()) checkPin(c, uid, b.getString("pin"))
    val pub = b.getString("publicKey")
    if (!spend(uid, b.getString("nonce"), "enroll") || !verify(pub, b.getString("nonce"), b.getString("signature")))
      refuse(400, "bad_signature", "The key did not sign the challenge")
    val k = JSONObject().put("id", store.newId("bk")).put("factor", "biometric").put("device", device(c))
      .put("createdAt", store.now()).put("lastUsedAt", JSONObject.NULL).put("enrolled", false).put("_publicKey", pub)
    store.coll(uid, "vault_keys").put(k)
    return k.getString("id")
  }

  /** POST factors {factor, proof, keyId, credential}: turns a registered key on, or sets a first PIN with a key's proof. */
  private fun enroll(c: StubCall, uid: String, b: JSONObject) {
    when (b.optString("factor")) {
      "biometric" -> key(uid, b.optString("keyId")).put("enrolled", true)
      "pin" -> {
        if (account(uid).has("_pinHash")) refuse(409, "pin_set", "A PIN is set already")
        val (keyId, nonce, sig) = b.optString("proof").split(':').takeIf { it.size == 3 }
          ?: refuse(400, "bad_proof", "No fingerprint proof")
        val k = key(uid, keyId)
        if (!spend(uid, nonce, keyId) || !verify(k.getString("_publicKey"), nonce, sig)) refuse(403, "biometric_failed", "The fingerprint could not be checked")
        setPin(uid, b.optString("credential"))
      }
      else -> refuse(400, "bad_factor", "Unknown factor")
    }
    log(c, uid, if (b.optString("factor") == "pin") "pin_changed" else "bio_added")
  }

  /** DELETE biometric?id=&pin=: one key (the PIN, when given, must be right), or all of them with the PIN. */
  private fun removeKeys(c: StubCall, uid: String) {
    val pin = c.query["pin"]
    if (pin != null) checkPin(c, uid, pin)
    val id = c.query["id"].orEmpty()
    val keys = store.coll(uid, "vault_keys")
    if (id.isEmpty()) {
      if (pin == null) refuse(400, "pin_required", "Enter the PIN")
      while (keys.length() > 0) keys.remove(0)
    } else keys.remove(items(keys).indexOf(key(uid, id)))
    log(c, uid, "bio_removed")
  }

  /** The unlock factors: the PIN, then the fingerprint keys. */
  private fun factors(uid: String) = JSONArray().put(JSONObject().put("id", "pin").put("factor", "pin")
    .put("enrolled", account(uid).has("_pinHash")).put("createdAt", account(uid).optString("_pinAt")))
    .also { out -> items(store.coll(uid, "vault_keys")).forEach { out.put(shown(it)) } }

  private fun device(c: StubCall) = c.header("User-Agent")?.substringBefore(' ')?.takeIf { it.isNotEmpty() } ?: "Android"

  // ── Access log ────────────────────────────────────────────────────────

  private fun log(c: StubCall, uid: String, event: String) {
    val all = store.coll(uid, "vault_access")
    val id = if (all.length() == 0) 1L else all.getJSONObject(all.length() - 1).getLong("id") + 1
    all.put(JSONObject().put("id", id).put("at", store.now()).put("event", event).put("device", device(c)).put("platform", "android"))
  }

  /** Newest first, a page at a time; next is the cursor of the older page, or null. */
  private fun access(uid: String, before: Long?): JSONObject {
    val older = items(store.coll(uid, "vault_access")).filter { before == null || it.getLong("id") < before }.reversed()
    val page = older.take(PAGE)
    return JSONObject().put("entries", JSONArray(page))
      .put("next", if (older.size > PAGE) page.last().getLong("id") else JSONObject.NULL)
  }

  // ── Files, folders and shares ─────────────────────────────────────────

  private fun name(b: JSONObject) = b.optString("name").trim().ifEmpty { refuse(400, "name_required", "A folder needs a name") }

  private fun folder(uid: String, id: String) = items(store.coll(uid, "vault_folders")).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "folder_not_found", "No such folder")

  private fun removeFolder(uid: String, f: JSONObject) {
    own(uid).filter { it.optString("folderId") == f.getString("id") }.forEach { it.put("folderId", JSONObject.NULL) }
    val all = store.coll(uid, "vault_folders")
    all.remove(items(all).indexOf(f))
  }

  /** The account's vault files (its private uploads). */
  private fun own(uid: String) = items(store.coll(uid, "files")).filter { it.optString("category").startsWith(CATEGORY) }

  private fun grants(uid: String) = items(store.coll(uid, "grants")).filter { it.optString("targetType") == "xxx" }

  /** The giver's file of an incoming grant, or null when it is gone or in the giver's bin. */
  private fun given(g: JSONObject): JSONObject? {
    val owner = store.findAccount(g.optString("fromHandle")) ?: return null
    return own(owner.getString("userId")).firstOrNull { it.getString("id") == g.getString("targetId") && it.isNull("vaultTrashedAt") }
  }

  /** The accepted incoming grant of file [id], or null. */
  private fun incoming(uid: String, id: String) = grants(uid).firstOrNull {
    it.optString("direction") == "in" && it.getString("targetId") == id && it.optString("status") == "accepted"
  }

  private fun signedUrl(owner: String, f: JSONObject, v: String) =
    "https://files.example/api/files/${f.getString("id")}/view?v=$v&u=$owner&s=${f.getString("_sig")}"

  private fun fileOut(owner: String, f: JSONObject) = JSONObject().put("id", f.getString("id"))
    .put("title", f.optString("vaultTitle").ifEmpty { f.getString("name").substringBeforeLast('.') })
    .put("name", f.getString("name")).put("kind", f.getString("kind")).put("sizeBytes", f.getString("sizeBytes"))
    .put("durationMs", f.opt("durationMs") ?: JSONObject.NULL).put("width", f.opt("width") ?: JSONObject.NULL)
    .put("height", f.opt("height") ?: JSONObject.NULL).put("folderId", f.opt("folderId") ?: JSONObject.NULL)
    .put("legacyFolder", JSONObject.NULL).put("resumeMs", 0).put("favorite", f.optBoolean("vaultFavorite"))
    .put("trashedAt", f.opt("vaultTrashedAt") ?: JSONObject.NULL).put("owned", true).put("fromHandle", JSONObject.NULL)
    .put("grantId", JSONObject.NULL).put("hidden", false)
    .put("thumbUrl", if (f.getString("kind") == "image") signedUrl(owner, f, "thumb") else JSONObject.NULL)

  /** GET files: my files, the accepted files given to me, my folders and my shares both ways. */
  private fun listing(uid: String): JSONObject {
    val files = JSONArray(own(uid).map { fileOut(uid, it) })
    val out = JSONArray()
    for (g in grants(uid)) {
      val incoming = g.optString("direction") == "in"
      val f = if (incoming) given(g) else null
      if (f != null && g.optString("status") == "accepted") {
        files.put(fileOut(store.findAccount(g.getString("fromHandle"))!!.getString("userId"), f).put("folderId", JSONObject.NULL)
          .put("favorite", g.optBoolean("favorite")).put("owned", false).put("fromHandle", g.getString("fromHandle"))
          .put("grantId", g.getString("id")).put("hidden", g.optBoolean("hidden")))
      }
      out.put(JSONObject().put("id", g.getString("id")).put("fileId", g.getString("targetId")).put("status", g.optString("status"))
        .put("revokedAt", g.opt("revokedAt") ?: JSONObject.NULL).put("incoming", incoming)
        .put("handle", g.optString(if (incoming) "fromHandle" else "toHandle"))
        .put("name", g.opt(if (incoming) "fromName" else "toName") ?: JSONObject.NULL).put("kind", g.optString("kind", "image"))
        .put("sizeBytes", g.optString("sizeBytes", "0")).put("title", g.optString("title")).put("createdAt", g.optString("createdAt"))
        .put("thumbUrl", JSONObject.NULL))
    }
    val folders = shown(items(store.coll(uid, "vault_folders")))
    val body = JSONObject().put("files", files).put("folders", folders).put("grants", out)
    return body.put("revision", Integer.toHexString(body.toString().hashCode()))
  }

  /** GET images: my images outside the bin, and how many each folder holds. */
  private fun images(uid: String): JSONObject {
    val names = items(store.coll(uid, "vault_folders")).associate { it.getString("id") to it.getString("name") }
    val images = own(uid).filter { it.getString("kind") == "image" && it.isNull("vaultTrashedAt") }
    return JSONObject().put("images", JSONArray(images.map {
      fileOut(uid, it).put("fileId", it.getString("id")).put("folder", names[it.optString("folderId")] ?: JSONObject.NULL)
        .put("takenAt", it.opt("takenAt") ?: JSONObject.NULL).put("url", signedUrl(uid, it, "orig"))
    })).put("folders", JSONArray(images.groupBy { names[it.optString("folderId")] }.filterKeys { it != null }
      .map { (name, list) -> JSONObject().put("name", name).put("count", list.size) }))
  }

  /** PATCH files/{id}: remove (to the bin, then for good) or restore, favourite, title, folder. */
  private fun edit(uid: String, id: String, b: JSONObject) {
    val f = own(uid).firstOrNull { it.getString("id") == id }
    if (f == null) {
      val g = incoming(uid, id) ?: refuse(404, "file_not_found", "No such file")
      when (b.optString("action")) {
        "remove" -> if (g.optBoolean("hidden")) dropGrant(uid, g) else g.put("hidden", true)
        "restore" -> g.put("hidden", false)
        "" -> if (b.has("favorite")) g.put("favorite", b.getBoolean("favorite")) else refuse(403, "not_owner", "Only its owner changes this file")
        else -> refuse(400, "bad_action", "Unknown action")
      }
      return
    }
    when (b.optString("action")) {
      "remove" -> if (f.isNull("vaultTrashedAt")) f.put("vaultTrashedAt", store.now()) else deleteFile(uid, f)
      "restore" -> f.put("vaultTrashedAt", JSONObject.NULL)
      "" -> {}
      else -> refuse(400, "bad_action", "Unknown action")
    }
    if (b.has("favorite")) f.put("vaultFavorite", b.getBoolean("favorite"))
    if (b.has("title")) f.put("vaultTitle", b.getString("title").trim().ifEmpty { refuse(400, "name_required", "A file needs a title") })
    if (b.has("folderId")) f.put("folderId", if (b.isNull("folderId")) JSONObject.NULL else folder(uid, b.getString("folderId")).getString("id"))
  }

  private fun dropGrant(uid: String, g: JSONObject) {
    val all = store.coll(uid, "grants")
    all.remove(items(all).indexOfFirst { it.getString("id") == g.getString("id") })
  }

  /** Deletes my file for good, with the shares of it. */
  private fun deleteFile(uid: String, f: JSONObject) {
    grants(uid).filter { it.optString("direction") == "out" && it.getString("targetId") == f.getString("id") }
      .forEach { answer(uid, it.getString("id"), "revoke") }
    val all = store.coll(uid, "files")
    all.remove(items(all).indexOfFirst { it.getString("id") == f.getString("id") })
  }

  /** POST shares {fileId, handle}: offers my file to the account [handle] names. */
  private fun share(me: JSONObject, b: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val f = own(uid).firstOrNull { it.getString("id") == b.optString("fileId") && it.isNull("vaultTrashedAt") }
      ?: refuse(404, "file_not_found", "No such file")
    val to = store.findAccount(b.optString("handle").trim().removePrefix("@"))?.takeIf { it.getString("userId") != uid }
      ?: refuse(404, "user_not_found", "No such account")
    if (grants(uid).any { it.optString("toHandle") == to.getString("handle") && it.getString("targetId") == f.getString("id") &&
        it.optString("status") in setOf("pending", "accepted") }) refuse(409, "already_shared", "Shared with them already")
    val common = JSONObject().put("id", store.newId("g")).put("targetType", "xxx").put("targetId", f.getString("id"))
      .put("title", fileOut(uid, f).getString("title")).put("kind", f.getString("kind")).put("sizeBytes", f.getString("sizeBytes"))
      .put("status", "pending").put("createdAt", store.now())
    store.coll(to.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "in")
      .put("fromHandle", me.getString("handle")).put("fromName", me.getString("displayName")).put("message", b.optString("message")))
    store.coll(uid, "grants").put(JSONObject(common.toString()).put("direction", "out")
      .put("toHandle", to.getString("handle")).put("toName", to.getString("displayName")))
    return common
  }

  /** PATCH shares/{id} {action}: accept or decline one given to me, revoke one I gave; both copies follow. */
  private fun answer(uid: String, id: String, action: String) {
    val g = grants(uid).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such share")
    val incoming = g.optString("direction") == "in"
    val status = when {
      incoming && g.optString("status") == "pending" && action == "accept" -> "accepted"
      incoming && g.optString("status") == "pending" && action == "decline" -> "declined"
      !incoming && action == "revoke" && g.isNull("revokedAt") -> "revoked"
      else -> refuse(400, "bad_action", "This share can't be changed that way")
    }
    val other = store.findAccount(g.optString(if (incoming) "fromHandle" else "toHandle"))?.getString("userId")
    for (copy in grants(uid).filter { it.getString("id") == id } + other?.let { o -> grants(o).filter { it.getString("id") == id } }.orEmpty()) {
      copy.put("status", status).put("respondedAt", store.now())
      if (status == "revoked") copy.put("revokedAt", store.now())
    }
  }

  /** GET /api/files/{id}/view of a vault file (mine or given to me): with the token, a redirect to its address. */
  private fun view(c: StubCall, uid: String, id: String): StubAnswer? {
    val mine = own(uid).firstOrNull { it.getString("id") == id }
    val g = if (mine == null) incoming(uid, id) else null
    val f = mine ?: g?.let { given(it) } ?: return null
    session(c, uid)
    val owner = if (mine != null) uid else store.findAccount(g!!.getString("fromHandle"))!!.getString("userId")
    return StubAnswer(302, JSONObject(), headers = mapOf("Location" to signedUrl(owner, f, c.query["v"] ?: "orig")))
  }

  companion object {
    const val CATEGORY = "play/xxx/"
    const val SESSION_S = 1200L
    const val TICKET_S = 21600L
    const val MAX_WRONG = 5
    const val PAGE = 20
  }
}

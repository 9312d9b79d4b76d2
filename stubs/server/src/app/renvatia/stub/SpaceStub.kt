/*
 * Shared spaces (the shared planner) in the stub server: /api/calendar/spaces/... on web.example,
 * the space months of /api/calendar?scope=space, and the trip and receipt pictures on planner.example.
 * A space is one record seen by all its members (owner, editor, viewer; pending until they accept),
 * kept outside any one account (store.coll("_spaces", ...)). Commands come as envelopes {spaceId,
 * operationId, command}: an operation id already applied answers its first reply again; a stale
 * version of a note, goal, task, wish, list or trip is refused 409 calendar_conflict; viewers may
 * read only. Finance commands (/finance) keep the space's money entries, bills and claims.
 */
package app.renvatia.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class SpaceStub(api: StubApi) : StubArea(api) {
  private fun coll(name: String) = store.coll("_spaces", name)
  private fun today() = LocalDate.now()
  private fun day(s: String?) = s?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
  private fun strs(a: JSONArray?) = a?.let { x -> List(x.length()) { x.getString(it) } }.orEmpty()
  private fun find(name: String, id: String?) = items(coll(name)).firstOrNull { it.optString("id") == id }
  private fun inSpace(name: String, space: String) = items(coll(name)).filter { it.optString("spaceId") == space && !it.optBoolean("deleted") }

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    if (c.path == "/api/calendar" && c.query["scope"] == "space" && c.method == "GET") return month(c, uid)
    if (!c.path.startsWith("/api/calendar/spaces")) return null
    val sub = c.path.removePrefix("/api/calendar/spaces").trim('/')
    val q = c.query
    fun sp() = space(q["space"], uid)
    return when ("${c.method} $sub") {
      "GET " -> read(q, uid)
      "POST " -> ok(envelope(c, me))
      "GET friend" -> {
        val a = store.findAccount(q["handle"].orEmpty()) ?: refuse(404, "not_found", "No one has that handle")
        ok(JSONObject().put("person", person(a)))
      }
      "GET home" -> ok(JSONObject().put("spaces", JSONArray(mine(uid).filter { role(it, uid) != null }.map {
        JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("kind", it.getString("kind"))
          .put("summary", summary(it, uid))
      })))
      "GET summary" -> ok(JSONObject().put("summary", summary(sp(), uid)))
      "GET suggestions" -> ok(JSONObject().put("suggestions", suggestions(sp())))
      "GET timeline" -> ok(JSONObject().put("entries", JSONArray(timeline(sp(), uid, day(q["from"]) ?: today(), day(q["to"]) ?: today().plusDays(30)))))
      "GET upcoming" -> ok(JSONObject().put("entries", upcoming(sp())))
      "GET activity" -> activity(sp(), q["before"])
      "GET search" -> ok(JSONObject().put("results", JSONArray(search(sp(), uid, q["q"].orEmpty()))))
      "GET conflicts" -> ok(JSONObject().put("conflicts", conflicts(sp(), q)))
      "GET relationship" -> ok(relationship(sp()))
      "GET goals" -> ok(JSONObject().put("goals", JSONArray(inSpace("goals", sp().getString("id")).map { goal(it) })))
      "GET goals/deposits" -> {
        val g = find("goals", q["goal"]) ?: refuse(404, "not_found", "No such goal")
        space(g.getString("spaceId"), uid)
        ok(JSONObject().put("deposits", shown(items(coll("deposits")).filter { it.getString("goalId") == g.getString("id") })))
      }
      "GET lists" -> ok(JSONObject().put("lists", JSONArray(inSpace("lists", sp().getString("id")).map { l ->
        val its = items(coll("list_items")).filter { it.getString("listId") == l.getString("id") }
        shown(l).put("itemCount", its.size).put("checkedCount", its.count { it.optBoolean("checked") })
      })))
      "GET lists/detail" -> {
        val l = find("lists", q["list"]) ?: refuse(404, "not_found", "No such list")
        space(l.getString("spaceId"), uid)
        ok(JSONObject().put("items", shown(items(coll("list_items")).filter { it.getString("listId") == l.getString("id") }.sortedBy { it.optInt("position") })))
      }
      "GET tasks" -> ok(JSONObject().put("today", today().toString()).put("tasks", JSONArray(inSpace("tasks", sp().getString("id"))
        .filter { it.optString("visibility") != "private" || it.optString("createdBy") == uid }.map { task(it) })))
      "GET wishes" -> ok(JSONObject().put("wishes", JSONArray(inSpace("wishes", sp().getString("id"))
        .filter { q["category"].isNullOrBlank() || it.optString("category") == q["category"] }.map { wish(it) })))
      "GET trips" -> ok(JSONObject().put("trips", JSONArray(inSpace("trips", sp().getString("id")).map { trip(it) })))
      "POST wishes/image", "POST trips/image", "POST finance/receipt" -> {
        val bytes = c.part(if (sub == "finance/receipt") "receipt" else "image") ?: refuse(400, "not_multipart", "Send the picture as multipart")
        val f = JSONObject().put("id", store.newId("pf")).put("owner", uid).put("data", Base64.getEncoder().encodeToString(bytes))
        coll("pictures").put(f)
        val kind = sub.substringBefore('/')
        c.part("wishId")?.decodeToString()?.let { w -> find("wishes", w)?.put("imageFile", f.getString("id")) }
        ok(JSONObject().put("fileId", f.getString("id")).put("imageUrl", "/api/calendar/spaces/$kind/image?f=${f.getString("id")}"))
      }
      "GET wishes/image" -> picture(q["f"])
      "GET finance" -> ok(financeRead(sp(), uid, q))
      "GET bill" -> ok(billCard(q["bill"], uid))
      "POST finance" -> ok(finance(c, me))
      else -> null
    }
  }

  /** The pictures of trips and bills' receipts. */
  override fun open(c: StubCall): StubAnswer? {
    if (c.host != "planner.example" || c.method != "GET") return null
    if (c.path != "/api/calendar/spaces/trips/image" && c.path != "/api/calendar/spaces/finance/receipt") return null
    return picture(c.query["f"])
  }

  private fun picture(id: String?): StubAnswer {
    val f = find("pictures", id) ?: refuse(404, "not_found", "No such picture")
    return StubAnswer(200, JSONObject(), Base64.getDecoder().decode(f.getString("data")), "image/png")
  }

  // ── Spaces and members ───────────────────────────────────────────────

  private fun member(s: JSONObject, uid: String) = items(s.getJSONArray("members")).firstOrNull { it.getString("userId") == uid }
  private fun role(s: JSONObject, uid: String) = member(s, uid)?.takeIf { it.getString("status") == "active" }?.getString("role")
  private fun mine(uid: String) = items(coll("spaces")).filter { s -> member(s, uid)?.getString("status") in listOf("active", "pending") }

  /** The space [id] as its member [uid] may see it: 404 for others, 403 while the invitation is open. */
  private fun space(id: String?, uid: String, write: Boolean = false): JSONObject {
    val s = find("spaces", id) ?: refuse(404, "not_found", "No such space")
    val m = member(s, uid) ?: refuse(404, "not_found", "No such space")
    if (m.getString("status") != "active") refuse(403, "forbidden", "Accept the invitation first")
    if (write && m.getString("role") == "viewer") refuse(403, "forbidden", "Viewers cannot change the space")
    if (write && s.optBoolean("archived")) refuse(409, "space_archived", "The space is archived")
    return s
  }

  private fun person(a: JSONObject) = JSONObject().put("userId", a.getString("userId")).put("handle", a.getString("handle"))
    .put("name", a.optString("displayName")).put("avatarUrl", JSONObject.NULL)

  private fun spaceOut(s: JSONObject, uid: String): JSONObject {
    val m = member(s, uid)!!
    val active = items(s.getJSONArray("members")).filter { it.getString("status") == "active" }
    val owed = items(coll("bills")).filter { it.getString("spaceId") == s.getString("id") && it.isNull("voidedAt") }
      .sumOf { b -> billView(b).remaining(b, uid) }
    return JSONObject().put("id", s.getString("id")).put("name", s.getString("name")).put("kind", s.getString("kind"))
      .put("ownerId", s.getString("ownerId")).put("role", m.getString("role")).put("status", m.getString("status"))
      .put("archived", s.optBoolean("archived")).put("transferTo", s.opt("transferTo") ?: JSONObject.NULL)
      .put("ownershipVersion", s.optInt("ownershipVersion"))
      .put("faces", JSONArray(active.take(4).mapNotNull { store.account(it.getString("userId")) }.map { person(it) }))
      .put("peopleCount", active.size).put("owedMinor", owed)
  }

  private fun read(q: Map<String, String>, uid: String): StubAnswer {
    val id = q["space"]
    if (id != null && q["since"] != null) {
      val since = q["since"]!!.toLongOrNull() ?: 0
      return ok(JSONObject().put("reset", false).put("changes", JSONArray(items(coll("activity"))
        .filter { it.getString("spaceId") == id && it.getLong("seq") > since }.map { it.getLong("seq") })))
    }
    if (id != null && q["settings"] != null) {
      val s = space(id, uid)
      return ok(JSONObject().put("reactions", reactions(s, "note", q["settings"]!!, uid)).put("rsvps", rsvps(q["settings"]!!)))
    }
    if (id != null && q["note"] != null && q["on"] != null) {
      space(id, uid)
      val n = find("notes", q["note"])?.takeIf { it.getString("spaceId") == id } ?: refuse(404, "not_found", "No such note")
      val on = day(q["on"])!!
      val len = ChronoUnit.DAYS.between(day(n.getString("startsOn")), day(n.getString("endsOn")))
      val occ = noteOut(n).put("startsOn", on.toString()).put("endsOn", on.plusDays(len).toString())
      return ok(JSONObject().put("note", occ).put("series", noteOut(n)))
    }
    val out = JSONObject().put("spaces", JSONArray(mine(uid).map { spaceOut(it, uid) }))
      .put("seq", items(coll("activity")).maxOfOrNull { it.getLong("seq") }?.toString() ?: "0")
    // A space the user is invited to shows in the list; its members and notes wait for the answer.
    if (id != null && find("spaces", id)?.let { member(it, uid) }?.getString("status") != "pending") {
      val s = space(id, uid)
      out.put("members", JSONArray(items(s.getJSONArray("members")).filter { it.getString("status") != "revoked" }.map { m ->
        val a = store.account(m.getString("userId"))
        JSONObject().put("userId", m.getString("userId")).put("handle", a?.optString("handle").orEmpty())
          .put("role", m.getString("role")).put("status", m.getString("status")).put("name", a?.optString("displayName"))
      }))
      val notes = inSpace("notes", id).filter { it.optString("visibility") != "private" || it.optString("createdBy") == uid }
      out.put("notes", JSONArray(notes.map { noteOut(it) }))
      q["note"]?.let { n -> out.put("revisions", JSONArray(items(coll("revisions")).filter { it.getString("noteId") == n }.reversed()
        .map { noteOut(it.getJSONObject("note")) })) }
    }
    return ok(out)
  }

  private fun noteOut(n: JSONObject) = shown(n)

  // ── Commands ─────────────────────────────────────────────────────────

  /** An envelope: applied once per operation id. */
  private fun envelope(c: StubCall, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val env = c.json
    val op = env.optString("operationId").ifBlank { c.header("Idempotency-Key").orEmpty() }
    items(coll("ops")).firstOrNull { it.getString("id") == op && it.getString("user") == uid }?.let { return it.getJSONObject("reply") }
    val cmd = env.getJSONObject("command")
    val reply = command(env.optString("spaceId").takeIf { !env.isNull("spaceId") }, cmd, me)
    if (op.isNotBlank()) coll("ops").put(JSONObject().put("id", op).put("user", uid).put("reply", reply))
    return reply
  }

  private fun log(s: JSONObject, me: JSONObject, action: String, source: String, id: String, title: String, on: String?, amount: Long = 0) =
    coll("activity").put(JSONObject().put("seq", store.newId("").toLong()).put("spaceId", s.getString("id")).put("at", store.now())
      .put("actor", JSONObject().put("name", me.optString("displayName")).put("handle", me.getString("handle")))
      .put("action", action).put("sourceType", source).put("sourceId", id).put("title", title).put("occurrenceOn", on ?: JSONObject.NULL)
      .put("amountMinor", amount))

  /** A saved row of [name]: a new one (version 0) or the stored one at the version given; else 409. */
  private fun versioned(name: String, space: String, cmd: JSONObject, uid: String): JSONObject {
    val id = cmd.getString("id")
    val row = find(name, id)
    if (row == null) {
      if (cmd.optInt("version") != 0) refuse(409, "calendar_conflict", "It was deleted")
      return JSONObject().put("id", id).put("spaceId", space).put("version", 0).put("createdBy", uid).also { coll(name).put(it) }
    }
    if (row.getString("spaceId") != space || row.optBoolean("deleted")) refuse(404, "not_found", "Not in this space")
    if (cmd.optInt("version") != row.getInt("version")) refuse(409, "calendar_conflict", "Someone changed it first")
    return row
  }

  private fun copy(from: JSONObject, to: JSONObject, vararg keys: String) = keys.forEach { k -> if (from.has(k)) to.put(k, from.get(k)) }
  private fun bump(row: JSONObject, uid: String) = row.put("version", row.getInt("version") + 1).put("updatedBy", uid).put("updatedAt", store.now())

  private fun command(spaceId: String?, cmd: JSONObject, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val action = cmd.getString("action")
    if (action == "space.create") {
      val name = cmd.optString("name").trim().ifEmpty { refuse(400, "invalid", "A space needs a name") }
      val id = store.newId("sp")
      coll("spaces").put(JSONObject().put("id", id).put("name", name).put("kind", cmd.optString("kind", "group"))
        .put("ownerId", uid).put("ownershipVersion", 0).put("archived", false)
        .put("members", JSONArray().put(JSONObject().put("userId", uid).put("role", "owner").put("status", "active"))))
      return JSONObject().put("spaceId", id)
    }
    val s = find("spaces", spaceId) ?: refuse(404, "not_found", "No such space")
    val m = member(s, uid) ?: refuse(404, "not_found", "No such space")
    if (action == "invite.accept" || action == "invite.decline") {
      if (m.getString("status") != "pending") refuse(409, "not_pending", "No open invitation")
      m.put("status", if (action == "invite.accept") "active" else "revoked")
      return JSONObject()
    }
    val manage = action in listOf("invite", "member", "owner.offer")
    space(spaceId, uid, write = !manage && action !in listOf("reaction.set", "rsvp.set", "wish.like"))
    val owner = role(s, uid) == "owner"
    if (action in listOf("invite", "owner.offer") && !owner) refuse(403, "forbidden", "Only the owner manages members")
    val sid = s.getString("id")
    val reply = JSONObject()
    when (action) {
      "invite" -> {
        val who = cmd.getString("userId")
        if (store.account(who) == null) refuse(404, "not_found", "No such person")
        val had = member(s, who)
        if (had != null && had.getString("status") != "revoked") refuse(409, "already_member", "Already in the space")
        if (items(s.getJSONArray("members")).count { it.getString("status") != "revoked" } >= 24) refuse(409, "space_limit", "The space is full")
        val role = cmd.optString("role", "editor").takeIf { it in listOf("editor", "viewer") } ?: refuse(400, "invalid", "Role is editor or viewer")
        if (had != null) had.put("role", role).put("status", "pending")
        else s.getJSONArray("members").put(JSONObject().put("userId", who).put("role", role).put("status", "pending"))
      }
      "member" -> {
        val who = member(s, cmd.getString("userId")) ?: refuse(404, "not_found", "Not a member")
        val role = cmd.getString("role")
        if (who.getString("role") == "owner") refuse(409, "owner", "The owner stays")
        if (!owner && !(role == "revoked" && who === m)) refuse(403, "forbidden", "Only the owner manages members")
        if (role == "revoked") who.put("status", "revoked") else who.put("role", role)
      }
      "owner.offer" -> {
        if (cmd.optInt("version") != s.optInt("ownershipVersion")) refuse(409, "calendar_conflict", "Ownership changed")
        s.put("transferTo", cmd.getString("userId"))
      }
      "note.save" -> {
        val row = versioned("notes", sid, cmd, uid)
        if (row.getInt("version") > 0) coll("revisions").put(JSONObject().put("noteId", row.getString("id")).put("note", JSONObject(row.toString())))
        copy(cmd, row, "title", "body", "startsOn", "endsOn", "proposal", "allDay", "startsAt", "endsAt", "location", "mapUrl",
          "category", "status", "visibility", "rrule", "assignees")
        bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else if (row.optString("status") == "completed") "completed" else "updated",
          "note", row.getString("id"), row.getString("title"), row.getString("startsOn"))
        reply.put("noteId", row.getString("id"))
      }
      "note.delete" -> {
        val row = versioned("notes", sid, cmd, uid)
        row.put("deleted", true); bump(row, uid)
        log(s, me, "deleted", "note", row.getString("id"), row.optString("title"), row.optString("startsOn"))
      }
      "reminder.set" -> (find(when (cmd.optString("source")) { "task" -> "tasks"; "goal" -> "goals"; else -> "notes" }, cmd.getString("id"))
        ?: refuse(404, "not_found", "Nothing to remind of")).put("reminderOffsets", cmd.optJSONArray("offsets") ?: JSONArray())
      "goal.save" -> {
        val row = versioned("goals", sid, cmd, uid)
        if (!row.has("createdOn")) row.put("createdOn", today().toString())
        if (cmd.optLong("targetMinor") <= 0) refuse(400, "invalid", "A goal needs a target")
        copy(cmd, row, "title", "description", "targetMinor", "targetOn", "visibility", "status", "assignees"); bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "saving", row.getString("id"), row.getString("title"), row.optString("targetOn"))
      }
      "task.delete" -> { val row = versioned("tasks", sid, cmd, uid); row.put("deleted", true); bump(row, uid) }
      "goal.delete" -> { val row = versioned("goals", sid, cmd, uid); row.put("deleted", true); bump(row, uid) }
      "goal.deposit" -> {
        val g = find("goals", cmd.getString("goalId"))?.takeIf { it.getString("spaceId") == sid && !it.optBoolean("deleted") }
          ?: refuse(404, "not_found", "No such goal")
        val amount = cmd.getLong("amountMinor")
        if (amount == 0L) refuse(400, "invalid", "An amount is needed")
        val d = JSONObject().put("id", cmd.getString("id")).put("goalId", g.getString("id")).put("amountMinor", amount)
          .put("onDate", cmd.getString("onDate")).put("note", cmd.optString("note")).put("moneyId", JSONObject.NULL)
        if (cmd.optBoolean("recordMoney")) {
          val money = JSONObject().put("id", store.newId("sm")).put("spaceId", sid).put("createdBy", uid)
            .put("kind", if (amount > 0) "expense" else "income").put("title", g.getString("title")).put("note", cmd.optString("note"))
            .put("category", "saving").put("amountMinor", Math.abs(amount)).put("date", cmd.getString("onDate"))
            .put("voidedAt", JSONObject.NULL).put("version", 1).put("history", JSONArray())
          coll("money").put(money); d.put("moneyId", money.getString("id"))
        }
        coll("deposits").put(d)
        log(s, me, "goal.deposit", "saving", g.getString("id"), g.getString("title"), cmd.getString("onDate"), amount)
      }
      "deposit.delete" -> {
        val i = items(coll("deposits")).indexOfFirst { it.getString("id") == cmd.getString("id") }
        if (i < 0) refuse(404, "not_found", "No such deposit")
        coll("deposits").remove(i)
      }
      "list.save" -> {
        val row = versioned("lists", sid, cmd, uid)
        copy(cmd, row, "name", "icon", "plannedOn", "visibility"); bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "shopping", row.getString("id"), row.getString("name"), row.optString("plannedOn").ifEmpty { null })
      }
      "item.add", "item.check", "item.update", "item.reorder" -> {
        val l = find("lists", cmd.getString("listId"))?.takeIf { it.getString("spaceId") == sid } ?: refuse(404, "not_found", "No such list")
        val its = items(coll("list_items")).filter { it.getString("listId") == l.getString("id") }
        when (action) {
          "item.add" -> coll("list_items").put(JSONObject().put("id", cmd.getString("id")).put("listId", l.getString("id"))
            .put("name", cmd.getString("name")).put("quantity", "").put("note", "").put("checked", false).put("position", its.size))
          "item.reorder" -> strs(cmd.getJSONArray("ids")).forEachIndexed { i, id -> its.firstOrNull { it.getString("id") == id }?.put("position", i) }
          else -> {
            val it = its.firstOrNull { it.getString("id") == cmd.getString("id") } ?: refuse(404, "not_found", "No such item")
            copy(cmd, it, "checked", "name", "quantity", "note")
          }
        }
      }
      "task.save" -> {
        val row = versioned("tasks", sid, cmd, uid)
        if (cmd.optString("title").isBlank()) refuse(400, "invalid", "A task needs a title")
        copy(cmd, row, "title", "description", "assignees", "dueOn", "dueAt", "priority", "status", "rrule", "rotate", "calendarVisible", "visibility", "importantNoteId")
        bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "task", row.getString("id"), row.getString("title"), row.optString("dueOn").ifEmpty { null })
      }
      "task.complete" -> {
        val row = find("tasks", cmd.getString("id"))?.takeIf { it.getString("spaceId") == sid } ?: refuse(404, "not_found", "No such task")
        val rule = row.optString("rrule").takeIf { !row.isNull("rrule") && it.isNotBlank() }
        val due = day(row.optString("dueOn"))
        if (cmd.getBoolean("done") && rule != null && due != null) {
          // A repeating task moves on to its next date; a rotating one hands over to the next assignee.
          row.put("dueOn", next(due, rule).toString())
          val who = strs(row.optJSONArray("assignees"))
          if (row.optBoolean("rotate") && who.size > 1) row.put("assignees", JSONArray(who.drop(1) + who.first()))
        } else row.put("status", if (cmd.getBoolean("done")) "done" else "pending")
        // A completion carries no version and leaves the task's own: an edit or delete opened before it still goes through.
        row.put("updatedBy", uid).put("updatedAt", store.now())
        if (cmd.getBoolean("done")) log(s, me, "completed", "task", row.getString("id"), row.getString("title"), due?.toString())
      }
      "wish.save" -> {
        val row = versioned("wishes", sid, cmd, uid)
        if (cmd.optString("title").isBlank()) refuse(400, "invalid", "A wish needs a title")
        copy(cmd, row, "title", "description", "category", "priceMinor", "url", "placeText", "lat", "lng", "currency", "marketplaceUrl", "visibility")
        if (!row.has("likedBy")) row.put("likedBy", JSONArray()).put("status", "idea").put("planLinks", JSONObject())
        bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "wishlist", row.getString("id"), row.getString("title"), null)
      }
      "wish.like" -> {
        val row = find("wishes", cmd.getString("id"))?.takeIf { it.getString("spaceId") == sid } ?: refuse(404, "not_found", "No such wish")
        val liked = strs(row.optJSONArray("likedBy")).toMutableSet()
        if (cmd.getBoolean("liked")) liked += uid else liked -= uid
        row.put("likedBy", JSONArray(liked.toList()))
      }
      "wish.delete" -> { val row = versioned("wishes", sid, cmd, uid); row.put("deleted", true); bump(row, uid) }
      "wish.plan" -> {
        val row = versioned("wishes", sid, cmd, uid)
        val on = cmd.getString("on")
        val id = java.util.UUID.randomUUID().toString()
        val title = row.getString("title")
        val made = JSONObject().put("id", id).put("version", 0).put("title", title)
        when (val make = cmd.getString("make")) {
          "event" -> command(sid, made.put("action", "note.save").put("body", row.optString("description")).put("startsOn", on).put("endsOn", on).put("category", "event"), me)
          "goal" -> command(sid, made.put("action", "goal.save").put("targetMinor", cmd.optLong("targetMinor", row.optLong("priceMinor")).coerceAtLeast(1)).put("targetOn", on), me)
          "task" -> command(sid, made.put("action", "task.save").put("dueOn", on), me)
          "list" -> command(sid, JSONObject().put("action", "list.save").put("id", id).put("version", 0).put("name", title).put("plannedOn", on), me)
          else -> refuse(400, "invalid", "Cannot make a $make")
        }
        row.getJSONObject("planLinks").put(cmd.getString("make"), id)
        row.put("plannedOn", on).put("status", "planned"); bump(row, uid)
        reply.put("id", id)
      }
      "trip.save" -> {
        val row = versioned("trips", sid, cmd, uid)
        if (cmd.optString("title").isBlank() || cmd.getString("endsOn") < cmd.getString("startsOn")) refuse(400, "invalid", "A trip needs a title and its days in order")
        copy(cmd, row, "title", "startsOn", "endsOn", "visibility", "coverFile")
        if (!row.has("billIds")) row.put("billIds", JSONArray())
        bump(row, uid)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "trip", row.getString("id"), row.getString("title"), row.getString("startsOn"))
      }
      "trip.link" -> {
        val row = versioned("trips", sid, cmd, uid)
        val link = cmd.optString("linkId").takeIf { !cmd.isNull("linkId") }
        val on = cmd.optBoolean("on", true)
        when (val kind = cmd.getString("kind")) {
          "note", "list", "goal" -> row.put("${kind}Id", if (on && link != null) link else JSONObject.NULL)
          "bill" -> {
            val bills = strs(row.optJSONArray("billIds")).toMutableList()
            if (link != null) { bills -= link; if (on) bills += link }
            row.put("billIds", JSONArray(bills))
          }
          else -> refuse(400, "invalid", "Cannot link a $kind")
        }
        bump(row, uid)
      }
      "trip.delete" -> { val row = versioned("trips", sid, cmd, uid); row.put("deleted", true); bump(row, uid) }
      "reaction.set" -> {
        val r = coll("reactions")
        val i = items(r).indexOfFirst { it.getString("id") == cmd.getString("id") && it.getString("userId") == uid && it.getString("emoji") == cmd.getString("emoji") }
        if (i >= 0) r.remove(i)
        if (cmd.getBoolean("on")) {
          r.put(JSONObject().put("spaceId", sid).put("source", cmd.optString("source", "note")).put("id", cmd.getString("id"))
            .put("userId", uid).put("emoji", cmd.getString("emoji")))
          log(s, me, "reaction.set", cmd.optString("source", "note"), cmd.getString("id"), cmd.getString("emoji"), null)
        }
      }
      "rsvp.set" -> {
        val answer = cmd.getString("answer").takeIf { it in listOf("yes", "maybe", "no") } ?: refuse(400, "invalid", "Answer yes, maybe or no")
        val r = coll("rsvps")
        val i = items(r).indexOfFirst { it.getString("id") == cmd.getString("id") && it.getString("userId") == uid }
        if (i >= 0) r.remove(i)
        r.put(JSONObject().put("id", cmd.getString("id")).put("userId", uid).put("answer", answer))
      }
      "relationship.set" -> {
        if (s.getString("kind") != "couple") refuse(400, "invalid", "Only a couple space keeps days together")
        s.put("startOn", day(cmd.getString("startOn"))?.toString() ?: refuse(400, "invalid", "A start date is needed"))
      }
      "draft.discard" -> {}
      else -> refuse(400, "invalid", "Unknown action $action")
    }
    return reply
  }

  // ── What the planner reads ───────────────────────────────────────────

  private fun next(d: LocalDate, rule: String): LocalDate = when {
    "YEARLY" in rule -> d.plusYears(1)
    "MONTHLY" in rule -> d.plusMonths(1)
    "WEEKLY" in rule -> d.plusWeeks(1)
    else -> d.plusDays(1)
  }

  /** The days a note falls on within [from]..[to] (a series repeats by its rule). */
  private fun occurrences(n: JSONObject, from: LocalDate, to: LocalDate): List<LocalDate> {
    var d = day(n.getString("startsOn")) ?: return emptyList()
    val rule = n.optString("rrule").takeIf { !n.isNull("rrule") && it.isNotBlank() } ?: return listOf(d).filter { it in from..to }
    val out = mutableListOf<LocalDate>()
    while (d <= to && out.size < 400) { if (d >= from) out += d; d = next(d, rule) }
    return out
  }

  private fun reactions(s: JSONObject, source: String, id: String, uid: String) = JSONArray(items(coll("reactions"))
    .filter { it.getString("id") == id && it.getString("spaceId") == s.getString("id") }.groupBy { it.getString("emoji") }
    .map { (e, rs) -> JSONObject().put("emoji", e).put("count", rs.size).put("mine", rs.any { it.getString("userId") == uid }).put("source", source) })

  private fun rsvps(id: String) = JSONArray(items(coll("rsvps")).filter { it.getString("id") == id }
    .map { JSONObject().put("userId", it.getString("userId")).put("answer", it.getString("answer")) })

  private fun entry(s: JSONObject, uid: String, source: String, id: String, title: String, on: String?, startsAt: Any? = null) =
    JSONObject().put("sourceType", source).put("sourceId", id).put("title", title).put("occurrenceOn", on ?: "")
      .put("startsAt", startsAt ?: JSONObject.NULL).put("rsvps", rsvps(id)).put("reactions", reactions(s, source, id, uid))

  private fun visibleNotes(s: JSONObject, uid: String) = inSpace("notes", s.getString("id"))
    .filter { it.optString("visibility") != "private" || it.optString("createdBy") == uid }

  /** The notes, tasks, goals and trips of the space dated from..to, in date order. */
  private fun timeline(s: JSONObject, uid: String, from: LocalDate, to: LocalDate): List<JSONObject> {
    val sid = s.getString("id")
    val notes = visibleNotes(s, uid).flatMap { n -> occurrences(n, from, to).map { d ->
      entry(s, uid, "note", n.getString("id"), n.getString("title"), d.toString(), n.opt("startsAt")).put("proposal", n.optBoolean("proposal"))
    } }
    val tasks = inSpace("tasks", sid).filter { it.optString("status") != "done" && day(it.optString("dueOn"))?.let { d -> d in from..to } == true }
      .map { entry(s, uid, "task", it.getString("id"), it.getString("title"), it.getString("dueOn")) }
    val goals = inSpace("goals", sid).filter { day(it.optString("targetOn"))?.let { d -> d in from..to } == true }
      .map { entry(s, uid, "saving", it.getString("id"), it.getString("title"), it.getString("targetOn")) }
    val trips = inSpace("trips", sid).filter { day(it.getString("startsOn"))!! in from..to }
      .map { entry(s, uid, "trip", it.getString("id"), it.getString("title"), it.getString("startsOn")) }
    return (notes + tasks + goals + trips).sortedBy { it.getString("occurrenceOn") }
  }

  private val important = listOf("birthday", "anniversary", "wedding", "relationship")

  private fun upcoming(s: JSONObject) = JSONArray(inSpace("notes", s.getString("id")).filter { it.optString("visibility") != "private" }
    .mapNotNull { n -> occurrences(n, today(), today().plusYears(1)).firstOrNull()?.let { n to it } }.sortedBy { it.second }.take(10)
    .map { (n, d) -> JSONObject().put("sourceId", n.getString("id")).put("title", n.getString("title")).put("category", n.optString("category", "note"))
      .put("nextOn", d.toString()).put("daysUntil", ChronoUnit.DAYS.between(today(), d)).put("occurrenceOn", d.toString()) })

  private fun daysTogether(s: JSONObject) = day(s.optString("startOn"))?.let { ChronoUnit.DAYS.between(it, today()).toInt() + 1 }

  private fun summary(s: JSONObject, uid: String): JSONObject {
    val sid = s.getString("id")
    val open = inSpace("tasks", sid).filter { it.optString("status") != "done" }
    val dates = visibleNotes(s, uid).filter { it.optString("category") in important }
      .mapNotNull { n -> occurrences(n, today(), today().plusYears(1)).firstOrNull()?.let { d -> entry(s, uid, "note", n.getString("id"), n.getString("title"), d.toString()) } }
      .sortedBy { it.getString("occurrenceOn") }.take(5)
    return JSONObject().put("daysTogether", daysTogether(s) ?: JSONObject.NULL).put("unfinishedTasks", open.size)
      .put("todayTasks", open.count { day(it.optString("dueOn")) == today() })
      .put("upcomingEvents", JSONArray(timeline(s, uid, today(), today().plusDays(30)).filter { it.getString("sourceType") == "note" }.take(5)))
      .put("importantDates", JSONArray(dates))
      .put("activeGoals", JSONArray(inSpace("goals", sid).filter { it.optString("status", "active") == "active" }.map { g ->
        JSONObject().put("id", g.getString("id")).put("name", g.getString("title")).put("percent", goal(g).getDouble("percent"))
      }))
  }

  private fun suggestions(s: JSONObject): JSONArray {
    val sid = s.getString("id")
    fun sug(key: String, id: String, title: String, on: String?) =
      JSONObject().put("key", key).put("params", JSONObject().put("id", id).put("title", title).put("on", on ?: JSONObject.NULL))
    val overdue = inSpace("tasks", sid).filter { it.optString("status") != "done" && day(it.optString("dueOn"))?.isBefore(today()) == true }
      .map { sug("task_overdue", it.getString("id"), it.getString("title"), it.getString("dueOn")) }
    // A goal is behind when less is saved than the share of its time gone by asks for.
    val behind = inSpace("goals", sid).mapNotNull { g ->
      val end = day(g.optString("targetOn")) ?: return@mapNotNull null
      val start = day(g.optString("createdOn")) ?: today()
      val span = ChronoUnit.DAYS.between(start, end).coerceAtLeast(1)
      val due = g.getLong("targetMinor") * ChronoUnit.DAYS.between(start, today()).coerceIn(0, span) / span
      if (end.isBefore(today()) || saved(g) < due || saved(g) < g.getLong("targetMinor") && end == today())
        sug("goal_behind", g.getString("id"), g.getString("title"), g.getString("targetOn")) else null
    }
    val planned = inSpace("tasks", sid).map { it.optString("importantNoteId") }.toSet()
    val dates = inSpace("notes", sid).filter { it.optString("category") in important && it.getString("id") !in planned }
      .mapNotNull { n -> occurrences(n, today(), today().plusDays(30)).firstOrNull()?.let { sug("important_date", n.getString("id"), n.getString("title"), it.toString()) } }
    return JSONArray(overdue + behind + dates)
  }

  private fun activity(s: JSONObject, before: String?): StubAnswer {
    val all = items(coll("activity")).filter { it.getString("spaceId") == s.getString("id") && (before == null || it.getLong("seq") < before.toLong()) }
      .sortedByDescending { it.getLong("seq") }
    val page = all.take(30)
    return ok(JSONObject().put("activities", JSONArray(page.map { shown(it).put("seq", it.getLong("seq").toString()) }))
      .put("next", if (all.size > 30) page.last().getLong("seq").toString() else JSONObject.NULL))
  }

  /** Notes, tasks, goals, wishes, lists, trips and money whose words hold [q] (2 letters or more). */
  private fun search(s: JSONObject, uid: String, q: String): List<JSONObject> {
    if (q.trim().length < 2) refuse(400, "invalid", "Search for 2 letters or more")
    val sid = s.getString("id")
    fun hit(vararg t: String) = t.any { it.contains(q.trim(), ignoreCase = true) }
    fun row(source: String, it: JSONObject, title: String, on: String?, body: String) =
      entry(s, uid, source, it.getString("id"), title, on).put("type", source).put("period", on ?: "").put("bodyPreview", body.take(120))
    return visibleNotes(s, uid).filter { hit(it.getString("title"), it.optString("body")) }.map { row("note", it, it.getString("title"), it.getString("startsOn"), it.optString("body")) } +
      inSpace("tasks", sid).filter { hit(it.getString("title"), it.optString("description")) }.map { row("task", it, it.getString("title"), it.optString("dueOn").ifEmpty { null }, it.optString("description")) } +
      inSpace("goals", sid).filter { hit(it.getString("title"), it.optString("description")) }.map { row("saving", it, it.getString("title"), it.optString("targetOn").ifEmpty { null }, it.optString("description")) } +
      inSpace("wishes", sid).filter { hit(it.getString("title"), it.optString("description")) }.map { row("wishlist", it, it.getString("title"), null, it.optString("description")) } +
      inSpace("lists", sid).filter { hit(it.getString("name")) }.map { row("shopping", it, it.getString("name"), it.optString("plannedOn").ifEmpty { null }, "") } +
      inSpace("trips", sid).filter { hit(it.getString("title")) }.map { row("trip", it, it.getString("title"), it.getString("startsOn"), "") } +
      items(coll("money")).filter { it.getString("spaceId") == sid && it.isNull("voidedAt") && hit(it.getString("title"), it.optString("note")) }
        .map { row("money", it, it.getString("title"), it.getString("date"), it.optString("note")) }
  }

  /** Timed notes of the given people that overlap startsAt..endsAt (the note itself left out). */
  private fun conflicts(s: JSONObject, q: Map<String, String>): JSONArray {
    val from = q["startsAt"].orEmpty()
    val to = q["endsAt"].orEmpty()
    val who = q["assignees"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
    return JSONArray(inSpace("notes", s.getString("id")).filter { n ->
      n.getString("id") != q["exclude"] && !n.isNull("startsAt") && !n.isNull("endsAt") &&
        n.getString("startsAt") < to && n.getString("endsAt") > from &&
        (who.isEmpty() || strs(n.optJSONArray("assignees")).isEmpty() || strs(n.optJSONArray("assignees")).any { it in who })
    }.map { JSONObject().put("title", it.getString("title")).put("busy", true) })
  }

  private fun relationship(s: JSONObject): JSONObject {
    val start = day(s.optString("startOn")) ?: return JSONObject()
    val years = ChronoUnit.YEARS.between(start, today()) + 1
    val together = daysTogether(s)!!
    val hundreds = (together / 100 + 1) * 100
    return JSONObject().put("relationship", JSONObject().put("daysTogether", together)
      .put("nextAnniversaryOn", start.plusYears(years).toString())
      .put("milestones", JSONArray().put(JSONObject().put("kind", "days").put("value", hundreds).put("on", start.plusDays(hundreds - 1L).toString()))
        .put(JSONObject().put("kind", "years").put("value", years).put("on", start.plusYears(years).toString()))))
  }

  private fun saved(g: JSONObject) = items(coll("deposits")).filter { it.getString("goalId") == g.getString("id") }.sumOf { it.getLong("amountMinor") }

  /** A goal with what is saved, what remains, and what each day and month left must add. */
  private fun goal(g: JSONObject): JSONObject {
    val target = g.getLong("targetMinor")
    val saved = saved(g)
    val left = (target - saved).coerceAtLeast(0)
    val days = day(g.optString("targetOn"))?.let { ChronoUnit.DAYS.between(today(), it).toInt() }
    return shown(g).put("savedMinor", saved).put("remainingMinor", left).put("percent", (saved * 1000 / target).coerceIn(0, 1000) / 10.0)
      .put("daysLeft", days ?: JSONObject.NULL)
      .put("perDayMinor", days?.takeIf { it > 0 }?.let { (left + it - 1) / it } ?: JSONObject.NULL)
      .put("perMonthMinor", days?.takeIf { it > 0 }?.let { d -> (left * 30 + d - 1) / d } ?: JSONObject.NULL)
  }

  private fun task(t: JSONObject): JSONObject {
    val due = day(t.optString("dueOn"))
    val bucket = when {
      t.optString("status") == "done" -> "done"
      due == null -> "later"
      due.isBefore(today()) -> "overdue"
      due == today() -> "today"
      due <= today().plusDays(7) -> "week"
      else -> "later"
    }
    return shown(t).put("bucket", bucket).put("occurrenceOn", due?.toString() ?: JSONObject.NULL)
  }

  private fun wish(w: JSONObject) = shown(w).put("imageUrl", w.optString("imageFile").takeIf { it.isNotEmpty() }
    ?.let { "/api/calendar/spaces/wishes/image?f=$it" } ?: JSONObject.NULL)

  private fun trip(t: JSONObject) = shown(t).put("coverUrl", t.optString("coverFile").takeIf { !t.isNull("coverFile") && it.isNotEmpty() }
    ?.let { "/api/calendar/spaces/trips/image?f=$it" } ?: JSONObject.NULL)

  /** The space's month for the calendar grid: its notes and the items dated in it. */
  private fun month(c: StubCall, uid: String): StubAnswer {
    val m = java.time.YearMonth.parse(c.query["month"])
    val s = space(c.query["space"], uid)
    val sid = s.getString("id")
    val from = m.atDay(1)
    val to = m.atEndOfMonth()
    fun act(type: String, id: String, date: String, title: String, meta: JSONObject = JSONObject()) =
      JSONObject().put("type", type).put("id", id).put("date", date).put("title", title).put("meta", meta)
    fun dated(name: String, type: String, key: String, title: String = "title") = inSpace(name, sid)
      .filter { day(it.optString(key))?.let { d -> d in from..to } == true }.map { act(type, it.getString("id"), it.getString(key), it.getString(title)) }
    val notes = visibleNotes(s, uid).flatMap { n -> occurrences(n, from, to).map { d ->
      act("sharednote", n.getString("id"), d.toString(), n.getString("title")).put("time", n.opt("startsAt") ?: JSONObject.NULL)
        .put("allDay", n.optBoolean("allDay", true)).put("category", n.optString("category", "note")).put("status", n.optString("status", "planned"))
        .put("visibility", n.optString("visibility", "shared")).put("assignees", n.optJSONArray("assignees") ?: JSONArray())
    } }
    val money = items(coll("money")).filter { it.getString("spaceId") == sid && it.isNull("voidedAt") && day(it.getString("date"))!! in from..to }
      .map { act("sharedmoney", it.getString("id"), it.getString("date"), it.getString("title"), JSONObject().put("kind", it.getString("kind")).put("amountMinor", it.getLong("amountMinor"))) }
    val bills = items(coll("bills")).filter { it.getString("spaceId") == sid && it.isNull("voidedAt") && day(it.getString("date"))!! in from..to }
      .map { act("sharedbill", it.getString("id"), it.getString("date"), it.getString("title")) }
    val acts = notes + dated("tasks", "sharedtask", "dueOn").filter { find("tasks", it.getString("id"))!!.optBoolean("calendarVisible", true) } +
      dated("lists", "sharedshopping", "plannedOn", "name") + money + bills + dated("goals", "sharedsaving", "targetOn") +
      dated("wishes", "sharedwish", "plannedOn") + dated("trips", "sharedtrip", "startsOn")
    return ok(JSONObject().put("month", m.toString()).put("timezone", "Asia/Bangkok").put("activities", JSONArray(acts)))
  }

  // ── Shared money ─────────────────────────────────────────────────────

  /** What a bill's people owe and have paid (the collector's share counts as paid). */
  private inner class BillView(val claims: List<JSONObject>) {
    fun due(b: JSONObject, u: String) = items(b.getJSONArray("allocations")).firstOrNull { it.getString("userId") == u }?.getLong("amountMinor") ?: 0
    fun paid(b: JSONObject, u: String) = if (u == b.getString("collectorId")) due(b, u)
      else claims.filter { it.getString("payerId") == u && it.getString("status") == "confirmed" }.sumOf { it.getLong("amountMinor") }
    fun pending(u: String) = claims.filter { it.getString("payerId") == u && it.getString("status") == "pending" }.sumOf { it.getLong("amountMinor") }
    fun remaining(b: JSONObject, u: String) = (due(b, u) - paid(b, u) - pending(u)).coerceAtLeast(0)
  }

  /** One bill as [uid] sees it: each person's share, paid, pending and left, and the claims. */
  private fun billCard(id: String?, uid: String): JSONObject {
    val b = find("bills", id) ?: refuse(404, "not_found", "No such bill")
    space(b.getString("spaceId"), uid)
    val v = billView(b)
    val collector = b.getString("collectorId")
    val people = strs(b.optJSONArray("members")).map { u ->
      JSONObject().put("userId", u).put("name", store.account(u)?.optString("displayName") ?: JSONObject.NULL).put("amountMinor", v.due(b, u))
        .put("paidMinor", v.paid(b, u)).put("pendingMinor", v.pending(u)).put("remainingMinor", v.remaining(b, u))
        .put("status", if (v.remaining(b, u) > 0) "owes" else if (v.pending(u) > 0) "pending" else "paid")
    }
    val me = people.firstOrNull { it.getString("userId") == uid }
    return JSONObject().put("bill", JSONObject().put("id", b.getString("id")).put("spaceId", b.getString("spaceId")).put("title", b.getString("title"))
        .put("date", b.getString("date")).put("totalMinor", b.getLong("totalMinor")).put("voided", !b.isNull("voidedAt")).put("version", b.getInt("version"))
        .put("category", b.opt("category") ?: JSONObject.NULL)
        .put("collector", JSONObject().put("userId", collector).put("name", store.account(collector)?.optString("displayName"))))
      .put("me", JSONObject().put("inBill", me != null).put("isCollector", uid == collector).put("amountMinor", me?.getLong("amountMinor") ?: 0L)
        .put("paidMinor", me?.getLong("paidMinor") ?: 0L).put("pendingMinor", me?.getLong("pendingMinor") ?: 0L)
        .put("remainingMinor", me?.getLong("remainingMinor") ?: 0L).put("canDelete", uid == collector))
      .put("progress", JSONObject().put("paidPeople", people.count { it.getString("status") == "paid" }).put("totalPeople", people.size)
        .put("outstandingMinor", people.sumOf { it.getLong("remainingMinor") }).put("done", people.all { it.getString("status") == "paid" }))
      .put("promptpay", b.optString("promptpay")).put("people", JSONArray(people))
      .put("claims", JSONArray(v.claims.map { c -> shown(c).put("method", "manual") }))
  }

  private fun billView(b: JSONObject) = BillView(items(coll("claims")).filter { it.getString("billId") == b.getString("id") })

  private fun financeRead(s: JSONObject, uid: String, q: Map<String, String>): JSONObject {
    val sid = s.getString("id")
    val month = q["month"].orEmpty()
    fun mine(r: JSONObject, date: String) = r.getString("spaceId") == sid && (q["item"]?.let { r.getString("id") == it }
      ?: (date.startsWith(month) && (q["day"] == null || date == q["day"])))
    val money = items(coll("money")).filter { mine(it, it.getString("date")) }.sortedByDescending { it.getString("date") }
    val bills = items(coll("bills")).filter { mine(it, it.getString("date")) }.sortedByDescending { it.getString("date") }
    val live = money.filter { it.isNull("voidedAt") }
    val out = JSONObject().put("money", JSONArray(money.map { shown(it).apply { remove("history") } }))
      .put("bills", JSONArray(bills.map { b -> shown(b).put("receiptUrl", b.optString("receiptFileId").takeIf { it.isNotEmpty() }
        ?.let { "https://planner.example/api/calendar/spaces/finance/receipt?f=$it" } ?: JSONObject.NULL) }))
      .put("claims", shown(items(coll("claims")).filter { c -> bills.any { it.getString("id") == c.getString("billId") } }))
      .put("totals", JSONObject().put("incomeMinor", live.filter { it.getString("kind") == "income" }.sumOf { it.getLong("amountMinor") })
        .put("expenseMinor", live.filter { it.getString("kind") == "expense" }.sumOf { it.getLong("amountMinor") }))
    q["item"]?.let { id -> find("money", id)?.let { out.put("history", it.optJSONArray("history") ?: JSONArray()) } }
    return out
  }

  /** A finance envelope ({spaceId, operationId, command}) or a receipt set on a bill; once per key. */
  private fun finance(c: StubCall, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val b = c.json
    val key = c.header("Idempotency-Key").orEmpty()
    items(coll("finance_ops")).firstOrNull { it.getString("id") == key && it.getString("user") == uid }?.let { return it.getJSONObject("reply") }
    val sid = b.optString("spaceId").ifEmpty { b.optString("space") }
    val s = runCatching { space(sid, uid, write = true) }.getOrElse { if (it is Refusal && it.status == 403) refuse(403, "finance_denied", it.message!!) else throw it }
    val cmd = if (b.optString("op") == "setReceipt") JSONObject().put("type", "setReceipt").put("id", b.getString("billId")).put("receipt", b.getString("receipt"))
      else b.getJSONObject("command")
    val row = financeCommand(s, cmd, me)
    val reply = JSONObject().put("mutation", JSONObject().put("opId", key.ifEmpty { store.newId("op") }).put("version", row.getInt("version")))
    if (key.isNotEmpty()) coll("finance_ops").put(JSONObject().put("id", key).put("user", uid).put("reply", reply))
    return reply
  }

  private fun financeCommand(s: JSONObject, cmd: JSONObject, me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val sid = s.getString("id")
    val what = cmd.optString("action").ifEmpty { cmd.optString("type") }
    fun stored(name: String, id: String?) = find(name, id)?.takeIf { it.getString("spaceId") == sid } ?: refuse(404, "not_found", "Not in this space")
    fun checkVersion(row: JSONObject) { if (!cmd.isNull("version") && cmd.has("version") && cmd.getInt("version") != row.getInt("version")) refuse(409, "calendar_conflict", "Someone changed it first") }
    fun amount(o: JSONObject) = o.optLong("amountMinor").takeIf { it in 1..10_000_000_000L } ?: refuse(400, "invalid", "An amount is needed")
    return when (what) {
      "money.create", "money.update", "money.save" -> {
        val row = if (what == "money.create" || find("money", cmd.optString("id")) == null) JSONObject().put("id", cmd.optString("id").ifEmpty { store.newId("sm") })
          .put("spaceId", sid).put("createdBy", uid).put("version", 0).put("voidedAt", JSONObject.NULL).put("history", JSONArray()).also { coll("money").put(it) }
          else stored("money", cmd.getString("id")).also { checkVersion(it) }
        if (row.getInt("version") > 0) row.getJSONArray("history").put(JSONObject().put("version", row.getInt("version")).put("changedBy", uid).put("changedAt", store.now())
          .put("snapshot", JSONObject().put("title", row.getString("title")).put("occurred_on", row.getString("date")).put("amount_minor", row.getLong("amountMinor"))))
        val kind = cmd.optString("kind").takeIf { it in listOf("income", "expense") } ?: refuse(400, "invalid", "Income or expense")
        row.put("kind", kind).put("title", cmd.getString("title").trim().ifEmpty { refuse(400, "invalid", "A title is needed") })
          .put("note", cmd.optString("note")).put("category", cmd.optString("category")).put("amountMinor", amount(cmd))
          .put("date", cmd.getString("date")).put("version", row.getInt("version") + 1)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "money", row.getString("id"), row.getString("title"), row.getString("date"), row.getLong("amountMinor"))
        row
      }
      "bill.create", "bill.update", "bill.save" -> {
        val row = if (what == "bill.create" || find("bills", cmd.optString("id")) == null) JSONObject().put("id", cmd.optString("id").ifEmpty { store.newId("sb") })
          .put("spaceId", sid).put("collectorId", uid).put("version", 0).put("voidedAt", JSONObject.NULL).also { coll("bills").put(it) }
          else stored("bills", cmd.getString("id")).also { checkVersion(it) }
        val claimed = items(coll("claims")).any { it.getString("billId") == row.getString("id") }
        row.put("title", cmd.getString("title").trim().ifEmpty { refuse(400, "invalid", "A title is needed") }).put("date", cmd.getString("date"))
          .put("note", cmd.optString("note")).put("promptpay", cmd.optString("promptpay")).put("category", cmd.opt("category") ?: JSONObject.NULL)
        if (cmd.has("items") && !claimed) {
          val people = strs(cmd.optJSONArray("members"))
          if (people.isEmpty() || people.size > 24) refuse(400, "invalid", "A bill has 1 to 24 people")
          // Each line is shared evenly by its people; what does not divide goes to the first of them.
          val share = linkedMapOf<String, Long>().apply { people.forEach { put(it, 0) } }
          val lines = items(cmd.getJSONArray("items"))
          lines.forEach { l ->
            val who = strs(l.optJSONArray("memberIds")).ifEmpty { people }
            if (who.any { it !in people }) refuse(400, "invalid", "A line's people are on the bill")
            val a = amount(l)
            who.forEachIndexed { i, u -> share[u] = share[u]!! + a / who.size + if (i == 0) a % who.size else 0 }
          }
          row.put("items", JSONArray(lines)).put("members", JSONArray(people)).put("totalMinor", lines.sumOf { it.getLong("amountMinor") })
            .put("allocations", JSONArray(share.map { (u, a) -> JSONObject().put("userId", u).put("amountMinor", a) }))
        }
        if (row.getInt("version") == 0) cmd.optString("moneyId").takeIf { it.isNotEmpty() }?.let { row.put("moneyId", it) }
        if (row.getInt("version") == 0 && cmd.optBoolean("recordExpense")) coll("money").put(JSONObject().put("id", store.newId("sm")).put("spaceId", sid)
          .put("createdBy", uid).put("kind", "expense").put("title", row.getString("title")).put("note", "").put("category", "bill")
          .put("amountMinor", row.getLong("totalMinor")).put("date", row.getString("date")).put("voidedAt", JSONObject.NULL).put("version", 1).put("history", JSONArray()))
        row.put("version", row.getInt("version") + 1)
        log(s, me, if (row.getInt("version") == 1) "created" else "updated", "bill", row.getString("id"), row.getString("title"), row.getString("date"), row.getLong("totalMinor"))
        row
      }
      "money.void", "bill.void" -> {
        val row = stored(if (what == "money.void") "money" else "bills", cmd.getString("id")).also { checkVersion(it) }
        if (row.getString(if (what == "money.void") "createdBy" else "collectorId") != uid && s.getString("ownerId") != uid) refuse(403, "finance_denied", "Only its maker voids it")
        row.put("voidedAt", store.now()).put("version", row.getInt("version") + 1)
      }
      "bill.claim" -> {
        val bill = stored("bills", cmd.getString("billId"))
        if (!bill.isNull("voidedAt")) refuse(409, "calendar_conflict", "The bill was voided")
        val left = billView(bill).remaining(bill, uid)
        val a = amount(cmd)
        if (a > left) refuse(400, "invalid", "More than you owe")
        coll("claims").put(JSONObject().put("id", store.newId("cl")).put("billId", bill.getString("id")).put("payerId", uid)
          .put("amountMinor", a).put("note", cmd.optString("note")).put("status", "pending"))
        bill
      }
      "claim.confirm", "claim.reject" -> {
        val claim = find("claims", cmd.getString("claimId")) ?: refuse(404, "not_found", "No such claim")
        val bill = stored("bills", claim.getString("billId"))
        if (bill.getString("collectorId") != uid) refuse(403, "finance_denied", "Only the collector confirms")
        claim.put("status", if (what == "claim.confirm") "confirmed" else "rejected")
        bill
      }
      "setReceipt" -> stored("bills", cmd.getString("id")).put("receiptFileId", cmd.getString("receipt"))
        .also { if (find("pictures", cmd.getString("receipt")) == null) refuse(400, "invalid", "No such picture") }
      else -> refuse(400, "invalid", "Unknown command $what")
    }
  }
}

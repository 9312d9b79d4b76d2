/*
 * Wraps the HTTP endpoints behind one bill's detail screen and the user's payment-receiver and
 * finance settings. card fetches a bill's JSON and parse maps its bill, me, progress, people and
 * claims sections into one immutable Card. command wraps a client command in a space-scoped
 * envelope and hands it to SharedFinanceApi. slip uploads a payment-slip image. Every receiver
 * call returns the whole list from the server's response, so callers can replace their list after
 * each change.
 */
package app.renvatia.net

import android.content.Context

import java.util.UUID

import org.json.JSONObject

/**
 * Bill detail, progress, slip/manual claims, and collector receiver management.
 */
object BillChatApi {

    /**
     * One participant's row in a Card; missing numeric fields arrive as 0 because parse reads them
     * with optLong.
     */
    data class Person(
        val userId: String, val name: String, val avatarUrl: String?,
        val amountMinor: Long, val paidMinor: Long, val pendingMinor: Long,
        val remainingMinor: Long, val status: String,
    )

    /**
     * senderName, senderBank and paidAt come from an optional nested "verified" object and stay
     * null when the claim has none.
     */
    data class Claim(
        val id: String, val payerId: String, val amountMinor: Long,
        val method: String, val status: String, val senderName: String?,
        val senderBank: String? = null, val paidAt: String? = null,
        val slipUrl: String? = null,
    )

    /**
     * Immutable snapshot of one bill as the current user sees it: bill fields, the user's own
     * share, group progress, and the people and claims lists.
     */
    data class Card(
        val id: String, val spaceId: String, val title: String, val date: String,
        val totalMinor: Long, val collectorId: String, val collectorName: String,
        val voided: Boolean, val inBill: Boolean, val isCollector: Boolean,
        val amountMinor: Long, val paidMinor: Long, val pendingMinor: Long,
        val remainingMinor: Long, val promptpay: String?, val people: List<Person>,
        val paidPeople: Int, val totalPeople: Int, val outstandingMinor: Long,
        val done: Boolean, val claims: List<Claim>, val version: Int = 0,
        val canDelete: Boolean = false,
        val category: String? = null,
    )

    data class Receiver(
        val id: String, val promptpay: String, val label: String, val isDefault: Boolean,
    )

    /** Turns a server-relative path into an absolute URL; absolute URLs pass through. */
    private fun abs(url: String?) = url?.let { if (it.startsWith("http")) it else "https://bills.example$it" }

    /**
     * The no-store header asks for a fresh copy on each call; parse throws JSONException if bill,
     * me, progress or bill.collector is absent.
     */
    suspend fun card(context: Context, billId: String): Card =
        parse(
            ApiClient.call(
                context,
                "GET",
                "/api/calendar/spaces/bill?bill=$billId",
                headers = mapOf("Cache-Control" to "no-store"),
            ).json()
        )

    /**
     * A new random operationId is generated on every call, so calling this again sends a distinct
     * operation rather than a repeat.
     */
    suspend fun command(context: Context, spaceId: String, command: JSONObject) {
        val op = UUID.randomUUID().toString()
        // The operation id is the request's idempotency key too.
        SharedFinanceApi.send(context, JSONObject().put("spaceId", spaceId).put("operationId", op).put("command", command), op)
    }

    suspend fun slip(context: Context, billId: String, bytes: ByteArray, mime: String): Long {
        // Any mime other than png or webp, including unknown types, gets a .jpg filename, while
        // the mime itself is still sent as given.
        val ext = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
        // Returns amountMinor from the response, or 0 when the response has no such field.
        return ApiClient.postFile(
            context, "/api/calendar/spaces/bill/slip", "slip", "slip.$ext", mime,
            bytes, mapOf("billId" to billId), 90_000L,
        ).optLong("amountMinor")
    }

    suspend fun receivers(context: Context): List<Receiver> =
        ApiClient.get(context, "/api/settings/payment-receivers").receivers()

    suspend fun addReceiver(context: Context, promptpay: String, label: String, isDefault: Boolean = false): List<Receiver> =
        ApiClient.post(context, "/api/settings/payment-receivers",
            JSONObject().put("promptpay", promptpay).put("label", label).put("isDefault", isDefault)).receivers()

    suspend fun removeReceiver(context: Context, id: String): List<Receiver> =
        ApiClient.delete(context, "/api/settings/payment-receivers?id=$id").receivers()

    /**
     * PATCH with an empty JSON body; only the id query parameter selects the receiver.
     */
    suspend fun makeDefault(context: Context, id: String): List<Receiver> =
        ApiClient.call(context, "PATCH", "/api/settings/payment-receivers?id=$id", JSONObject())
            .json().receivers()

    /**
     * Treated as enabled when the server omits the flag.
     */
    suspend fun autoBillExpense(context: Context): Boolean =
        ApiClient.get(context, "/api/settings/finance-prefs").optBoolean("autoBillExpense", true)

    /**
     * Reports the server's stored value, falling back to the requested value if the response lacks
     * it.
     */
    suspend fun setAutoBillExpense(context: Context, enabled: Boolean): Boolean =
        ApiClient.call(context, "PUT", "/api/settings/finance-prefs", JSONObject().put("autoBillExpense", enabled))
            .json().optBoolean("autoBillExpense", enabled)

    /**
     * Missing fields become empty strings or false rather than null.
     */
    private fun JSONObject.receivers() = objects("receivers").map {
        Receiver(it.optString("id"), it.optString("promptpay"), it.optString("label"), it.optBoolean("isDefault"))
    }

    /**
     * Requires the bill, me, progress and bill.collector objects; other fields fall back to empty
     * strings, 0 or false.
     */
    internal fun parse(j: JSONObject): Card {
        val bill = j.getJSONObject("bill"); val me = j.getJSONObject("me"); val prog = j.getJSONObject("progress")
        // canDelete defaults to isCollector when the server omits it, and version defaults to 0.
        return Card(
            bill.optString("id"), bill.optString("spaceId"), bill.optString("title"), bill.optString("date"),
            bill.optLong("totalMinor"), bill.getJSONObject("collector").optString("userId"), bill.getJSONObject("collector").optString("name"),
            bill.optBoolean("voided"), me.optBoolean("inBill"), me.optBoolean("isCollector"),
            me.optLong("amountMinor"), me.optLong("paidMinor"), me.optLong("pendingMinor"), me.optLong("remainingMinor"),
            j.stringOrNull("promptpay"),
            j.objects("people").map {
                Person(it.optString("userId"), it.optString("name"), abs(it.stringOrNull("avatarUrl")),
                    it.optLong("amountMinor"), it.optLong("paidMinor"), it.optLong("pendingMinor"), it.optLong("remainingMinor"), it.optString("status"))
            },
            prog.optInt("paidPeople"), prog.optInt("totalPeople"), prog.optLong("outstandingMinor"), prog.optBoolean("done"),
            j.objects("claims").map {
                // A claim without a method field is treated as "manual".
                Claim(it.optString("id"), it.optString("payerId"), it.optLong("amountMinor"), it.optString("method", "manual"),
                    it.optString("status"), it.optJSONObject("verified")?.stringOrNull("senderName"),
                    it.optJSONObject("verified")?.stringOrNull("senderBank"), it.optJSONObject("verified")?.stringOrNull("date"),
                    abs(it.stringOrNull("slipUrl")))
            },
            bill.optInt("version"), me.optBoolean("canDelete", me.optBoolean("isCollector")),
            bill.stringOrNull("category"),
        )
    }
}

/*
 * Wraps the shared-space finance endpoint. `read` builds a GET query, calls `ApiClient` with
 * caching disabled and maps the JSON reply through `parse` into a `Page` of money entries, bills,
 * payment claims, totals and history rows. `Page` answers per-user questions about a bill by
 * combining the bill's allocations with confirmed and pending claims. `send` and `setReceipt` POST
 * mutations under an idempotency key and return either `SpaceMutationOutcome.Error` or `Done`.
 * `amountMinor` checks typed amounts before they become minor units.
 */
package app.renvatia.net

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client for the shared-space finance endpoint. */
object SharedFinanceApi {
    /**
     * The same path serves the GET reads and the POST mutations.
     */
    const val PATH = "/api/calendar/spaces/finance"

    /**
     * Amounts are whole minor units held in a Long, and `voidedAt` stays null for entries that
     * have not been voided.
     */
    data class Money(
        val id: String, val spaceId: String, val createdBy: String, val kind: String,
        val title: String, val note: String, val category: String, val amountMinor: Long,
        val date: String, val voidedAt: String?, val version: Int,
    )

    data class Line(val label: String, val amountMinor: Long, val memberIds: List<String>)
    /**
     * One user's share of a bill. `paid` and `remaining` look up this share by user id.
     */
    data class Allocation(val userId: String, val amountMinor: Long)

    /**
     * `note` and `promptpay` arrive through `optString`, so a missing key becomes an empty string.
     * The nullable receipt and category fields come from `stringOrNull`.
     */
    data class Bill(
        val id: String, val spaceId: String, val collectorId: String, val title: String,
        val note: String, val date: String, val items: List<Line>, val members: List<String>,
        val allocations: List<Allocation>, val totalMinor: Long, val voidedAt: String?,
        val version: Int, val promptpay: String = "",
        val category: String? = null,
        val receiptUrl: String? = null,
        val receiptOriginal: String? = null,
        val receiptFileId: String? = null,
    )

    data class Claim(val id: String, val billId: String, val payerId: String,
        val amountMinor: Long, val status: String)

    /** Read-only history row. */
    data class History(val version: Int, val changedBy: String, val changedAt: String,
        val title: String, val date: String, val amountMinor: Long)

    /**
     * All defaults let `Page()` stand for an empty result with zero totals.
     */
    data class Page(
        val money: List<Money> = emptyList(),
        val bills: List<Bill> = emptyList(),
        val claims: List<Claim> = emptyList(),
        val next: String? = null,
        val incomeMinor: Long = 0, val expenseMinor: Long = 0,
        val history: List<History> = emptyList(),
    ) {
        // The collector's own share counts as already paid. Any other user only gets credit for
        // claims on this bill that are "confirmed".
        fun paid(bill: Bill, user: String): Long =
            if (user == bill.collectorId)
                bill.allocations.firstOrNull { it.userId == user }?.amountMinor ?: 0
            else (claims.filter {
                it.billId == bill.id && it.payerId == user && it.status == "confirmed"
            }).sumOf { it.amountMinor }

        // Sums this user's claims on the bill whose status is "pending". These are counted
        // separately from `paid`.
        fun pending(bill: Bill, user: String): Long = claims.filter {
            it.billId == bill.id && it.payerId == user && it.status == "pending"
        }.sumOf { it.amountMinor }

        /** Due − confirmed − pending, never below zero. */
        fun remaining(bill: Bill, user: String): Long {
            val due = bill.allocations.firstOrNull { it.userId == user }?.amountMinor ?: 0
            // Example: due 500, confirmed 200 and pending 400 gives -100, which is clamped to 0.
            // For the collector, `paid` equals `due`, so only 0 or a clamped value can result.
            return maxOf(0, due - paid(bill, user) - pending(bill, user))
        }
    }

    suspend fun read(context: Context, space: String, month: String,
        kind: String, day: String? = null, after: String? = null,
        item: String? = null
    ): Page {
        // Optional parameters are left out entirely when null. `space`, `month` and `kind` are
        // always sent.
        val query = buildString {
            append("space=").append(space).append("&month=").append(month)
            append("&kind=").append(kind)
            if (day != null) append("&day=").append(day)
            if (after != null) append("&after=").append(after)
            if (item != null) append("&item=").append(item)
        }
        // The no-store header asks for a fresh reply, so balances reflect the latest claims.
        val response = ApiClient.call(context, "GET", "$PATH?$query", null,
            headers = mapOf("Cache-Control" to "no-store"),
            userId = RenvaTiaAuth.userId(context))
        return parse(response.json())
    }

    /**
     * Required fields use `getX` calls, which throw `JSONException` when a key is missing or has
     * the wrong type. A single malformed row therefore fails the whole parse rather than being
     * skipped.
     */
    internal fun parse(j: JSONObject): Page {
        return Page(
            money = j.objects("money").map { row ->
                Money(row.getString("id"), row.getString("spaceId"), row.getString("createdBy"),
                    row.getString("kind"), row.getString("title"), row.optString("note"),
                    row.optString("category"), row.getLong("amountMinor"), row.getString("date"),
                    row.stringOrNull("voidedAt"), row.getInt("version"))
            },
            bills = j.objects("bills").map { row ->
                Bill(row.getString("id"), row.getString("spaceId"), row.getString("collectorId"),
                    row.getString("title"), row.optString("note"), row.getString("date"),
                    row.objects("items").map {
                        // `strings` yields an empty list when `memberIds` is absent, so a line
                        // without members still parses.
                        Line(it.getString("label"), it.getLong("amountMinor"), it.strings("memberIds"))
                    },
                    row.strings("members"),
                    row.objects("allocations").map {
                        Allocation(it.getString("userId"), it.getLong("amountMinor"))
                    },
                    row.getLong("totalMinor"), row.stringOrNull("voidedAt"), row.getInt("version"),
                    row.optString("promptpay"), row.stringOrNull("category"),
                    row.stringOrNull("receiptUrl"), row.stringOrNull("receiptOriginal"),
                    row.stringOrNull("receiptFileId"))
            },
            claims = j.objects("claims").map { row ->
                Claim(row.getString("id"), row.getString("billId"), row.getString("payerId"),
                    row.getLong("amountMinor"), row.getString("status"))
            },
            next = j.stringOrNull("next"),
            incomeMinor = j.optJSONObject("totals")?.optLong("incomeMinor") ?: 0,
            expenseMinor = j.optJSONObject("totals")?.optLong("expenseMinor") ?: 0,
            history = j.objects("history").map { row ->
                val snapshot = row.getJSONObject("snapshot")
                // Title, date and amount are read from the nested `snapshot`, which uses
                // snake_case keys, unlike the camelCase keys elsewhere.
                History(row.getInt("version"), row.getString("changedBy"),
                    row.getString("changedAt"), snapshot.getString("title"),
                    snapshot.getString("occurred_on"), snapshot.getLong("amount_minor"))
            },
        )
    }

    /**
     * The caller supplies the idempotency key, so a retried body can reuse it. `NonCancellable`
     * lets the request and its result handling finish even if the calling coroutine is cancelled.
     * The result is either `Error` or `Done`.
     */
    suspend fun send(context: Context, body: JSONObject, idempotencyKey: String): Any = withContext(NonCancellable) {
        val response = ApiClient.call(context, "POST", PATH, body, headers = mapOf("Idempotency-Key" to idempotencyKey),
            userId = RenvaTiaAuth.userId(context))
        // The contract code "finance_denied" maps to `DENIED`, and every other non-2xx reply maps
        // to `SYNC`. The message falls back to "Failed:" plus the status.
        if (response.status !in 200..299) return@withContext SpaceMutationOutcome.Error(
            if (response.contractCode == "finance_denied") SyncFailureUi.DENIED else SyncFailureUi.SYNC,
            response.message("Failed") ?: "Failed:${response.status}")
        // A 2xx reply must carry a `mutation` object holding `opId` and `version`, otherwise
        // `getJSONObject` or `getString` throws.
        val mutation = response.json().getJSONObject("mutation")
        SpaceMutationOutcome.Done(OpId.parse(mutation.getString("opId")), mutation.getInt("version"))
    }

    /** Sets the receipt of one bill. */
    suspend fun setReceipt(context: Context, spaceId: String, billId: String, receipt: String): Any = withContext(NonCancellable) {
        // Each call builds its own body with op "setReceipt" and generates a fresh random UUID as
        // the idempotency key.
        val response = ApiClient.call(context, "POST", PATH,
            JSONObject().put("space", spaceId).put("op", "setReceipt")
                .put("billId", billId).put("receipt", receipt),
            headers = mapOf("Idempotency-Key" to java.util.UUID.randomUUID().toString()),
            userId = RenvaTiaAuth.userId(context))
        if (response.status !in 200..299) return@withContext SpaceMutationOutcome.Error(
            if (response.contractCode == "finance_denied") SyncFailureUi.DENIED else SyncFailureUi.SYNC,
            response.message("Failed") ?: "Failed:${response.status}")
        val mutation = response.json().getJSONObject("mutation")
        SpaceMutationOutcome.Done(OpId.parse(mutation.getString("opId")), mutation.getInt("version"))
    }

    /** Parses a typed amount into minor units: digits with at most two decimals,
        from 1 up to 10,000,000,000 minor units; anything else is null. */
    fun amountMinor(raw: String): Long? {
        // A comma is accepted as the decimal separator, so "12,5" is treated as "12.5".
        val clean = raw.trim().replace(',', '.')
        // The text must start and end with a digit, so ".5", "5." and "-3" return null.
        if (clean.isEmpty() || clean.first() !in '0'..'9' || clean.last() !in '0'..'9') return null
        if (clean.count { it == '.' } > 1 || clean.any { it !in '0'..'9' && it != '.' }) return null
        // Example: "1.234" has three decimals and returns null.
        if (clean.substringAfter('.', "").length > 2) return null
        return runCatching {
            // `UNNECESSARY` cannot throw here, because at most two decimals remain. "12.5" becomes
            // 12.50, then 1250. `longValueExact` throws on overflow, and `runCatching` turns that
            // into null. A value of 0 fails the range check and also yields null.
            BigDecimal(clean).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
        }.getOrNull()?.takeIf { it in 1..10_000_000_000L }
    }

    /**
     * Returns an empty list when the key is missing or is not an array.
     */
    private fun JSONObject.strings(key: String) = optJSONArray(key)?.let { array ->
        (0 until array.length()).map { array.getString(it) }
    } ?: emptyList()
}

/*
 * Holds one editable shared-finance entry, either a bill split among members or a single income or
 * expense record, and turns it into a JSON command for SharedFinanceApi. Callers pass the same
 * bill flag to valid and command. Both read bill items through lines, so by-people splits are
 * computed the same way when checking and when sending. A set version switches every action from
 * create to update.
 */
package app.renvatia.ui

import app.renvatia.net.BillSplit
import app.renvatia.net.PromptPay
import app.renvatia.net.SharedFinanceApi
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Amounts stay as typed text; members listed in automatic take whatever remains of total after the
 * manual amounts.
 */
data class FinanceDraft(val id:String = UUID.randomUUID().toString(), val title:String="", val date:String, val note:String="", val kind:String="expense", val amount:String="", val category:String="", val members:List<String> = emptyList(), val items:List<FinanceLineDraft> = emptyList(), val version:Int?=null, val byPeople:Boolean=false, val total:String="", val amounts:Map<String,String> = emptyMap(), val automatic:List<String> = emptyList(), val promptpay:String="", val moneyId:String?=null, val moneyTitle:String="", val recordExpense:Boolean=true, val locked:Boolean=false, val receiptUri:String?=null, val receiptPreview:String?=null, val receiptFileId:String?=null, val receiptBase:String?=null, val receiptMime:String?=null) {
    /**
     * name maps member ids to the labels of by-people items.
     */
    fun command(bill: Boolean, name: (String) -> String = { it }) = JSONObject().put("action", if (bill) if (version != null) "bill.update" else "bill.create" else if (version != null) "money.update" else "money.create").put("id", id).put("title", title.trim()).put("date", date).put("note", note).apply {
        if (bill) {
            put("promptpay", promptpay)
            if (BILL_CATEGORIES.contains(category)) put("category", category)
            // A locked bill sends no members or items, only its header fields.
            if (!locked) {
                put("members", JSONArray(members))
                put("items", JSONArray(lines(name).map { JSONObject().put("label", it.label.trim()).put("amountMinor", SharedFinanceApi.amountMinor(it.amount)).put("memberIds", JSONArray(it.memberIds)) }))
            }
            // On create, a linked moneyId makes recordExpense go out as false.
            if (version != null) put("version", version) else { moneyId?.let { put("moneyId", it) }; put("recordExpense", recordExpense && moneyId == null) }
        } else {
            if (version != null) put("version", version)
            put("kind", kind).put("amountMinor", SharedFinanceApi.amountMinor(amount)).put("category", category)
        }
    }
    fun lines(name: (String) -> String = { it }) = if (!byPeople) items else {
        // Commas become dots so comma-decimal input is split correctly.
        val computed = BillDraft(spentOn = date, receiptTotal = total.replace(',','.'), people = members.map { BillPersonDraft(name(it), paid = it in automatic) }, amounts = members.map { amounts[it].orEmpty().replace(',', '.') }).computedAmounts()
        // Minor units are scaled back two places, e.g. 12345 gives "123.45"; members whose share
        // does not parse are dropped.
        members.mapIndexed { index, id -> FinanceLineDraft(id, name(id), BigDecimal.valueOf(BillSplit.satang(computed[index]), 2).toPlainString(), listOf(id)) }.filter { SharedFinanceApi.amountMinor(it.amount) != null }
    }
    /**
     * A bad date yields false, not an exception. Bill lines must then number 1 to 300, each
     * labelled, priced and tied only to listed members, summing to at most 10,000,000,000 minor
     * units.
     */
    fun valid(bill: Boolean) = title.isNotBlank() && title.length <= 200 && note.length <= 2000 && category.length <= 80 && runCatching { val y = LocalDate.parse(date).year; y in 1900..2200 }.getOrDefault(false) && (!bill || BILL_CATEGORIES.contains(category)) && if (!bill) listOf("income", "expense").contains(kind) && SharedFinanceApi.amountMinor(amount) != null else members.isNotEmpty() && members.size <= 24 && promptpay.length <= 32 && PromptPay.payload(promptpay,1.0) != null && (!byPeople || run {
        val cents = SharedFinanceApi.amountMinor(total) ?: return@run false
        // A literal "0" or "0.00" counts as zero without going through amountMinor; any other
        // unparseable share invalidates the draft.
        val values = members.filter { it !in automatic }.map { member -> amounts[member].orEmpty().let { if (it.trim() == "0" || it.trim() == "0.00") 0L else SharedFinanceApi.amountMinor(it) } }
        if (values.any { it == null }) false else {
            // Example: a total of 100.00 is 10000; manual shares of 30 and 20 sum to 5000, which
            // is valid only if another member is automatic.
            val extra = values.sumOf { it!! }
            // Manual shares must match the total exactly unless someone takes the remainder automatically
            extra <= cents && (members.any { it in automatic } || extra == cents)
        }
    }) && lines().let { lines -> lines.isNotEmpty() && lines.size <= 300 && lines.all { it.label.isNotBlank() && SharedFinanceApi.amountMinor(it.amount) != null && it.memberIds.isNotEmpty() && members.containsAll(it.memberIds) } && lines.sumOf { SharedFinanceApi.amountMinor(it.amount) ?: 0L } <= 10_000_000_000L }
}

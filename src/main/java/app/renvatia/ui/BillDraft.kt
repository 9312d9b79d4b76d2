/*
 * An immutable editing state for a bill: every edit returns a changed copy, problem() checks it,
 * and lines(), personInputs() and split() turn it into API inputs. json() and restore() save and
 * reload the draft. open() builds a draft from a saved bill. There are two modes. With byPeople,
 * each person has one amount and a receipt total is shared among those who paid. Otherwise
 * itemised lines refer to people by position. The amounts list, each line's people and marking all
 * hold indices into people, so every edit that removes a person has to keep them aligned.
 */
package app.renvatia.ui

import app.renvatia.net.BillSplit
import app.renvatia.net.ThingsApi
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max

data class BillDraft(
    val id: String? = null,
    val title: String = "",
    val spentOn: String,
    val note: String = "",
    val promptpay: String = "",
    val receiptFileId: String? = null,
    val receiptUrl: String? = null,
    val receiptUri: String? = null,
    val people: List<BillPersonDraft> = emptyList(),
    val items: List<BillLineDraft> = emptyList(),
    val amounts: List<String> = emptyList(),
    val receiptTotal: String = "",
    val byPeople: Boolean = true,
    val marking: Int? = null,
) {
    /**
     * Checks run in order and the first failure is returned, so a blank title wins over every
     * other problem. Null means the draft can be sent.
     */
    fun problem(): BillProblem? {
        // A blank amount is allowed; anything else must be a finite number in range.
        fun invalidMoney(value: String) = value.isNotBlank() &&
            value.toDoubleOrNull().let { it == null || !it.isFinite() || it !in 0.0..100_000_000.0 }

        if (title.isBlank()) return BillProblem.Title
        if (title.trim().length > 200 || note.trim().length > 2000 || promptpay.trim().length > 32)
            return BillProblem.Invalid
        // The regex requires the exact yyyy-mm-dd shape, and LocalDate.parse then rejects dates
        // that cannot exist, such as 2023-02-30.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(spentOn) || runCatching { LocalDate.parse(spentOn) }.isFailure)
            return BillProblem.Invalid
        if (people.isEmpty() || people.size > 24) return BillProblem.Invalid
        if (people.any { it.name.trim().length > 80 || it.colour.trim().length > 24 })
            return BillProblem.Invalid
        if (byPeople) {
            if (invalidMoney(receiptTotal)) return BillProblem.Invalid
            people.indices.forEach {
                // When a receipt total is given, a paid person's typed amount is not checked,
                // because computedAmounts replaces it.
                if (!people[it].paid || receiptTotal.isBlank())
                    if (invalidMoney(amounts.getOrElse(it) { "" })) return BillProblem.Invalid
            }
            if (computedAmounts().any { !it.isFinite() || it !in 0.0..100_000_000.0 })
                return BillProblem.Invalid
        }
        if (!byPeople) {
            if (items.size > 300) return BillProblem.Invalid
            if (items.any {
                    invalidMoney(it.amount) || it.label.trim().length > 200 || it.qty !in 1..999
                }
            ) return BillProblem.Invalid
        }
        // If the unpaid amounts already exceed the receipt total, the shared part clamps to zero
        // and the check below reports Mismatch. For example, a total of 100 with unpaid amounts
        // summing to 120 gives lines summing to 120. A difference of one hundredth is tolerated
        // for rounding.
        if (byPeople && lines().isEmpty()) return BillProblem.Amounts
        if (byPeople && receiptTotal.isNotBlank() && abs(
                lines().sumOf { BillSplit.satang(it.amount) } - BillSplit.satang(receiptTotal.toDouble()),
            ) > 1
        ) return BillProblem.Mismatch
        return null
    }

    /**
     * A blank name falls back to a one-based label, so a blank person at index 0 shows as "#1".
     */
    fun name(i: Int) = people[i].name.trim().ifBlank { "#${i + 1}" }

    fun person(i: Int, change: (BillPersonDraft) -> BillPersonDraft) =
        copy(people = people.mapIndexed { n, value -> if (n == i) change(value) else value })

    /**
     * Adding is capped at six people, and a person with a friendId that is already present is
     * ignored by returning this. The default colour cycles through billColours by the current
     * count. The amounts list is first padded to the people count and then given one blank entry,
     * so its indices keep matching people.
     */
    fun addPerson(
        p: BillPersonDraft = BillPersonDraft(
            colour = billColours[people.size % billColours.size],
        ),
    ) = if (people.size >= 6 || p.friendId != null && people.any { it.friendId == p.friendId }) this
    else copy(
        people = people + p,
        amounts = people.indices.map { amounts.getOrElse(it) { "" } } + "",
    )

    /**
     * Out-of-range indices leave the draft unchanged. Each line keeps references only to the
     * remaining people, and higher indices shift down by one. For example, removing 1 turns [0, 2]
     * into [0, 1]. Marking is cleared because its index may no longer point at the same person.
     */
    fun removePerson(i: Int): BillDraft {
        if (i !in people.indices) return this
        return copy(
            people = people.filterIndexed { n, _ -> n != i },
            amounts = amounts.filterIndexed { n, _ -> n != i },
            items = items.map {
                it.copy(people = it.people.filter { n -> n != i }.map { n -> if (n > i) n - 1 else n })
            },
            marking = null,
        )
    }

    // The paid flag is only sent when it is new or differs from the saved one.
    fun personInputs() = people.mapIndexed { i, person ->
        ThingsApi.PersonInput(
            name(i),
            person.colour,
            person.friendId,
            if (person.id == null || person.originalPaid == null || person.paid != person.originalPaid) person.paid else null,
            person.id,
        )
    }

    /**
     * A new line is pre-assigned to the marked person, but only when marking is a valid index. The
     * cap of 300 matches the limit in problem().
     */
    fun addLine() = if (items.size >= 300) this else copy(
        items = items + BillLineDraft(people = listOfNotNull(marking?.takeIf { it in people.indices })),
    )

    fun line(i: Int, change: (BillLineDraft) -> BillLineDraft) =
        copy(items = items.mapIndexed { n, value -> if (n == i) change(value) else value })

    /**
     * The whole list is rebuilt to the people count, so missing entries become blanks and extra
     * stale entries are dropped.
     */
    fun amount(i: Int, value: String) = copy(amounts = people.indices.map {
        if (it == i) value else amounts.getOrElse(it) { "" }
    })

    /**
     * A person index outside people is ignored. The line's people list stays sorted, and an
     * unknown lineIndex changes nothing because line() matches no position.
     */
    fun toggle(lineIndex: Int, personIndex: Int) =
        if (personIndex !in people.indices) this else line(lineIndex) { line ->
            line.copy(
                people = if (personIndex in line.people) line.people - personIndex
                else (line.people + personIndex).sorted(),
            )
        }

    private fun parsedMoney(value: String) =
        value.toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..100_000_000.0 }

    /**
     * The value is rounded to hundredths through BillSplit.satang and converted back. Blank or
     * out-of-range input counts as 0.0.
     */
    private fun canonicalMoney(value: String) =
        parsedMoney(value)?.let { BillSplit.satang(it) / 100.0 } ?: 0.0

    /**
     * Unpaid people keep their own amounts. Paid people share whatever the receipt total leaves
     * over, working in hundredths. For example, with a total of 100.00, one unpaid amount of 10.00
     * and two paid people, shared is 9000 and each paid person gets 45.00. If shared were 9001,
     * the first paid person would get 45.01. Without a valid total or anyone marked paid, the
     * typed amounts are returned as they are.
     */
    fun computedAmounts(): List<Double> {
        val amounts = people.indices.map { canonicalMoney(amounts.getOrElse(it) { "" }) }
        val total = parsedMoney(receiptTotal)
        val paid = people.indices.filter { people[it].paid }
        if (total == null || paid.isEmpty()) return amounts
        val totalSatang = BillSplit.satang(total)
        val unpaid = amounts.filterIndexed { n, _ -> n !in paid }.sumOf(BillSplit::satang)
        // What is left of the receipt total is shared evenly among those who paid, remainder satang first.
        val shared = max(0L, totalSatang - unpaid)
        return amounts.mapIndexed { n, value ->
            if (n !in paid) value
            else (shared / paid.size + if (paid.indexOf(n) < shared % paid.size) 1L else 0L) / 100.0
        }
    }

    /**
     * In byPeople mode there is one line per person with a positive amount, each with qty 1 and
     * assigned only to that person. In item mode, lines with blank labels are dropped, amounts are
     * canonicalised, and person references are kept only when they are in range and not
     * duplicated.
     */
    fun lines() = if (byPeople) computedAmounts().mapIndexed { i, amount ->
        ThingsApi.LineInput(name(i), amount, 1, listOf(i))
    }.filter { it.amount > 0 } else items.filter { it.label.isNotBlank() }
        .map {
            ThingsApi.LineInput(
                it.label.trim(),
                canonicalMoney(it.amount),
                it.qty,
                it.people.filter { i -> i in people.indices }.distinct(),
            )
        }

    /**
     * Positions serve as string ids for both lines and people, so BillSplit matches them by index.
     * This only holds because lines() keeps person indices in range.
     */
    fun split() = lines().mapIndexed { n, line ->
        ThingsApi.Line(
            n.toString(),
            line.label,
            line.amount,
            line.qty,
            line.people.map(Int::toString),
        )
    }.let { lines ->
        BillSplit.split(lines, people.mapIndexed { n, p ->
            ThingsApi.Person(n.toString(), name(n), p.colour, null)
        })
    }

    /**
     * The raw input strings are stored, so unfinished edits survive a reload. With org.json,
     * putting a null value removes the key, and restore reads the missing keys back as null.
     */
    fun json(): String = JSONObject()
        .put("id", id).put("title", title).put("spentOn", spentOn).put("note", note)
        .put("promptpay", promptpay).put("receiptFileId", receiptFileId)
        .put("receiptUrl", receiptUrl).put("receiptUri", receiptUri)
        .put("byPeople", byPeople).put("receiptTotal", receiptTotal).put("marking", marking)
        .put("amounts", JSONArray(amounts))
        .put("people", JSONArray(people.map { person ->
            JSONObject().put("id", person.id).put("name", person.name)
                .put("colour", person.colour).put("friendId", person.friendId)
                .put("paid", person.paid).put("photoUrl", person.photoUrl)
                .put("originalPaid", person.originalPaid)
        }))
        .put("items", JSONArray(items.map { line ->
            JSONObject().put("label", line.label).put("amount", line.amount)
                .put("qty", line.qty).put("people", JSONArray(line.people))
        }))
        .toString()

    companion object {
        // An existing bill opens in item mode. Line personIds become indices into people, and ids
        // with no matching person are dropped. Each amount starts as the sum of the items assigned
        // to that person alone, and receiptTotal comes from BillSplit's total, so switching to
        // byPeople begins with filled-in values.
        fun open(b: ThingsApi.Bill) = BillDraft(
            id = b.id,
            title = b.title,
            spentOn = b.spentOn,
            note = b.note.orEmpty(),
            promptpay = b.promptpay.orEmpty(),
            receiptFileId = b.receiptFileId,
            receiptUrl = b.receiptUrl,
            people = b.people.map {
                // Both paid and originalPaid start from paidAt, so personInputs only sends a paid
                // flag once the user changes it.
                BillPersonDraft(it.name, it.colour, it.friendId, it.paidAt != null, it.id, it.photoUrl, it.paidAt != null)
            },
            items = b.items.map { line ->
                BillLineDraft(
                    line.label,
                    line.amount.moneyInput(),
                    line.qty,
                    line.personIds.mapNotNull { id -> b.people.indexOfFirst { it.id == id }.takeIf { it >= 0 } },
                )
            },
            amounts = b.people.map { person ->
                b.items.filter { it.personIds == listOf(person.id) }.sumOf { it.amount }.moneyInput()
            },
            receiptTotal = BillSplit.split(b.items, b.people).total.moneyInput(),
            byPeople = false,
        )

        // The JSONObject constructor throws on malformed text, and getString throws when spentOn
        // is absent. Every other field falls back to a default: qty to 1, byPeople to true, and
        // missing arrays to empty.
        fun restore(raw: String): BillDraft {
            val value = JSONObject(raw)
            fun array(json: JSONObject, key: String) = json.optJSONArray(key) ?: JSONArray()
            fun JSONArray.strings() = (0 until length()).map(::getString)
            return BillDraft(
                id = value.nullable("id"),
                title = value.optString("title"),
                spentOn = value.getString("spentOn"),
                note = value.optString("note"),
                promptpay = value.optString("promptpay"),
                receiptFileId = value.nullable("receiptFileId"),
                receiptUrl = value.nullable("receiptUrl"),
                receiptUri = value.nullable("receiptUri"),
                people = array(value, "people").let { people ->
                    (0 until people.length()).map {
                        val person = people.getJSONObject(it)
                        BillPersonDraft(
                            person.optString("name"),
                            person.optString("colour"),
                            person.nullable("friendId"),
                            person.optBoolean("paid"),
                            person.nullable("id"),
                            person.nullable("photoUrl"),
                            if (person.has("originalPaid") && !person.isNull("originalPaid")) person.getBoolean("originalPaid") else null,
                        )
                    }
                },
                items = array(value, "items").let { lines ->
                    (0 until lines.length()).map {
                        val line = lines.getJSONObject(it)
                        BillLineDraft(
                            line.optString("label"),
                            line.optString("amount"),
                            line.optInt("qty", 1),
                            array(line, "people").let { people ->
                                (0 until people.length()).map(people::getInt)
                            },
                        )
                    }
                },
                amounts = array(value, "amounts").strings(),
                receiptTotal = value.optString("receiptTotal"),
                byPeople = value.optBoolean("byPeople", true),
                marking = if (!value.isNull("marking") && value.has("marking")) value.getInt("marking") else null,
            )
        }

        // A missing key and a JSON null both become a Kotlin null instead of a string.
        private fun JSONObject.nullable(key: String) =
            if (has(key) && !isNull(key)) getString(key) else null
    }
}

/*
 * Splits a bill among its people: each line's amount is shared evenly by the people it names,
 * worked in satang (hundredths) so the shares always add up to the line, the odd satang going to
 * the first people of the line. A line that names nobody on the bill stays unassigned. A person
 * with a paid time owes nothing more.
 */
package app.renvatia.net

import kotlin.math.roundToLong

object BillSplit {
    /** One person's share: [satang] and [amount] owed in all, [remaining] still to pay. */
    data class Balance(val personId: String, val satang: Long, val amount: Double, val remaining: Double)

    /** The bill's [total], the part no one shares ([unassigned]) and each person's balance, in bill order. */
    data class Result(val total: Double, val unassigned: Double, val people: List<Balance>)

    /** An amount in satang, rounded half away from zero: 12.345 gives 1235. */
    fun satang(amount: Double): Long = (amount * 100).roundToLong()

    fun split(lines: List<ThingsApi.Line>, people: List<ThingsApi.Person>): Result {
        val ids = people.map { it.id }
        val owed = LongArray(people.size)
        var unassigned = 0L
        var total = 0L
        for (line in lines) {
            val cents = satang(line.amount)
            total += cents
            val who = line.personIds.distinct().map { ids.indexOf(it) }.filter { it >= 0 }
            if (who.isEmpty()) { unassigned += cents; continue }
            who.forEachIndexed { n, i -> owed[i] += cents / who.size + if (n < cents % who.size) 1 else 0 }
        }
        return Result(total / 100.0, unassigned / 100.0, people.mapIndexed { i, p ->
            Balance(p.id, owed[i], owed[i] / 100.0, if (p.paidAt != null) 0.0 else owed[i] / 100.0)
        })
    }
}

/*
 * Counts as the texts around them take them, written the locale's way.
 */
package app.renvatia.core.format

import java.text.NumberFormat

object PluralRules {
    /** A count of days for the budget figures: 1234 gives "1,234" in English. */
    fun calendarBudget(n: Int): String = NumberFormat.getIntegerInstance().format(n)
}

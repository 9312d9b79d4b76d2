/*
 * Holds one editable bill line, with qty defaulting to 1 and people empty.
 */
package app.renvatia.ui

data class BillLineDraft(val label: String = "", val amount: String = "", val qty: Int = 1, val people: List<Int> = emptyList())

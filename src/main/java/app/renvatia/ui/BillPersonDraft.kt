/*
 * Holds one editable bill person: paid starts false, while id, friendId and photoUrl may be null.
 */
package app.renvatia.ui

data class BillPersonDraft(val name: String = "", val colour: String = "blue", val friendId: String? = null, val paid: Boolean = false, val id: String? = null, val photoUrl: String? = null, val originalPaid: Boolean? = null)

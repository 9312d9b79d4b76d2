/*
 * A day note as a list shows it: its day and the start of its text.
 */
package app.renvatia.data

data class NoteMeta(val date: String, val preview: String)

/*
 * Holds one place-search entry as three strings: app, label and URL.
 */
package app.renvatia.ui

data class PlaceSearch(val app: String, val label: String, val url: String)

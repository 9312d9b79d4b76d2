/*
 * The YouTube connection flow as the Play screen follows it: whether the connection dialog is
 * asked for, whether the import dialog comes back once connected, and the track an import just
 * added (highlighted in its category).
 */
package app.renvatia.ui

import androidx.compose.runtime.mutableStateOf

object YouTubeFlow {
    /** True while the connection dialog is asked for. */
    val connecting = mutableStateOf(false)

    /** True when the import dialog opens again after connecting. */
    val linkAfter = mutableStateOf(false)

    /** The id of the track the last import added. */
    val justAdded = mutableStateOf<String?>(null)

    /** Asks for the connection dialog; the import dialog the request came from follows it. */
    fun startSignIn() {
        linkAfter.value = true
        connecting.value = true
    }
}

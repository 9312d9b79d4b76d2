/*
 * The data version GPS screens (and the Settings device list) reload on: the write counter of
 * ApiClient, which moves after every write the app makes to its server.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import app.renvatia.net.ApiClient

object DataVersionGps {
    /** The current version; reading it recomposes the caller when it moves. */
    @Composable
    fun dataVersion(): Long = ApiClient.changes.collectAsState().value
}

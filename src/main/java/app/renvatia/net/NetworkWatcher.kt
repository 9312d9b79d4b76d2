/*
 * Follows the device's default network and calls back when it comes up or goes away.
 */
package app.renvatia.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Calls [onAvailable] (with the application context) whenever a default network becomes
 * available, and [onLost] when it is lost. Nothing is watched until [register].
 */
class NetworkWatcher(
    context: Context,
    private val onAvailable: (Context) -> Unit,
    private val onLost: () -> Unit = {},
) {
    private val app = context.applicationContext
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun register() {
        if (callback != null) return
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onAvailable(app)
            override fun onLost(network: Network) = onLost()
        }
        cm.registerDefaultNetworkCallback(cb)
        callback = cb
    }

    @Synchronized
    fun unregister() {
        val cb = callback ?: return
        callback = null
        runCatching { app.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
    }
}

/*
 * The kind of network the device is on when a fix is recorded.
 */
package app.renvatia.location

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** "wifi", "cellular", "ethernet", "vpn" or "other"; null when offline. */
fun currentNetworkType(ctx: Context): String? {
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return null) ?: return null
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        else -> "other"
    }
}

/*
 * App-wide setup of voice and video calls, run once from the application's onCreate: it creates
 * the high-importance notification channel that incoming and ongoing call notices use. It touches
 * no WebRTC class, so no native library is loaded at start; CallManager builds its
 * PeerConnectionFactory only when a call begins.
 */
package app.renvatia.chat

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

object CallWiring {
    const val CHANNEL_ID = "calls"

    fun install(app: Application) {
        val channel = NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}

/*
 * Wraps two platform calls as static helpers, MediaRecorder(Context) and including other UIDs'
 * networks, both API level 31 additions.
 */
package app.renvatia.ui

import android.content.Context
import android.media.MediaRecorder
import android.net.NetworkRequest

object CallManagerApiCompat {
    @JvmStatic
    fun createMediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    @JvmStatic
    fun enableOtherUidNetworks(builder: NetworkRequest.Builder) {
        builder.setIncludeOtherUidNetworks(true)
    }
}
